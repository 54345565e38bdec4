/*
 * Feeds typed characters to `SimpleScene.keyTyped`, captures what it prints to Console, and pulls
 * each "(x, y, z)" vector out of the printed lines. Expected values come from the starting camera
 * 80 units out on z and from one-degree steps. The last test calls `StaticCameraMgr.handleKey`
 * directly and checks distances and object identity instead of printed text.
 */
package com.priberio.chendu

import java.awt.Canvas
import java.awt.event.KeyEvent
import java.io.ByteArrayOutputStream

import com.priberio.skeye.Vector3d
import org.junit.Assert._
import org.junit.Test

/** Typed keys through SimpleScene.keyTyped, read from what the program prints. */
class KeysTest {
  /**
   * A component exists only to serve as the source of the synthetic events.
   */
  private val source = new Canvas

  /**
   * The default argument builds a fresh scene, so each call starts from the initial camera unless
   * a scene is passed in.
   */
  private def typed(keys: String, scene: SimpleScene = new SimpleScene): Seq[String] = {
    val out = new ByteArrayOutputStream
    Console.withOut(out) {
      keys.foreach(k => scene.keyTyped(new KeyEvent(source, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, k)))
    }
    // Blank lines and the "Updating view" progress lines are dropped, so tests see only the key's
    // own output.
    out.toString.split("\n").toSeq.filterNot(l => l.isEmpty || l.startsWith("Updating view"))
  }

  /**
   * Matches the printed form of doubles, including exponents such as 1.0E-5.
   */
  private val Vec = """\(([-\d.E]+), ([-\d.E]+), ([-\d.E]+)\)""".r
  private def vectors(line: String) = Vec.findAllMatchIn(line).map(m => (1 to 3).map(m.group(_).toDouble)).toSeq
  private def assertVec(expected: Seq[Double], actual: Seq[Double]) =
    // Each component is compared within 1e-6.
    expected.zip(actual).foreach { case (e, a) => assertEquals(s"$expected vs $actual", e, a, 1e-6) }

  /**
   * Each orbit, roll and turn key moves by one degree.
   */
  private val s1 = math.sin(1.0.toRadians)
  private val c1 = math.cos(1.0.toRadians)

  @Test def bigWAndSMoveTheCameraByATenthOfItsDistance(): Unit = {
    // W zooms from 80 to 72 = 0.9 * 80, and S (next line) zooms to 88 = 1.1 * 80.
    assertEquals(Seq("Updating cameraPos: (0.0, 0.0, 72.0)"), typed("W"))
    assertVec(Seq(0, 0, 88), vectors(typed("S").head).head)
  }

  @Test def wsadOrbitTheCamera(): Unit = {
    // w and s print nothing of their own; the zoom that follows prints where w or s left the camera.
    assertVec(Seq(0, 0.9 * 80 * s1, 0.9 * 80 * c1), vectors(typed("wW").last).head)
    assertVec(Seq(0, -0.9 * 80 * s1, 0.9 * 80 * c1), vectors(typed("sW").last).head)
    // The a key swings the camera towards negative x and d towards positive x, keeping distance
    // 80.
    assertVec(Seq(-80 * s1, 0, 80 * c1), vectors(typed("a").head).head)
    assertVec(Seq(80 * s1, 0, 80 * c1), vectors(typed("d").head).head)
  }

  @Test def qAndERollTheUpDirection(): Unit = {
    assertEquals(Seq("New Up: "), typed("q").map(_.take(8)))
    // The up vector (0, 1, 0) rolled one degree becomes (sin 1 deg, cos 1 deg, 0).
    assertVec(Seq(s1, c1, 0), vectors(typed("q").head).head)
    assertVec(Seq(-s1, c1, 0), vectors(typed("e").head).head)
  }

  @Test def iAndKTurnTheTargetAboutTheCamera(): Unit = {
    // The target is the last vector on the line. It turns one degree about the camera at (0, 0,
    // 80), so it keeps distance 80 from the camera.
    assertVec(Seq(0, 80 * s1, 80 - 80 * c1), vectors(typed("i").head).last)
    assertVec(Seq(0, -80 * s1, 80 - 80 * c1), vectors(typed("k").head).last)
  }

  @Test def bracketsTiltTheLights(): Unit = {
    val s2 = math.sin(2.0.toRadians); val c2 = math.cos(2.0.toRadians); val h = math.sqrt(0.5); val t = math.sqrt(1.0 / 3)
    val lines = typed("[]{}")
    // The character after "Setting light " is the light's number: brackets move light 0 and braces
    // move light 1.
    assertEquals(Seq(0, 0, 1, 1), lines.map(_.stripPrefix("Setting light ").head.asDigit))
    // An opening bracket tilts its light 2 degrees about the x axis. The closing one brings it
    // back to (h, 0, h) or (-t, -t, -t).
    assertVec(Seq(h, -h * s2, h * c2), vectors(lines(0)).head)
    assertVec(Seq(h, 0, h), vectors(lines(1)).head)
    assertVec(Seq(-t, -t * c2 + t * s2, -t * s2 - t * c2), vectors(lines(2)).head)
    assertVec(Seq(-t, -t, -t), vectors(lines(3)).head)
  }

  @Test def otherKeysOnlyPrintTheEvent(): Unit = {
    val scene = new SimpleScene
    val lines = typed("x", scene)
    assertEquals(1, lines.length)
    assertTrue(lines.head.startsWith("Key typed:") && lines.head.contains("keyChar='x'"))
    // The unbound key left the state alone, since W still gives 72.
    assertEquals(Seq("Updating cameraPos: (0.0, 0.0, 72.0)"), typed("W", scene))
  }

  @Test def orbitsKeepTheDistanceAndZoomsKeepTheTarget(): Unit = {
    val (_, vm) = Moon()
    val camera = new StaticCameraMgr(vm)
    def distance = (vm.getCameraTarget sub vm.getCameraPos).length
    for (k <- "wwaddsqik") {
      val before = distance
      assertTrue(camera.handleKey(k))
      // Only the orbit keys are checked for keeping the distance; q, i and k need only report that
      // they were handled.
      if ("wasd".contains(k)) assertEquals(before, distance, 1e-9)
    }
    val target = vm.getCameraTarget
    val up = vm.getCameraUpDir
    val pos = vm.getCameraPos
    assertTrue(camera.handleKey('W'))
    // A zoom keeps the very same target and up objects and only moves the camera 10% closer.
    assertSame(target, vm.getCameraTarget)
    assertSame(up, vm.getCameraUpDir)
    assertEquals(0.9 * (target sub pos).length, (target sub vm.getCameraPos).length, 1e-9)
    // An unbound key reports false and leaves the target untouched.
    assertFalse(camera.handleKey('x'))
    assertSame(target, vm.getCameraTarget)
  }
}
