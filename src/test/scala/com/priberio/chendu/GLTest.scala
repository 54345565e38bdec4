package com.priberio.chendu

import com.jogamp.opengl.GLProfile
import org.junit.Assume.assumeTrue

/** JOGL 2.3.2 ships natives for a few platforms only (none for linux-aarch64); GL tests skip there. */
object GLTest {
  private lazy val nativesLoad =
    try { GLProfile.initSingleton(); true } catch { case _: Throwable => false }

  def assumeNatives(): Unit = assumeTrue("JOGL natives do not load on this platform", nativesLoad)
}
