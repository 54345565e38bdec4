/*
 * Starts the real program through `SimpleScene.main`, finds its frame and GL canvas, and checks
 * that it shows, gets key events and closes. After each test, the frame is closed.
 */
package com.priberio.chendu

import java.awt.Frame
import java.awt.event.WindowEvent

import com.jogamp.opengl.awt.GLCanvas
import org.junit.Assert._
import org.junit.{After, Test}

/** Runs SimpleScene.main as the start does; needs a display (Xvfb) and the data file in the working folder. */
class SimpleSceneTest {
  private var frame: Frame = _

  private def start(): GLCanvas = {
    GLTest.assumeNatives()
    SimpleScene.main(Array())
    // Frames closed by earlier tests are no longer displayable, so only the live window matches.
    frame = Frame.getFrames.find(f => f.getTitle == "AWT Window Test" && f.isDisplayable).get
    frame.getComponents.collectFirst { case c: GLCanvas => c }.get
  }

  @After def close(): Unit =
    if (frame != null) frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))

  @Test def mainShowsTheSceneInAWindow(): Unit = {
    val canvas = start()
    assertTrue(frame.isShowing)
    assertTrue(canvas.getGLEventListener(0).isInstanceOf[SimpleScene])
  }

  @Test def typedKeysReachTheScene(): Unit = {
    val canvas = start()
    assertTrue(canvas.getKeyListeners.contains(canvas.getGLEventListener(0)))
  }

  @Test def closingTheWindowDisposesIt(): Unit = {
    start()
    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
    assertFalse(frame.isDisplayable)
    // The window is already closed, so the After hook does nothing.
    frame = null
  }
}
