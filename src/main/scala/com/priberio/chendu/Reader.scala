/*
 * Loads a sphere's vertex radii from a binary file into a new SphLib mesh. The header gives the
 * file's level, which is clamped to the caller's cap, and the cap alone sets how many radii are
 * read.
 */
package com.priberio.chendu

case class DataFile(fName:String, base:Double, scale:Double)

import java.io.DataInputStream
import java.io.FileInputStream
import java.io.BufferedInputStream

object Reader {
  def readVertices(dataFile:DataFile, lvlCap:Int):(Int, SphLib, Array[Float]) = {
    val inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(dataFile.fName)))
    val maxLvl = inputStream.readInt
    val numVertices = inputStream.readInt
    // With maxLvl 5 and lvlCap 3 the level is 3, so 2 + 8 * 6 = 50 vertices are read.
    val actualMaxLvl = math.min(maxLvl, lvlCap)
    val actualNumVertices = 2 + (1 << actualMaxLvl) * 6

    val sphLib = new SphLib(actualMaxLvl)
    val vertexStore = sphLib.meshContext.vertexStore
    val vertices = vertexStore.vertices

    /* Read as many vertices are required */
    for (i <- 0 until actualNumVertices) {
      // Each stored double is mapped linearly as base + scale * value.
      vertexStore.radii(i) = dataFile.base + dataFile.scale * inputStream.readDouble
    }
    inputStream.close
    (actualNumVertices, sphLib, vertices)
  }
}
