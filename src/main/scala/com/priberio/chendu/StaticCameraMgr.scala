/*
 * Turns single key presses into camera moves. handleKey maps each recognised character to a
 * private step that reads the current position, up direction and target, computes new vectors with
 * Vector3d operations and writes them back through the CameraMgr setters. Angular steps are one
 * degree, and forward or backward steps are a tenth of the offset from position to target.
 */
package com.priberio.chendu

class StaticCameraMgr(val viewMgr: ViewManagerDownward) extends CameraMgr {

  private def moveAlongUpDir(angle: Double): Unit = {
    val pos = currPos
    val cameraDir = (currTarget sub pos)

    val upDir = currUpDir

    // This axis is perpendicular to both the view direction and the up direction; turning
    // position, up and target by the same angle about it keeps the three consistent with one
    // another.
    val rotAxis = cameraDir.crossMult(upDir, true)
    val newPos = pos.rotate(angle, rotAxis)
    val newUp = upDir.rotate(angle, rotAxis)

    val newTarget = currTarget.rotate(angle, rotAxis)

    // Only the last setter passes update = true, so the flag reaches the view manager once, after
    // all three values are written.
    setPos(newPos)
    setUpDir(newUp)
    setTarget(newTarget, true)
  }

  private def moveAboutUpDir(angle: Double): Unit = {
    val pos = currPos
    val upDir = currUpDir

    // Only the position turns while target and up stay fixed, so the camera swings sideways and
    // still aims at the same point.
    val newPos = pos.rotate(angle, upDir)

    setPos(newPos, true)
  }

  private def moveAlongTarget(factor: Double): Unit = {
    val pos = currPos
    // Example: pos (0,0,0), target (0,0,10) and factor -0.1 give movement (0,0,-1) and newPos
    // (0,0,1); each forward step covers a tenth of the remaining distance, so the target is never
    // reached.
    val movement = (currTarget sub pos).scalarMultiply(factor)
    val newPos = pos.sub(movement)
    setPos(newPos, true)
  }

  private def rotate(angle: Double, update: Boolean = false) = {
    val pos = currPos
    val cameraDir = (currTarget sub pos).normalised

    val upDir = currUpDir
    // Rolls the up vector about the normalised viewing direction; position and target are
    // unchanged.
    val newUp = upDir.rotate(angle, cameraDir)
    println("New Up: " ++ newUp.toString)

    setUpDir(newUp, update)
  }

  private def moveUp() = moveAlongUpDir(-1f.toRadians)
  private def moveDown() = moveAlongUpDir(1f.toRadians)
  private def moveLeft() = moveAboutUpDir(-1f.toRadians)
  private def moveRight() = moveAboutUpDir(1f.toRadians)

  private def moveForward()  = moveAlongTarget(-0.1)
  private def moveBackward() = moveAlongTarget(0.1)

  private def rotateCCW() = rotate(1f.toRadians, true)
  private def rotateCW() = rotate(-1f.toRadians, true)

  private def lookUp(angleRadians: Double): Unit = {
    val pos = currPos
    val ct = currTarget
    val up = currUpDir

    // Rotates the offset from position to target and adds the position back, so only the viewing
    // direction changes.
    val newTarget = ((ct sub pos) rotateAwayFrom(angleRadians, up)).add(pos)

    println(up, ct, newTarget)

    setTarget(newTarget, true)
  }

  def handleKey (key: Char): Boolean = {
    key match {
      case 'i' => lookUp(-1f.toRadians)
      case 'k' => lookUp(1f.toRadians)
      case 'w' => moveUp()
      case 'a' => moveLeft()
      case 's' => moveDown()
      case 'd' => moveRight()
      case 'W' => moveForward()
      case 'S' => moveBackward()
      case 'q' => rotateCCW()
      case 'e' => rotateCW()
      // Unmapped keys return false without touching the camera; every matched key falls through to
      // true.
      case _ => return false
    }

    true
  }
}
