/*
 * Flat float store of unit vertices, three floats per vertex, seeded with the eight normalised
 * cube corners at indices 0 to 7. Edge midpoints get slots keyed by (level, number) through
 * getIndx.
 */
package com.priberio.chendu

import com.priberio.skeye.Vector3d

final class VertexStore(maxLvl: Int) {
  /**
   * Level lvl starts at 2 + 6 * 2^lvl: level 0 at 8, level 1 at 14, level 2 at 26; capacity stops
   * before level maxLvl.
   */
  val maxVertices = getIndx(maxLvl, 0)

  val vertices = new Array[Float](maxVertices * 3)
  val radii = new Array[Double](maxVertices * 3)

  private def initLevel0: Unit = {
    def mkVertex(x: Double, y: Double, z: Double) = {
      val vec = new Vector3d(x, y, z)
      vec.normalise
      Vector3dArray.simpleConvert(vec)
    }

    Vector3dArray.setVec(vertices, 0, mkVertex(-1.0, 1.0, 1.0)) // LU front  #0
    Vector3dArray.setVec(vertices, 1, mkVertex(1.0, 1.0, 1.0))  // RU front  #1
    Vector3dArray.setVec(vertices, 2, mkVertex(1.0, -1.0, 1.0)) // RD front  #2
    Vector3dArray.setVec(vertices, 3, mkVertex(-1.0, -1.0, 1.0))// LD front  #3
    Vector3dArray.setVec(vertices, 4, mkVertex(-1.0, -1.0, -1.0))    // LD back   #4
    Vector3dArray.setVec(vertices, 5, mkVertex(1.0, -1.0, -1.0))     // RD back   #5
    Vector3dArray.setVec(vertices, 6, mkVertex(1.0, 1.0, -1.0))      // RU back   #6
    Vector3dArray.setVec(vertices, 7, mkVertex(-1.0, 1.0, -1.0))     // LU back   #7
  }

  initLevel0

  def getIndx(lvl: Int, num: Int) = {
    2 + 6 * (1 << lvl) + num
  }

  /**
   * Stores v in the slot of edge (l, n) and returns that index.
   */
  def set(l: Int, n: Int, v: Vector3d): Int = {
    val vIndx = getIndx(l, n)
    Vector3dArray.setVec(vertices, vIndx, Vector3dArray.simpleConvert(v))
    vIndx
  }
}
