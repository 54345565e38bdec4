/*
 * Checks the sphere mesh from `SphLib` and its helpers. The 12 base triangles must link to
 * neighbours across shared edges. Three subdivisions must give 96 leaves whose 50 vertices lie on
 * the unit sphere, with each midpoint stored at the index that `getIndx` gives for its edge. It
 * also checks that `Allocator` reuses the lowest free slot and that `IntList.toSet` sorts and
 * removes duplicates.
 */
package com.priberio.chendu

import org.junit.Assert._
import org.junit.Test

class MeshTest {
  @Test def baseTrianglesFindTheirNeighboursAcrossSharedEdges(): Unit = {
    val tris = new SphLib(3).triangles
    assertEquals(12, tris.length)
    for (t <- tris) {
      // Neighbour links through edge 0 are mutual and share the same edge.
      assertSame(t, t.n0.n0)
      assertEquals(t.e0, t.n0.e0)
      assertTrue(t.n1.hasEdge(t.e1) && t.n1 != t)
      assertTrue(t.n2.hasEdge(t.e2) && t.n2 != t)
    }
  }

  @Test def subdivisionPutsMidpointsOnTheUnitSphereAtTheirSlots(): Unit = {
    val sphLib = new SphLib(3)
    val store = sphLib.meshContext.vertexStore
    val leaves = sphLib.subdivideAll(3)
    // Each level splits a triangle in two, so three levels give 2^3 = 8 leaves per base triangle.
    assertEquals(12 * 8, leaves.length)
    assertEquals((0 until 50).toSet, leaves.flatMap(t => Seq(t.v0, t.v1, t.v2)).toSet)

    def vec(i: Int) = Vector3dArray.mkVec(store.vertices(3 * i), store.vertices(3 * i + 1), store.vertices(3 * i + 2))
    def angle(a: Int, b: Int) = Vector3dArray.angleBetweenMag(vec(a), vec(b))
    for (i <- 0 until 50) assertEquals(1.0, Vector3dArray.length(vec(i)), 1e-6)
    def check(t: MeshContext#Triangle): Unit = if (t.hasChildren) {
      // The midpoint of edge e0 is found by the edge's level and number. It must be v1 of the
      // first child and split the edge's arc in half.
      val mid = store.getIndx(t.e0.lvl, t.e0.num)
      assertEquals(mid, t.children0.v1)
      assertEquals(angle(t.v0, mid), angle(mid, t.v2), 1e-5)
      assertEquals(angle(t.v0, t.v2) / 2, angle(t.v0, mid), 1e-5)
      check(t.children0); check(t.children1)
    }
    sphLib.triangles.foreach(check)
  }

  @Test def allocatorHandsOutTheLowestFreeSlot(): Unit = {
    val a = new Allocator(64)
    assertEquals(Seq(0, 1, 2), Seq(a.alloc, a.alloc, a.alloc))
    a.free(1)
    assertEquals(1, a.alloc)
    assertEquals(3, a.alloc)
    (4 until 64).foreach(_ => a.alloc)
    a.free(40)
    assertEquals(40, a.alloc)
    // The 64 slots are full again, so the next alloc throws.
    try { a.alloc; fail("allocated past capacity") } catch { case e: Exception => assertEquals("Out of free space", e.getMessage) }
  }

  @Test def intListToSetSortsAndDropsDuplicates(): Unit = {
    val list = new IntList(2)
    Seq(5, 3, 5, 1, 3, 9).foreach(list += _)
    val set = list.toSet
    // `data` may be longer than the set; only its first `size` entries count.
    assertEquals(Seq(1, 3, 5, 9), set.data.take(set.size).toSeq)
    assertEquals(4, set.size)
    assertEquals(0, new IntList().toSet.size)
  }
}
