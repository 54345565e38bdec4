/*
 * Refines a subdivided sphere mesh for the current camera and keeps triangleData holding the
 * triangles to draw. The camera setters feed updatePMV, which rebuilds the model-view and
 * projection matrices in pmv. When pmv reports a change, updateView caches their product, splits
 * each base triangle by its projected screen area, then merges stale subtrees and stores new
 * leaves. Triangles carry the shared state: data0 is their triangleData slot or -1, and data1 is
 * the renderCount up to which their split is kept.
 */
package com.priberio.chendu

import com.priberio.skeye.Vector3d
import com.jogamp.opengl.{GL,GLAutoDrawable}
import com.jogamp.opengl.fixedfunc.GLMatrixFunc
import com.jogamp.opengl.math ._
import com.jogamp.opengl.util.PMVMatrix
import java.nio.FloatBuffer
import scala.math._
import scala.collection.mutable.ArrayBuffer

import Vector3dArray._

class ViewManagerDownward(sphLib: SphLib, triangleData: BatchedTriangleData) {
    import sphLib.meshContext._

    private var cameraPos       = new Vector3d(0f, 0f, 80f)
    private var cameraPosNormalised = Vector3dArray.normalised(Vector3dArray.simpleConvert(cameraPos))
    private var cameraTarget    = new Vector3d(0f, 0f, 0f)
    private var cameraUpDir     = new Vector3d(0f, 1f, 0f)
    private var cameraFOV       = 10
    private var lightPos        = new Vector3d(2f, 2f, 2f)

    private var viewPort  = Array[Int](0, 0, 700, 700)
    // Size of pixel in clip coordinates
    private var pixelSize   = 2.0f / 1400
    /**
     * Area of one pixel in clip units; the split thresholds in subdivide are multiples of it.
     */
    private var pixelSizeSq = pixelSize * pixelSize

    val pmv = new PMVMatrix

    // Runs at construction so pmv holds valid matrices before the first updateView.
    updatePMV()

    def getCameraPos                       = cameraPos
    /**
     * With update false the new position only takes effect at the next updatePMV, for example
     * through zoom or another setter called with update true.
     */
    def setCameraPos(pos: Vector3d, update: Boolean = false) = {
        cameraPos = pos
        if(update) {
            println("Updating cameraPos: " + pos)
            updatePMV()
        }
    }

    def getCameraUpDir                     = cameraUpDir
    def setCameraUpDir(upDir: Vector3d, update: Boolean = false) = {
        cameraUpDir = upDir
        if(update) updatePMV()
    }

    def getCameraTarget                    = cameraTarget
    def setCameraTarget(target: Vector3d, update: Boolean = false) = {
        cameraTarget = target
        if(update) updatePMV()
    }

    /**
     * Scales the position about the origin, not cameraTarget, so a factor of 0.5 halves the
     * distance to the origin.
     */
    def zoom(factor: Double)                = { cameraPos = cameraPos.scalarMultiply(factor); updatePMV() }
    def cameraRotateAroundY(angle: Double)  = { cameraPos = cameraPos.rotateAboutYaxis(angle); updatePMV() }

    def init(drawable: GLAutoDrawable) = {
        val gl = drawable.getGL.getGL2
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewPort, 0)
        val width  = viewPort(2) - viewPort(0)
        val height = viewPort(3) - viewPort(1)

