/*
 * Keeps a shared vertex store and a mesh of triangles that split by bisecting their e0 edge. A
 * triangle splits only together with its mate across e0, which is found on demand, so both halves
 * share the new midpoint vertex and edges. Neighbor links are mutable and are patched as children
 * appear. subdivide runs these splits for a given number of rounds.
 */
package com.priberio.chendu

final class MeshContext(maxLvl: Int) {
  final val vertexStore = new VertexStore(maxLvl)

  def except[T](a: Array[T], i: Int): scala.collection.mutable.ArraySeq[T] = a.slice(0, i) ++ a.slice(i + 1, a.length)

  /**
   * Each round splits every triangle into its two children, so n rounds turn 12 triangles into 12
   * * 2^n; n of zero or less returns the input unchanged.
   */
  def subdivide(triangles: Seq[Triangle], n: Int): Seq[Triangle] = {
    Console.err.println("# Subdividing at " + n + ".")
    if (n > 0) {
      triangles.foreach {_.subdivide}
      val subTriangles = triangles.flatMap(_.children)
      subdivide(subTriangles, n - 1)
    } else {
      triangles
    }
  }

  final case class Triangle(v0: Int, v1: Int, v2: Int, e0: Edge, e1: Edge, e2: Edge, var parent: Triangle) {
    /**
     * True when e0 starts at v2; this picks which of the two child edge numbers this side takes.
     */
    private val leftTriangle = (e0.vs == v2)

    // {n0, n1, n2} are {0, 1, 2} neighbors.
    var n0: Triangle = null
    var n1, n2: Triangle = _

    var data0: Int = -1
    var data1: Long = 0L

    var children0, children1: Triangle = null

    def hasEdge(e: Edge): Boolean = e0 == e || e1 == e || e2 == e

    def toStringShort = s"Triangle [${v0}, ${v1}, ${v2}]"

    def toStringMed = {
      s"Triangle [${v0}, ${v1}, ${v2}] [${e0}, ${e1}, ${e2}] ${if (leftTriangle) "first" else "second"}"
    }

    override def toString = {
      s"""|Triangle ${if (leftTriangle) "first" else "second"} [${v0}, ${v1}, ${v2}] [${e0}, ${e1}, ${e2}],
          |  parent: ${if (parent != null) parent.toStringShort else "null"}
          |  n0 : ${if (n0 != null) n0.toStringShort else "null"}
          |  n1 : ${if (n1 != null) n1.toStringShort else "null"}
          |  n2 : ${if (n2 != null) n2.toStringShort else "null"}
          """.stripMargin
    }

    /**
     * Fills slot resIdx from v0 and half the angle between v0 and v2.
     */
    private def midPoint(resIdx: Int): Unit = {
      val vertices = vertexStore.vertices
      val angle = Vector3dArray.angleBetweenMag(vertices, v0, vertices, v2)
      Vector3dArray.rotateAwayFrom(vertices, v0, -angle/2, v2, resIdx)
    }

    def children:Array[Triangle] = Array[Triangle](children0, children1)
    def resetChildren: Unit = {
      children0 = null
      children1 = null
    }

    /**
     * Takes the parent's neighbor across e0 (n1 if e1 matches, else n2), splits it, and keeps its
     * child whose e0 equals this e0; this needs a non-null parent, and get throws if no child
     * matches.
     */
    def fillN0:Unit = {
      val mateParent = parent.findNeighbor(e0)
      mateParent.subdivide
      val potentialMates = mateParent.children
      val mate = potentialMates.find(_.e0 == e0).get
      n0 = mate
    }

    // subdivde should make children only if required.
    def subdivide:Unit = {
      if (!hasChildren) {
        // make sure my neighbor_0 exists.
        if (n0 == null) {
          fillN0
        }

        val vIndx = vertexStore.getIndx(e0.lvl, e0.num)

        midPoint(vIndx)

        {
          // Child edges lie two levels down, numbered e0.num * 4 plus 0 to 3. For example, e0 (1,
          // 3) gives level 3, halves 12 and 13, and inner edges 14 and 15.
          val nextLvl = e0.lvl + 2
          val nextNum = e0.num << 2
          val (myNextNum, altNextNum) = if (leftTriangle) (nextNum, nextNum + 1) else (nextNum + 1, nextNum)
          val ne1 = Edge(nextLvl, myNextNum, vIndx)
          val ne2 = Edge(nextLvl, altNextNum, vIndx)

          // Set my new children
          addDivision(vIndx, ne1, ne2, nextLvl, myNextNum + 2)
          // The mate splits with the halves swapped, then the inner children of both sides are
          // cross-linked.
          n0.addDivision(vIndx, ne2, ne1, nextLvl, altNextNum + 2)

          // Take care of the inner neighbors
          children0.n2 = n0.children1
          children1.n1 = n0.children0
          n0.children0.n2 = children1
          n0.children1.n1 = children0

        }
      }
    }

    private def checkNeighbors:Unit = {
      if (n0 != null) {
        assert(n0.e0 == e0, s"${n0} should have edge ${e0}")
        assert(n0.v2 == v0, s"v2 of ${n0.toStringShort} should == v0 of ${this.toStringShort}")
      }
      assert(n1.hasEdge(e1), s"${n1} should have edge ${e1}")
      assert(n2.hasEdge(e2), s"${n2} should have edge ${e2}")
    }

    /**
     * child0 = (v1, mid, v0) and child1 = (v2, mid, v1) share inner edge ne; each child's n0 is
     * the descendant of the old neighbor that holds e1 or e2 as its e0, or null if none exists
     * yet.
     */
    private def addDivision(vIndx: Int, ne1: Edge, ne2: Edge, nextLvl: Int, nextNum: Int): Unit= {
      val ne = Edge(nextLvl, nextNum, vIndx)

      val child0 = Triangle(v1, vIndx, v0, e1, ne, ne1, this)
      val child1 = Triangle(v2, vIndx, v1, e2, ne2, ne, this)
      children0 = child0
      children1 = child1

      // Take care of n0
      child0.setN0(n1.findMatch(e1))

      // Take care of n1
      child0.n1 = child1

      // Take care of n2
      child1.setN0(n2.findMatch(e2))

      // Take care of n2
      child1.n2 = child0
    }

    private def setN0(t: Triangle): Unit = {
      n0 = t
      if (t != null) t.n0 = this
    }

    private def findNeighbor(e: Edge):Triangle = {
      if (e1 == e) n1 else n2
    }

    def hasChildren: Boolean = (children0 != null)

    /**
     * Depth-first search of this subtree for the triangle whose e0 equals e; returns null when
     * there is none.
     */
    def findMatch(e: Edge):Triangle = {
      if (e0 == e) {
        this
      } else if (!hasChildren) {
        null
      } else {
        val match0 = children0.findMatch(e)
        if (match0 != null) match0 else children1.findMatch(e)
      }
    }
  }
}
