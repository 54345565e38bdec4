// Stand-in for com.priberio.skeye.Vector3d, a class of another library that no registry serves.
// Written from this project's callers: only the members they use, with real arithmetic.
package com.priberio.skeye

final class Vector3d(var x: Double, var y: Double, var z: Double) {

  def length: Double = math.sqrt(x*x + y*y + z*z)

  /** Scales this vector to unit length in place. */
  def normalise: Unit = {
    val len = length
    x /= len; y /= len; z /= len
  }

  def normalised: Vector3d = {
    val r = new Vector3d(x, y, z)
    r.normalise
    r
  }

  def add(v: Vector3d): Vector3d = new Vector3d(x + v.x, y + v.y, z + v.z)
  def sub(v: Vector3d): Vector3d = new Vector3d(x - v.x, y - v.y, z - v.z)
  def scalarMultiply(f: Double): Vector3d = new Vector3d(x * f, y * f, z * f)

  def crossMult(v: Vector3d, normalised: Boolean): Vector3d = {
    val r = new Vector3d(y*v.z - z*v.y, z*v.x - x*v.z, x*v.y - y*v.x)
    if (normalised) r.normalise
    r
  }

  /** Right-handed rotation by angle (radians) about an axis through the origin (Rodrigues). */
  def rotate(angle: Double, axis: Vector3d): Vector3d = {
    val k = axis.normalised
    val cosA = math.cos(angle)
    val sinA = math.sin(angle)
    val kDotV = k.x*x + k.y*y + k.z*z
    val kCrossV = k.crossMult(this, false)
    new Vector3d(
      x*cosA + kCrossV.x*sinA + k.x*kDotV*(1 - cosA),
      y*cosA + kCrossV.y*sinA + k.y*kDotV*(1 - cosA),
      z*cosA + kCrossV.z*sinA + k.z*kDotV*(1 - cosA))
  }

  def rotateAboutXaxis(angle: Double): Vector3d = rotate(angle, new Vector3d(1, 0, 0))
  def rotateAboutYaxis(angle: Double): Vector3d = rotate(angle, new Vector3d(0, 1, 0))

  /** Rotates about the axis from × this, so that a positive angle moves the vector away from from. */
  def rotateAwayFrom(angle: Double, from: Vector3d): Vector3d = rotate(angle, from.crossMult(this, false))

  override def toString = s"($x, $y, $z)"
}
