/*
 * Keeps a camera and its projection-model-view matrix, and each frame refines a spherical triangle
 * mesh so that triangles projecting larger than a few pixels are split, then merges stale subtrees
 * and uploads leaf triangles into the batched triangle store. Camera changes (zoom, rotation)
 * rebuild the matrices through updatePMV; updateView then refreshes the combined matrix, walks the
 * base triangles with subdivide, and runs the merge and store pass. Each triangle's data0 holds
 * its storage slot, or a negative value when it has none. Its data1 holds the frame stamp that
 * decides whether it may be merged away.
 */
package com.priberio.chendu

import scala.collection.mutable.ArrayBuffer

import com.jogamp.opengl.util.PMVMatrix
import com.jogamp.opengl.math.FloatUtil
import com.jogamp.opengl.GL
import com.jogamp.opengl.fixedfunc.GLMatrixFunc
import com.jogamp.opengl.GLAutoDrawable

import com.priberio.skeye.Vector3d
import Vector3dArray.VecArr

class ViewManager(sphLib: SphLib, triangleData: BatchedTriangleData) {
  ////////////////////////////////////////////////////////////////////////////////
  private var cameraPos = new Vector3d(0, 0, 20)
  /**
   * Recomputed in updatePMV; isPointingNear compares vertex directions against it.
   */
  private var cameraPosNormalised = Vector3dArray.normalised(Vector3dArray.simpleConvert(cameraPos))
  private var cameraTarget = new Vector3d(0, 0, 0)
  private var lightPos = new Vector3d(2, 2, 2)
  private var viewPort = Array[Int](0, 0, 700, 700)
  /**
   * Pixel width in normalized device coordinates; init replaces this default with one taken from
   * the real viewport.
   */
  private var pixelSize = 1.0f/700
  // projection-model-view matrix
  val pmv = new PMVMatrix()
  private val pmvBuffer = java.nio.FloatBuffer.allocate(4 * 4);
  /**
   * Stays null until the first updateView call in which pmv.update() returns true; project reads
   * it, so updateView must run first.
   */
  private var pmvBufferArray: Array[Float] = null
  
  // initialize pmv matrices with default view
  updatePMV()

  ////////////////////////////////////////////////////////////////////////////////
  val baseLevel = 8
  /**
   * Roots of every per-frame subdivision and merge walk.
   */
  private val baseTriangles = sphLib.subdivideAll(baseLevel)

  private val vertices = sphLib.meshContext.vertexStore.vertices
  private val radii = sphLib.meshContext.vertexStore.radii

  /**
   * Frame counter, incremented after each updateView; triangles compare their data1 stamps against
   * it.
   */
  private var renderCount = 1L

  private val combinations3c2: Array[(Int, Int)] = Array(0 -> 1, 0 -> 2, 1 -> 2)

  def zoom(factor: Double) {
    cameraPos = cameraPos scalarMultiply factor
    updatePMV()
  }

  def cameraRotateAroundY(angle: Double) {
    cameraPos = cameraPos rotateAboutYaxis angle
    updatePMV()
  }

  def init(drawable: GLAutoDrawable) {
    val gl = drawable.getGL.getGL2
    gl.glGetIntegerv(GL.GL_VIEWPORT, viewPort, 0)
    
    val width = viewPort(2) - viewPort(0)
    val height = viewPort(3) - viewPort(1)

    // NDC spans 2 units across the viewport, so 2/width is one pixel; the smaller axis wins, e.g.
    // 800x600 gives min(0.0025, 0.00333) = 0.0025.
    pixelSize = math.min(2.0f/width, 2.0f/height)
  }

  /**
   * Modelview looks from cameraPos to cameraTarget with +Y up; projection uses a 30 degree field
   * of view, aspect 1, near 0.1 and far 100.
   */
  def updatePMV() {
    cameraPosNormalised = Vector3dArray.simpleConvert(cameraPos.normalised)

    pmv.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
    pmv.glLoadIdentity();
    pmv.gluLookAt(cameraPos.x.toFloat, cameraPos.y.toFloat, cameraPos.z.toFloat,
	          cameraTarget.x.toFloat, cameraTarget.y.toFloat, cameraTarget.z.toFloat,
	          0.0f, 1.0f, 0.0f);

    pmv.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
    pmv.glLoadIdentity();
    pmv.gluPerspective(30.0f, 1.0f, 0.1f, 100.0f);
  }

