/*
 * Gives camera controllers read and write access to the camera position, up direction and target
 * held by a ViewManagerDownward. Each setter forwards an update flag that defaults to false, and
 * implementations react to single keys.
 */
package com.priberio.chendu

import com.priberio.skeye.Vector3d

trait CameraMgr {
  val viewMgr: ViewManagerDownward

  def currPos = viewMgr.getCameraPos
  def setPos(pos: Vector3d, update: Boolean = false) = viewMgr.setCameraPos(pos, update)

  def currUpDir = viewMgr.getCameraUpDir
  def setUpDir(dir: Vector3d, update: Boolean = false) = viewMgr.setCameraUpDir(dir, update)

  def currTarget = viewMgr.getCameraTarget
  def setTarget(target: Vector3d, update: Boolean = false) = viewMgr.setCameraTarget(target, update)

  def handleKey(key: Char): Boolean
}
