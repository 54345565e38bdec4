package com.priberio.chendu

import com.jogamp.opengl.{GLCapabilities, GLDrawableFactory, GLEventListener, GLOffscreenAutoDrawable, GLProfile}
import org.junit.Assume.assumeTrue

/** JOGL 2.3.2 ships natives for a few platforms only (none for linux-aarch64); GL tests skip there. */
object GLTest {
  private lazy val nativesLoad =
    try { GLProfile.initSingleton(); true } catch { case _: Throwable => false }

  def assumeNatives(): Unit = assumeTrue("JOGL natives do not load on this platform", nativesLoad)

  /** A 700 x 700 GL2 offscreen drawable, the size of SimpleScene's window. */
  def offscreen(listener: GLEventListener): GLOffscreenAutoDrawable = {
    assumeNatives()
    val profile = GLProfile.get(GLProfile.GL2)
    val drawable = GLDrawableFactory.getFactory(profile)
      .createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, 700, 700)
    drawable.addGLEventListener(listener)
    drawable
  }
}