  def updateView() {
    if (pmv.update()) {
      pmvBufferArray = pmvBuffer.array()
      // Writes P times Mv into the buffer's backing array, so project applies both matrices in one
      // multiply.
      FloatUtil.multMatrix(pmv.glGetPMatrixf, pmv.glGetMvMatrixf, pmvBufferArray)
    }

    // Subdivision stamps the triangles to keep first; the merge pass after it removes the subtrees
    // it did not stamp.
    baseTriangles foreach (bt => subdivide(bt, baseLevel))
    uploadRenderDataOneHalfPass
    renderCount += 1
  }

  private def uploadRenderData {
    /* Merge triangles that have not been used for this frame
       store triangles that have not been stored
     */
    def process(t: sphLib.meshContext.Triangle) {
      if (!t.hasChildren) {
        store(t)
        return
      } else {
        // A stamp made at frame r is r+4, so a child becomes removable only from frame r+5 on.
        val child0Removable = t.children0.data1 < renderCount
        val child1Removable = t.children1.data1 < renderCount

        if (child0Removable && child1Removable && t.e0.lvl > 0)
          merge(t)
        else {
          // The parent gives up its slot because its children are drawn in its place.
          release(t)
          process(t.children0)
          process(t.children1)
        }
      }
    }

    sphLib.triangles foreach process
  }

  // split merge and store into separate loops
  private def uploadRenderDataTwoPass {
    def onlyMerge(t: sphLib.meshContext.Triangle) {
      if (!t.hasChildren) {
        return
      } else {
        val child0Removable = t.children0.data1 < renderCount
        val child1Removable = t.children1.data1 < renderCount

        if (child0Removable && child1Removable && t.e0.lvl > 0)
          merge(t)
        else {
          release(t)
          onlyMerge(t.children0)
          onlyMerge(t.children1)
        }
      }
    }

    def onlyStore(t: sphLib.meshContext.Triangle) {
      if (t.hasChildren) {
        onlyStore(t.children0)
        onlyStore(t.children1)
      } else
        store(t)
    }

    sphLib.triangles foreach onlyMerge

    println("Triangles after merge: ", triangleData.triangleCount)

    sphLib.triangles foreach onlyStore
  }

