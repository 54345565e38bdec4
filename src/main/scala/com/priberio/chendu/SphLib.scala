/*
 * Builds a starting mesh of twelve triangles over the eight cube-corner vertices from a table of
 * eighteen directed edges, then hands it to MeshContext for subdivision. Triangles come in pairs
 * that share an edge as e0 and are linked to each other as n0. Afterwards n1 and n2 are found by
 * searching the other triangles for the shared edge.
 */
package com.priberio.chendu

import scala.language.postfixOps

final class SphLib(val maxLvl: Int) {
  val meshContext = new MeshContext(maxLvl)

  final case class DirectedEdge(vs: Int, ve: Int, lvl: Int, num: Int) {
    def mkSimple = Edge(lvl, num, vs)
  }

  /**
   * The first six entries are level-0 edges, looked up directly; the next twelve are level-1
   * edges, looked up as 6 + k.
   */
  private val edges: Array[DirectedEdge] = Array(
    DirectedEdge(3, 1, 0, 0),
    DirectedEdge(5, 1, 0, 1),
    DirectedEdge(4, 6, 0, 2),
    DirectedEdge(4, 0, 0, 3),
    DirectedEdge(7, 1, 0, 4),
    DirectedEdge(4, 2, 0, 5),
    DirectedEdge(1, 0, 1, 0),
    DirectedEdge(1, 2, 1, 1),
    DirectedEdge(2, 3, 1, 2),
    DirectedEdge(0, 3, 1, 3),
    DirectedEdge(3, 4, 1, 4),
    DirectedEdge(5, 4, 1, 5),
    DirectedEdge(6, 5, 1, 6),
    DirectedEdge(6, 7, 1, 7),
    DirectedEdge(0, 7, 1, 8),
    DirectedEdge(1, 6, 1, 9),
    DirectedEdge(2, 5, 1, 10),
    DirectedEdge(7, 4, 1, 11)
  )

  val triangles = {
    // With anti true, v0 is de0's start and e1 comes from de2; with anti false, both are reversed.
    def mkFirstTri(de0: DirectedEdge, de1: DirectedEdge, de2: DirectedEdge, anti: Boolean): meshContext.Triangle = {
      val v0 = if (anti) de0.vs else de0.ve
      val v1 = de1.ve
      val v2 = if (anti) de0.ve else de0.vs

      meshContext.Triangle(v0, v1, v2, de0.mkSimple,
        (if (anti) de2 else de1) mkSimple,
        (if (anti) de1 else de2) mkSimple,
        null)
    }

    def mkTris(e0: Int, a1: Int, a2: Int, b1: Int, b2: Int, anti: Boolean = true) = {
      val edge0 = edges(e0)
      val edgea1 = edges(6 + a1)
      val edgea2 = edges(6 + a2)
      val edgeb1 = edges(6 + b1)
      val edgeb2 = edges(6 + b2)

      val t1 = mkFirstTri(edge0, edgea1, edgea2, !anti)
      val t2 = mkFirstTri(edge0, edgeb1, edgeb2, anti)
      t1.n0 = t2
      t2.n0 = t1

      Array[meshContext.Triangle](t1, t2)
    }

    val tris = mkTris(0, 0, 3, 1, 2) ++
    mkTris(1, 1, 10, 9, 6) ++
    mkTris(2, 6, 5, 7, 11) ++
    mkTris(3, 8, 11, 3, 4) ++
    mkTris(4, 0, 8, 9, 7, anti = false) ++
    mkTris(5, 2, 4, 10, 5)

    // Each of n1 and n2 is the other triangle holding that edge; get throws if none does.
    for (i <- 0 until tris.length) {
      val t = tris(i)
      val others = meshContext.except(tris, i)

      t.n1 = others.find(_.hasEdge(t.e1)).get
      t.n2 = others.find(_.hasEdge(t.e2)).get
    }
    tris
  }

  def check = {
    for (i <- 0 until triangles.length) {
      if (triangles(i).e0 != triangles(i).n0.e0) {
        println("Invalid t: " + i)
      }
    }
  }

  def subdivideAll(lvlCap: Int = maxLvl) = meshContext.subdivide(triangles, lvlCap)
  /**
   * Only the first pair, which are each other's n0.
   */
  def subdivideSome(lvlCap: Int = maxLvl) = meshContext.subdivide(triangles.take(2), lvlCap)
}
