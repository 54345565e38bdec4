/*
 * Renders through offscreen GL2 drawables and checks the uploaded triangle data. The first test
 * reads the framebuffer back after one frame. The second wraps the context in a DebugGL2 that
 * records every glBufferSubData call, so the test can check which byte ranges reach the GPU after
 * triangles change. The last test needs no GL and checks where SlabbedTriangleData places each
 * level's triangles in its buffer.
 */
package com.priberio.chendu

import java.nio.Buffer

import scala.collection.mutable.ArrayBuffer

import com.jogamp.common.nio.Buffers
import com.jogamp.opengl.{DebugGL2, GL, GL2, GLAutoDrawable, GLEventListener}
import org.junit.Assert._
import org.junit.Test

class DrawingTest {
  @Test def sceneDrawsTheLitMoon(): Unit = {
    val drawable = GLTest.offscreen(new SimpleScene)
    // Four bytes per pixel (RGBA, unsigned byte) for the whole 700 x 700 drawable.
    val pixels = Buffers.newDirectByteBuffer(700 * 700 * 4)
    try {
      drawable.display()
      // The readback runs on the GL thread with the context current, and `true` waits for it. It
      // must finish before `destroy` in the finally block.
      drawable.invoke(true, (d: GLAutoDrawable) => {
        d.getGL.glReadPixels(0, 0, 700, 700, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixels)
        true
      })
    } finally drawable.destroy()
    // `& 0xff` turns the signed byte into 0..255. Rows count from the bottom, as glReadPixels
    // returns them, so (5, 5) is a corner pixel that must stay black background.
    def rgb(x: Int, y: Int) = (0 until 3).map(c => pixels.get((y * 700 + x) * 4 + c) & 0xff)
    assertTrue("middle lit: " + rgb(350, 350), rgb(350, 350).forall(_ > 100))
    assertEquals(Seq(0, 0, 0), rgb(5, 5))
  }

  /** Checks every GL call for errors and records each glBufferSubData as (buffer, byte offset, byte length, buffer position in elements). */
  private def recording(real: GL2, calls: ArrayBuffer[(Buffer, Long, Long, Int)]): GL2 = new DebugGL2(real) {
    override def glBufferSubData(target: Int, offset: Long, size: Long, buf: Buffer): Unit = {
      calls += ((buf, offset, size, buf.position))
      super.glBufferSubData(target, offset, size, buf)
    }
  }

  @Test def changedTrianglesAreUploadedWhereTheyWereStored(): Unit = {
    val (td, vm) = Moon()
    vm.updateView()
    val shader = td.TriangleShader
    val calls = ArrayBuffer[(Buffer, Long, Long, Int)]()
    val drawable = GLTest.offscreen(new GLEventListener {
      // The wrapper is set before `shader.init`, so init's own GL calls are also error-checked.
      // Only glBufferSubData calls are recorded.
      def init(d: GLAutoDrawable): Unit = { d.setGL(recording(d.getGL.getGL2, calls)); shader.init(d) }
      def display(d: GLAutoDrawable): Unit = shader.render(d, vm.pmv)
      def dispose(d: GLAutoDrawable): Unit = {}
      def reshape(d: GLAutoDrawable, x: Int, y: Int, w: Int, h: Int): Unit = {}
    })
    def tri(i: Int) = td.storeTriangle(Array(1f, 0f, 0f), Array(0f, 1f, i.toFloat), Array(0f, 0f, 1f), 12)
    try {
      drawable.display()
      // With no stored triangles yet, a frame uploads nothing.
      assertEquals(Nil, calls)

      val idx = tri(0)
      // The slot must lie past the first third of the buffer, so a correct upload has a nonzero
      // offset.
      assertTrue(idx > td.maxTriangles / 3)
      drawable.display()
      // One triangle is 12 position/luminance floats (48 bytes), 9 normal floats (36 bytes) and 6
      // chroma bytes. The recorded buffer position is in elements, so it is 12 * idx, 9 * idx and
      // 6 * idx.
      assertEquals(Seq[(Buffer, Long, Long, Int)](
        (td.facePosLumBuffer, 48L * idx, 48L, 12 * idx),
        (td.faceNormalBuffer, 36L * idx, 36L, 9 * idx),
        (td.faceChromaBuffer, 6L * idx, 6L, 6 * idx)), calls)

      calls.clear()
      (1 to 4097).foreach(tri)
      // The 4097 new triangles take slots idx + 1 to idx + 4097, so n slots are in use. With that
      // many changes, each buffer is sent whole from offset 0 in one call.
      val n = idx + 4098L
      drawable.display()
      assertEquals(Seq[(Buffer, Long, Long, Int)](
        (td.facePosLumBuffer, 0L, 48 * n, 0), (td.faceNormalBuffer, 0L, 36 * n, 0), (td.faceChromaBuffer, 0L, 6 * n, 0)),
        calls)
    } finally drawable.destroy()
  }

  @Test def eachLevelsSlabStartsAfterAllLowerSlabs(): Unit = {
    // Three slabs of 12, 24 and 48 triangles, for levels 0, 1 and 2.
    val td = new SlabbedTriangleData(2, 12 + 24 + 48)
    def tri(x: Float, lvl: Int) = td.storeTriangle(Array(x, 0f, 0f), Array(0f, 1f, 0f), Array(0f, 0f, 1f), lvl)
    (0 to 12).foreach(_ => tri(1f, 1))
    // The returned index counts from the start of the level's own slab.
    assertEquals(0, tri(2f, 2))
    // Element loc * 12 is the first float of slot loc. The thirteen level-1 triangles fill slots
    // 12 to 24, and the level-2 triangle sits at slot 36 = 12 + 24.
    assertEquals((12 to 24).map(_ => 1f) :+ 2f, ((12 to 24) :+ 36).map(loc => td.facePosLumBuffer.get(loc * 12)))
  }
}