  /**
   * Merges from baseTriangles without the level check, collecting unstored leaves on the way and
   * storing them only after the whole walk.
   */
  private def uploadRenderDataOneHalfPass {
    /* Merge triangles that have not been used for this frame
       gather triangles that need to be stored
     */
    var toStore = new ArrayBuffer[sphLib.meshContext.Triangle]
    def onlyMergeCollect(t: sphLib.meshContext.Triangle) {
      if (!t.hasChildren) {
        // Only leaves without a slot need storing; leaves that already have one are skipped.
        if (t.data0 < 0) toStore += t
        return
      } else {
        val child0Removable = t.children0.data1 < renderCount
        val child1Removable = t.children1.data1 < renderCount

        if (child0Removable && child1Removable)
          merge(t)
        else {
          release(t)
          onlyMergeCollect(t.children0)
          onlyMergeCollect(t.children1)
        }
      }
    }

    baseTriangles foreach onlyMergeCollect

    println("Triangles after merge: ", triangleData.triangleCount)

    val N = toStore.length
    var i = 0
    while (i < N) {
      store(toStore(i))
      i += 1
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  def isPointingNear(v: VecArr) = {
    val angleNorm = Vector3dArray.angleBetweenMagNorm(cameraPosNormalised, v)
    // A vertex counts as facing the camera when this measure is positive.
    angleNorm > 0
  }

  def isPointingNear(vIdx: Int) = {
    val angleNorm = Vector3dArray.angleBetweenMagNorm(cameraPosNormalised, 0, vertices, vIdx)
    angleNorm > 0
  }
  ////////////////////////////////////////////////////////////////////////////////
  val HALF_PI = math.Pi/2
  /**
   * Filled lazily by radialVec, one entry per vertex index.
   */
  private var radialVertexCache = new Array[Array[Float]](sphLib.meshContext.vertexStore.maxVertices)

  ////////////////////////////////////////////////////////////////////////////////

  // a triangle is visible if any point is inside the viewport,
  // or if its points don't all lie beyond the same edge of the viewport

  private def isVisible(winPos: Array[Float]) =
    // For arrays from project, winPos(2) stays 0, so only x and y decide.
    winPos(0) >= -1 && winPos(0) <= 1 && winPos(1) >= -1 && winPos(1) <= 1 && winPos(2) >= -1 && winPos(2) <= 1

  private def triangleVisible(winPoss: Array[VecArr]) = {
    def allOnOneSide(winPoss: Array[VecArr]) = {
      val xs = winPoss map (p => p(0))
      val ys = winPoss map (p => p(1))

      xs.forall (_ < -1) || xs.forall (_ > 1) || ys.forall (_ < -1) || ys.forall (_ > 1)
    }

    val oneInside = winPoss exists isVisible
    // Conservative test: e.g. xs of -2, -3 and 0.5 are not all below -1, so an edge-straddling
    // triangle counts as visible.
    oneInside || !allOnOneSide(winPoss)
  }

  /**
   * Multiplies a column-major matrix by (x, y, z, 1), computing x, y and w only.
   */
  private def multMatrixVec(m_in: Array[Float], vec: VecArr, winPos: Array[Float]) {
    val x = vec(0)
    val y = vec(1)
    val z = vec(2)

    winPos(0) = x * m_in(0) + y * m_in(4) + z * m_in( 8) + m_in(12);
    winPos(1) = x * m_in(1) + y * m_in(5) + z * m_in( 9) + m_in(13);
    // winPos(2) is left undefined
    winPos(3) = x * m_in(3) + y * m_in(7) + z * m_in(11) + m_in(15);
  }

  private def merge(t: sphLib.meshContext.Triangle) {
    // the data and keys in the children about to be merged are moved into the parent
    // remove all data and keys from children before merging
    def cleanUp(ct: sphLib.meshContext.Triangle) {
      // Children reach here only when stale, as the callers check.
      assert(ct.data1 < renderCount)

      if (ct.n0 != null)
	// Clears the neighbour's n0 so it holds no link into the subtree being removed.
	ct.n0.n0 = null // break link to children
      release(ct)
      ct.parent = null
      ct.n0 = null
      ct.n1 = null
      ct.n2 = null
      if (ct.hasChildren) {
	cleanUp(ct.children0)
	cleanUp(ct.children1)
	ct.resetChildren
      }
    }

    cleanUp(t.children0)
    cleanUp(t.children1)
    // With the children dropped, t is a leaf again and store gives it a slot.
    t.resetChildren

    // add merged traingle data
    store(t) 
  }

  // Stamps run this many frames ahead, so a triangle stays for several frames after it was last
  // needed.
  private final val renderCountBuffer = 4
  private def stampRenderCount(t: sphLib.meshContext.Triangle, stampMate: Boolean = true) {
    // Already stamped this frame; returning here also ends the mutual stamping between mates.
    if (t.data1 >= renderCount + renderCountBuffer)
      return
    t.data1 = renderCount + renderCountBuffer

    // triangles without a parent are not stamped further
    if (t.parent != null) {
      if (stampMate) {
	if (t.n0 == null)
	  t.fillN0
	// The mate is stamped with stampMate false, so it does not recurse back.
	stampRenderCount(t.n0, false)
      }

      stampRenderCount(t.parent.n0.children0, false)
      // Keeps both children of the parent's neighbour alive together with this triangle.
      stampRenderCount(t.parent.n0.children1, false)

      // Ancestors are stamped only above baseLevel, stopping at the base triangles.
      if (t.e0.lvl > baseLevel)
        stampRenderCount(t.parent, true)
    }
  }

  private def radialVec(i: Int) = {
    val cacheEntry = radialVertexCache(i)
    if (cacheEntry == null) {
      val vecOff = i * 3
      // Vertex i's unit direction sits at offsets 3i to 3i+2 and is scaled by its radius.
      val radius = radii(i).toFloat
      val newEntry = Array[Float](
	radius * vertices(vecOff),
	radius * vertices(vecOff + 1),
	radius * vertices(vecOff + 2)
      )
      radialVertexCache(i) = newEntry
      newEntry
    } else
      cacheEntry
  }

  private def store(t: sphLib.meshContext.Triangle) {
    // A triangle that already has a slot is not stored twice.
    if (t.data0 < 0) {
      val idx = triangleData.storeTriangle(
	radialVec(t.v0),
	radialVec(t.v1),
	radialVec(t.v2),
	t.e0.lvl
      )
      t.data0 = idx
    }
  }

  private def release(t: sphLib.meshContext.Triangle) {
    if (t.data0 >= 0) {
      triangleData.freeTriangle(t.data0, t.e0.lvl)
      // Setting -1 makes a repeated release a no-op.
      t.data0 = -1
    }
  }

  def project(vIdx: Int) = {
    val rVec = radialVec(vIdx)
    val winPos = new Array[Float](4)

    multMatrixVec(pmvBufferArray, rVec, winPos)

    // Perspective divide on x and y; the result is (x/w, y/w, 0, w).
    val invWinZ = 1.0f/winPos(3)
    winPos(0) *= invWinZ
    winPos(1) *= invWinZ

    winPos
  }

  private def subdivide(t: sphLib.meshContext.Triangle, depth: Int) {
    def maxDiff(vertexProjections: Array[Array[Float]]) = {
      val p1 = vertexProjections(0)
      val p2 = vertexProjections(1)
      val p3 = vertexProjections(2)
      Util.max(Array[Float](
	math.abs(p1(0) - p2(0)), math.abs(p1(1) - p2(1)),
	math.abs(p1(0) - p3(0)), math.abs(p1(1) - p3(1)),
	math.abs(p3(0) - p2(0)), math.abs(p3(1) - p2(1))
      ))
    }

    if (!t.hasChildren) {
      // Triangles at or past baseLevel skip the facing test.
      val pointsNear = if (!(t.e0.lvl < baseLevel)) true else isPointingNear(t.v0) || isPointingNear(t.v1) || isPointingNear(t.v2)
      if (pointsNear) {
	val vertexProjections = Array(project(t.v0), project(t.v1), project(t.v2))

	if (triangleVisible(vertexProjections)) {
	  // Example: with pixelSize 0.00286, a projected extent of 0.01 exceeds 0.00857, so the
	  // triangle splits; depth caps the recursion at sphLib.maxLvl.
	  if (depth < sphLib.maxLvl && maxDiff(vertexProjections) > (3 * pixelSize)) {
	    t.subdivide
	    stampRenderCount(t.children0)
	    subdivide(t.children0, depth + 1)
	    stampRenderCount(t.children1)
	    subdivide(t.children1, depth + 1)
	  } else if (maxDiff(vertexProjections) > pixelSize) {
	    stampRenderCount(t)
	  }
	}
      }
    } else {
      val pointsNear = if (!(t.e0.lvl < baseLevel)) true else isPointingNear(t.v0) || isPointingNear(t.v1) || isPointingNear(t.v2)
      if (pointsNear) {
	subdivide(t.children0, depth + 1)
	subdivide(t.children1, depth + 1)
      }
    }
  }

  // Prints the subtree indented by depth, with each triangle's slot and stamp.
  private def dumpTree(t: sphLib.meshContext.Triangle, lvl: Int = 0) {
    if (t == null)
      return

    println("  " * lvl + t.toStringShort + " data0:" + t.data0 + " data1:" + t.data1)
    dumpTree(t.children0, lvl + 1)
    dumpTree(t.children1, lvl + 1)
  }
}