        // Takes the smaller per-pixel size, so a 700 by 500 viewport gives min(2/700, 2/500) =
        // 2/700.
        pixelSize = min(2f/width, 2f/height)
        pixelSizeSq = pixelSize * pixelSize
    }

    def updatePMV(): Unit = {
        // isPointingNear compares vertex directions against this unit vector.
        cameraPosNormalised = Vector3dArray.simpleConvert(cameraPos.normalised)

        pmv.glMatrixMode(GLMatrixFunc.GL_MODELVIEW)
        pmv.glLoadIdentity
        pmv.gluLookAt(cameraPos.x.toFloat,    cameraPos.y.toFloat,    cameraPos.z.toFloat, 
                      cameraTarget.x.toFloat, cameraTarget.y.toFloat, cameraTarget.z.toFloat, 
                      cameraUpDir.x.toFloat,  cameraUpDir.y.toFloat,  cameraUpDir.z.toFloat)

        pmv.glMatrixMode(GLMatrixFunc.GL_PROJECTION)
        pmv.glLoadIdentity
        pmv.gluPerspective(cameraFOV, 1f, 0.1f, 1000f)
    }

    private var renderCount = 1L

    private val pmvBuffer = FloatBuffer.allocate(16)
    private var pmvBufferArray: Array[Float] = null

    val baseLevel = 8
    private val baseTriangles = sphLib.subdivideAll(baseLevel)

    def updateView(): Unit = {
        // pmv.update reports whether the matrices changed, so an unchanged camera skips the whole
        // refinement.
        if(pmv.update) {
            println("Updating view")
            pmvBufferArray = pmvBuffer.array
            // Stores projection times model-view; project reads this array, so it must be filled
            // before any subdivide call.
            FloatUtil.multMatrix(pmv.glGetPMatrixf, pmv.glGetMvMatrixf, pmvBufferArray)

            baseTriangles.foreach { bt => subdivide(bt) }

            uploadRenderDataOneHalfPass
            renderCount += 1
            // The Short conversion wraps the counter around its 16-bit range.
            triangleData.genCount = (triangleData.genCount + 19317).toShort
        }
    }

    private val vertices = sphLib.meshContext.vertexStore.vertices
    private val radii    = sphLib.meshContext.vertexStore.radii

    private def uploadRenderDataOneHalfPass = {
        val toStore = new ArrayBuffer[Triangle]()

        // Merges stale subtrees and collects leaves that are not yet stored
        def onlyMergeCollect(t: Triangle) : Unit = {
            if(! t.hasChildren) {
                if(t.data0 < 0) toStore += t
                return
            }
        
            if(t.data1 < renderCount) {
                merge(t)
            } else {
                release(t)
                onlyMergeCollect(t.children0)
                onlyMergeCollect(t.children1)
            }
        }

        // Storing waits until the traversal ends, so every free from merge and release reaches
        // triangleData before any new store.
        baseTriangles.foreach { t => onlyMergeCollect(t) }
        val N = toStore.length
        var i = 0
        while(i < N) { 
            store(toStore(i))
            i += 1 
        }
    }

    def isPointingNear(v: VecArr): Boolean = {
        val angleNorm = angleBetweenMagNorm(this.cameraPosNormalised, v)
        angleNorm > 0
    }

    def isPointingNear(vIdx: Int): Boolean = {
        val angleNorm = angleBetweenMagNorm(this.cameraPosNormalised, 0, vertices, vIdx)
        angleNorm > 0
    }

    private def isVisible(winPos: Array[Float]) = {
        winPos(0) >= -1f && winPos(0) <= 1f && 
        winPos(1) >= -1f && winPos(1) <= 1f && 
        winPos(2) >= -1f && winPos(2) <= 1f 
    }

    /**
     * Rejects a triangle only when no vertex is inside and all three lie beyond the same edge. A
     * triangle that crosses a corner is kept.
     */
    private def triangleVisible(winPoss: Array[VecArr]) = {
        def allOnOneSide = {
            val xs = winPoss.map { p => p(0) }
            val ys = winPoss.map { p => p(1) }
            xs.forall { _ < -1f} || xs.forall { _ > 1f} ||
            ys.forall { _ < -1f} || ys.forall { _ > 1f}
        }

        val oneInside = winPoss.exists { winPos => isVisible(winPos) }
        oneInside || ! allOnOneSide
    }

    /**
     * Multiplies a column-major matrix by (x, y, z, 1), writing x, y and w. The depth slot is
     * never written, so a fresh array keeps 0 there.
     */
    private def multMatrixVec(m_in: Array[Float], vec: VecArr, winPos: Array[Float]) = {
        val x = vec(0); val y = vec(1); val z = vec(2);

        winPos(0) = x * m_in(0) + y * m_in(4) + z * m_in(8) + m_in(12);
        winPos(1) = x * m_in(1) + y * m_in(5) + z * m_in(9) + m_in(13);
        winPos(3) = x * m_in(3) + y * m_in(7) + z * m_in(11)+ m_in(15);
    }

    private def merge(t: Triangle): Unit = {
        def cleanUp(ct: Triangle): Unit = {
            assert(ct.data1 < renderCount)
            // Clears the mate's link back to this triangle so the mate no longer points at a
            // detached node.
            if(null != ct.n0) ct.n0.n0 = null
            release(ct)
            ct.parent   = null
            ct.n0 = null; ct.n1 = null; ct.n2 = null;
            if(ct.hasChildren) { cleanUp(ct.children0); cleanUp(ct.children1); ct.resetChildren }
        }

        cleanUp(t.children0)
        cleanUp(t.children1)
        t.resetChildren
        // t is now a leaf again, so it needs its own slot for drawing.
        storeIfNew(t)
    }

    /**
     * A split stamped during update R gets R+4 and survives the merge checks of R through R+4. It
     * is merged at R+5 unless it is stamped again.
     */
    private final val renderCountBuffer = 4
    private def stampRenderCount(t: Triangle, stampMate: Boolean = true): Unit = {
        // A mate link that a merge nulled leaves nothing to stamp. Already stamped means the mate
        // and ancestors are too, and this also ends the mutual recursion through n0.
        if(null == t || t.data1 >= renderCount + renderCountBuffer) return
        t.data1 = renderCount + renderCountBuffer
        if(stampMate) stampRenderCount(t.n0,      false)
        if(null == t.parent) return
        if(t.parent.e0.lvl < baseLevel) return // Stop below the base triangles
        stampRenderCount(t.parent)
    }

    /**
     * Filled lazily, once per vertex index, and never cleared.
     */
    private var radialVertexCache = new Array[Array[Float]](sphLib.meshContext.vertexStore.maxVertices)

    private def radialVec(i: Int) = {
        val cacheEntry = radialVertexCache(i)
        if(null == cacheEntry) {
            val vecOff = i*3
            val radius = radii(i).toFloat
            val x = radius * vertices(vecOff)
            val y = radius * vertices(vecOff+1)
            val z = radius * vertices(vecOff+2)

            // The scaled unit direction is reordered to (y, z, -x) before projection and storage.
            val newEntry = Array[Float](y,z,-x)
            radialVertexCache(i) = newEntry
            newEntry
        } else {
            cacheEntry
        }
    }

    private def store(t: Triangle) = {
        val idx = triangleData.storeTriangle(radialVec(t.v0), radialVec(t.v1), radialVec(t.v2), t.e0.lvl)
        t.data0 = idx
    }

    private def storeIfNew(t: Triangle) = {
        if(t.data0 < 0) store(t)
    }

    private def release(t: Triangle) = {
        if(t.data0 >= 0) {
            triangleData.freeTriangle(t.data0, t.e0.lvl)
            t.data0 = -1
        }
    }

    private def project(vIdx: Int) = {
        val rVec = radialVec(vIdx)

        val winPos = new Array[Float](4)
        multMatrixVec(pmvBufferArray, rVec, winPos)
        // Perspective divide of x and y by w, giving normalised device coordinates.
        val invWinZ = 1f/winPos(3)
        winPos(0) = winPos(0) * invWinZ
        winPos(1) = winPos(1) * invWinZ
            
        winPos
    }

    private def subdivide(t: Triangle): Unit = {
        val vertexProjections = Array[VecArr] ( project(t.v0), project(t.v1), project(t.v2) )
        val area = computeArea(vertexProjections)

        // If the triangle is outside the view frustum, return
        if(! triangleVisible(vertexProjections) ) return
    
        // While the projected area is above 64 pixels, children are split and projected one by
        // one. Below that, subdivideDownward estimates the rest without projecting.
        if(t.e0.lvl < sphLib.maxLvl - 1
            && area > 64 * pixelSizeSq) {
            t.subdivide
            subdivide(t.children0)
            subdivide(t.children1)

        } else {
            subdivideDownward(t, area)
            val subdivided = needsSubDivision(t, area)
            // needsSubDivision is true exactly when subdivideDownward split t. That routine stamps
            // t and its mate, and this call stamps the ancestors.
            if(subdivided) stampRenderCount(t.parent)
        }
    }

    @inline private def needsSubDivision(t: Triangle, area: Float) = {
        t.e0.lvl < sphLib.maxLvl && area > 3 * pixelSizeSq
    }

    private def subdivideDownward(t: Triangle, area: Float): Unit = {
        if(needsSubDivision(t, area)) {
            t.subdivide
            t.data1 = renderCount + renderCountBuffer
            stampRenderCount(t.n0, false)
    
            // Each child is assumed to cover 0.55 of the parent's area. A 10-pixel triangle splits
            // to 5.5, then to 3.025, then to about 1.66, where it stops below the 3-pixel limit.
            subdivideDownward(t.children0, area * 0.55f)
            subdivideDownward(t.children1, area * 0.55f)
        }
    }

    private def computeArea(pos: Array[VecArr]): Float = {
        val x0 = pos(0)(0)
        val y0 = pos(0)(1)

        val x1 = pos(1)(0)
        val y1 = pos(1)(1)

        val x2 = pos(2)(0)
        val y2 = pos(2)(1)

        // Negated half cross product. Vertices (0,0), (0,1), (1,0) give +0.5, while
        // counter-clockwise order gives a negative area that fails every split threshold.
        return ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)) * -0.5f
    }

    /**
     * Debug printout of a subtree, indented by depth, with each node's slot and stamp.
     */
    private def dumpTree(t: Triangle, lvl: Int = 0) : Unit = {
        if(null == t) return

        println("  " * lvl + t.toStringShort + " data0:" + t.data0 + " data1:" + t.data1)
        dumpTree(t.children0, lvl + 1)
        dumpTree(t.children1, lvl + 1)
    }    
}
