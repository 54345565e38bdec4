/*
 * Drives the view manager over the real data with the camera moved in and back out. An unchanged
 * view updates nothing, moving in adds triangles, and after moving out the refined subtrees stay
 * for one update and are merged back within four more.
 */
package com.priberio.chendu

import com.priberio.skeye.Vector3d
import org.junit.Assert._
import org.junit.Test

class ViewManagerDownwardTest {
  @Test def refinesWithTheViewAndMergesStaleSubtrees(): Unit = {
    val (td, vm) = Moon()
    vm.updateView()
    val far = td.triangleCount
    assertTrue(far > 0)

    val gen = td.genCount
    vm.updateView()
    assertEquals("an unchanged view updates nothing", gen, td.genCount)
    assertEquals(far, td.triangleCount)

    vm.setCameraPos(new Vector3d(0, 0, 40), true)
    vm.updateView()
    val near = td.triangleCount
    assertTrue(s"$near > $far", near > far)

    vm.setCameraPos(new Vector3d(0, 0, 80), true)
    vm.updateView()
    assertEquals("stamped subtrees are kept", near, td.triangleCount)
    for (_ <- 1 to 4) { vm.setCameraPos(new Vector3d(0, 0, 80), true); vm.updateView() }
    assertEquals(far, td.triangleCount)
  }
}
