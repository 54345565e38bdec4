/*
 * Writes temporary radius files in the layout that `Reader.readVertices` reads: a level int, a
 * count int, then big-endian doubles. Each radius must equal base + scale * value, and vertices
 * stop at the level cap.
 */
package com.priberio.chendu

import java.io.{DataOutputStream, File, FileOutputStream}

import org.junit.Assert._
import org.junit.Test

class ReaderTest {
  private def writeFile(maxLvl: Int, values: Seq[Double]): String = {
    val f = File.createTempFile("radii", ".bin")
    f.deleteOnExit()
    val out = new DataOutputStream(new FileOutputStream(f))
    out.writeInt(maxLvl)
    out.writeInt(values.length)
    values.foreach(out.writeDouble)
    out.close()
    f.getPath
  }

  @Test def radiiAreBasePlusScaledValues(): Unit = {
    val values = (0 until 50).map(_ * 10.0)
    // Cap 21 is above the file's level 3, so all 50 values are read.
    val (n, sphLib, vertices) = Reader.readVertices(DataFile(writeFile(3, values), 1.7, 5.0e-6), 21)
    assertEquals(50, n)
    assertEquals(3, sphLib.maxLvl)
    assertSame(sphLib.meshContext.vertexStore.vertices, vertices)
    val radii = sphLib.meshContext.vertexStore.radii
    for (i <- 0 until 50) assertEquals(1.7 + 5.0e-6 * values(i), radii(i), 1e-12)
  }

  @Test def capBelowFileLevelStopsEarly(): Unit = {
    val values = (0 until 50).map(_ + 1.0)
    // Cap 2 reads only 26 vertices. Radius i is 2.0 + 1.0 * (i + 1), e.g. 3.0 for i = 0, and slot
    // 26 stays 0.0.
    val (n, sphLib, _) = Reader.readVertices(DataFile(writeFile(3, values), 2.0, 1.0), 2)
    assertEquals(26, n)
    assertEquals(2, sphLib.maxLvl)
    val radii = sphLib.meshContext.vertexStore.radii
    for (i <- 0 until 26) assertEquals(3.0 + i, radii(i), 0.0)
    assertEquals(0.0, radii(26), 0.0)
  }
}
