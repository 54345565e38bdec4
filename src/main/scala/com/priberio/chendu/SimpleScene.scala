/*
 * Opens an AWT window holding a 60 fps OpenGL canvas and draws a triangle mesh read from a binary
 * data file. At start-up the mesh library is loaded and wired to a triangle buffer, a downward
 * view manager and a static camera manager. The GL callbacks drive everything. init sets up GL
 * state and the shader, and can upload the whole mesh once. display then refreshes the view and
 * renders with its projection-modelview matrix on every frame. Typed keys go to the camera manager
 * first, and the rest tilt the two lights.
 */
package com.priberio.chendu

import scala.language.implicitConversions

import java.awt.Frame
import java.awt.event._

import com.jogamp.opengl.{GL,GLAutoDrawable,GLCapabilities,GLProfile,GLEventListener}
import com.jogamp.opengl.awt.GLCanvas
import com.jogamp.opengl.util.FPSAnimator

import com.priberio.skeye._

object SimpleScene {
  def main(args: Array[String]): Unit = {
    val glp = GLProfile.get("GL2")
    val caps = new GLCapabilities(glp)
    caps.setSampleBuffers(true)
    val canvas = new GLCanvas(caps)
    val scene = new SimpleScene
    canvas.addGLEventListener(scene)
    // The animator calls display on the canvas sixty times a second once start is called at the
    // end of main.
    val animator = new FPSAnimator(canvas, 60)
    val frame = new Frame("AWT Window Test")
    frame.setSize(700, 700)
    frame.add(canvas)
    frame.addWindowListener(new WindowAdapter() {
      override def windowClosing(e: WindowEvent) = {
        // Stops the animator before destroying the canvas, so no frame is drawn on a canvas that
        // is already gone.
        animator.stop()
        canvas.destroy()
        frame.dispose()
      }
    })
    frame.setVisible(true)
    // The key listener is added after the frame is shown, and before animation starts.
    canvas.addKeyListener(scene)
    animator.start()
  }
}

class SimpleScene() extends GLEventListener with KeyListener {
  /**
   * 0.2 degrees, kept in radians.
   */
  var cameraSpeed = (0.2).toRadians

  /**
   * When true, the full mesh is uploaded once in init and the per-frame view update is skipped.
   */
  private val renderWholeMoon = false

  private val dataFile = DataFile("v21_new.bin", 1.7, 5.0e-6)

  private val lvlCap = 21

  private val (actNumVertices, sphLib, _) = Reader.readVertices(dataFile, lvlCap)

  /**
   * Rounds up to a whole block of 32 and always adds a block: 100 gives (3+1)*32 = 128, and 96
   * also gives 128.
   */
  private val numVerticesRounded = (actNumVertices/32+1)*32
  private val triangleData = new BatchedTriangleData(numVerticesRounded*2)

  private val viewManager: ViewManagerDownward = 
    new ViewManagerDownward(sphLib, triangleData)

  private val cameraMgr: StaticCameraMgr = 
    new StaticCameraMgr(viewManager)

  override def keyPressed(ke: KeyEvent) = {}

  override def keyReleased(ke: KeyEvent) = {}
  
  override def keyTyped(ke: KeyEvent) = {
    // The camera manager gets the key first, and only keys it does not consume reach the light
    // controls below.
    val handled = cameraMgr.handleKey(ke.getKeyChar)
    if(!handled) {
      ke.getKeyChar() match {
        case '[' =>
          // Square brackets tilt light 0 and curly braces tilt light 1, by plus or minus 2 degrees
          // about the x axis.
          triangleData.setLight(0, triangleData.getLight(0).rotateAboutXaxis(( 2.0f).toRadians))
        case ']' =>
          triangleData.setLight(0, triangleData.getLight(0).rotateAboutXaxis((-2.0f).toRadians))
        case '{' =>
          triangleData.setLight(1, triangleData.getLight(1).rotateAboutXaxis(( 2.0f).toRadians))
        case '}' =>
          triangleData.setLight(1, triangleData.getLight(1).rotateAboutXaxis((-2.0f).toRadians))
        case _ =>
          println("Key typed:" + ke)
      }
    }

  }

  override def display(drawable: GLAutoDrawable) = {
    update()
    render(drawable)
  }

  override def dispose(arg0: GLAutoDrawable) = {
    println("Disposed")
  }

  override def init(drawable: GLAutoDrawable) = {
    val gl = drawable.getGL.getGL2

    // Multisampling works only because sample buffers were requested on the capabilities in main.
    gl.glEnable(GL.GL_MULTISAMPLE)
    gl.glEnable(GL.GL_DEPTH_TEST)
 
    // The shader is set up before the view manager and before any geometry upload that depends on
    // it.
    triangleData.TriangleShader.init(drawable)

    viewManager.init(drawable)
    if(renderWholeMoon)
      mkMoonWhole(triangleData)
  }

  private def update(): Unit = {
  }

  private def render(drawable: GLAutoDrawable): Unit = {
    val gl = drawable.getGL.getGL2

    if(!renderWholeMoon)
      // Recomputes the visible triangles each frame, before the buffers are cleared and drawn.
      viewManager.updateView()

    gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT)
    
    triangleData.TriangleShader.render(drawable, viewManager.pmv)
  }

  override def reshape(arg0: GLAutoDrawable, arg1: Int, arg2: Int, arg3: Int, arg4: Int) = {}

  // Maps a Vector3d into the array layout with swapped axes: (y, z, -x)
  implicit def vector2VecArr(v: Vector3d): Vector3dArray.VecArr = {
    // A fresh three-float array is made on every conversion, so it never aliases the source
    // vector.
    val r = Vector3dArray.mkVec
    r(0) = v.y.toFloat
    r(1) = v.z.toFloat
    r(2) = -v.x.toFloat
    r
  }

  private def mkMoonWhole(triangleData: BatchedTriangleData) = {
    val subTris = sphLib.subdivideAll(sphLib.maxLvl)
    val vertices = sphLib.meshContext.vertexStore.vertices
    val radii = sphLib.meshContext.vertexStore.radii

    // Vertex positions are packed three floats per vertex, so vertex 2 reads offsets 6, 7 and 8,
    // and its radius scales that direction.
    val radialVecs = (0 until actNumVertices) map {i =>
      val off = i*3
      val vec = new Vector3d(vertices(off), vertices(off+1), vertices(off+2))
      val radius = radii(i)
      vec.scalarMultiply(radius)
    }
    subTris foreach {t =>
      // Each leaf triangle of the fully subdivided mesh is stored with the level of its first
      // edge.
      triangleData.storeTriangle(radialVecs(t.v0), radialVecs(t.v1), radialVecs(t.v2), t.e0.lvl)
    }

    println("Finished uploading data")
  }

  private def mkMoon(triangleData: TriangleData) = {
    viewManager.updateView()
    val vertices = sphLib.meshContext.vertexStore.vertices
    val radii = sphLib.meshContext.vertexStore.radii

    def radialVec(i: Int): Vector3d = {
      val off = i*3
      val vec = new Vector3d(vertices(off), vertices(off+1), vertices(off+2))
      val radius = radii(i)
      vec.scalarMultiply(radius)
    }

    // Recurses through both children and stores only leaf triangles, so a parent and its
    // subdivisions are never both drawn.
    def store(t: MeshContext#Triangle): Unit = {
      if(t.hasChildren) {
         store(t.children0)
         store(t.children1)
      } else {
        triangleData.storeTriangle(radialVec(t.v0), radialVec(t.v1), radialVec(t.v2), t.e0.lvl)
      }
    }

    sphLib.triangles foreach store 

    println("Finished uploading data")
  }

  private def mkCube(triangleData: TriangleData) = {
    // Indices 0 to 7 are the cube corners and 8 to 11 a ground square at y = -2, and the triangles
    // below refer to these indices.
    triangleData.storeVertex(-1f,  1f,  1f, 0.1f, 10, -36)
    triangleData.storeVertex( 1f,  1f,  1f, 1f,  -90, 90)
    triangleData.storeVertex( 1f, -1f,  1f, 1f,  60, 20)
    triangleData.storeVertex(-1f, -1f,  1f, 1f,  80, 30)
    triangleData.storeVertex(-1f, -1f, -1f, 1f, 20, 60)
    triangleData.storeVertex( 1f, -1f, -1f, 1f, 10, 80)
    triangleData.storeVertex( 1f,  1f, -1f, 1f, -40, 40)
    triangleData.storeVertex(-1f,  1f, -1f, 1f, 30, 20)
    triangleData.storeVertex(-5f, -2f, -5f, 1f, 0, 0)
    triangleData.storeVertex(-5f, -2f,  5f, 1f, 0, 0)
    triangleData.storeVertex( 5f, -2f,  5f, 1f, 0, 0)
    triangleData.storeVertex( 5f, -2f, -5f, 1f, 0, 0)
    triangleData.storeTriangle(0, 3, 1)
    triangleData.storeTriangle(1, 3, 2)
    triangleData.storeTriangle(1, 2, 6)
    triangleData.storeTriangle(2, 5, 6)
    triangleData.storeTriangle(7, 0, 1)
    triangleData.storeTriangle(7, 1, 6)
    // The last two triangles form the ground square from vertices 8 to 11.
    triangleData.storeTriangle(9, 10, 8)
    triangleData.storeTriangle(8, 10, 11)
  }

}
