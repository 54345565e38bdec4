/*
 * Provides small 3D vector helpers that work on float arrays. A vector is either its own
 * three-element array or a slot in a flat array at offset index*3. Helpers make a new array for
 * their result unless they write into a given destination slot. The angle helpers expect unit
 * vectors, and the rotation helper writes its result back into the same flat array.
 */
package com.priberio.chendu

object Vector3dArray {
  type VecArr = Array[Float]

  def setVec(dst: VecArr, dstIdx: Int, src: VecArr): Unit = {
    // Slot dstIdx starts at float dstIdx*3, so slot 4 covers dst(12) to dst(14).
    val offset = dstIdx*3
    dst(offset)   = src(0)
    dst(offset+1) = src(1)
    dst(offset+2) = src(2)
  }

  def mkVec: VecArr = new Array[Float](3)
  def mkVec(a: VecArr): VecArr = {
    val r = mkVec
    r(0) = a(0)
    r(1) = a(1)
    r(2) = a(2)
    r
  }
  def mkVec(x: Float, y: Float, z: Float): VecArr = {
    val r = mkVec
    r(0) = x
    r(1) = y
    r(2) = z
    r
  }

  def sub(a: VecArr, b: VecArr) = {
    val r = mkVec
    r(0) = a(0) - b(0)
    r(1) = a(1) - b(1)
    r(2) = a(2) - b(2)
    r
  }

  def crossMult(a: VecArr, b: VecArr, normalised: Boolean) = {
    val r = mkVec
    // Right-handed cross product: (1,0,0) x (0,1,0) gives (0,0,1).
    r(0) = a(1)*b(2) - a(2)*b(1)
    r(1) = a(2)*b(0) - a(0)*b(2)
    r(2) = a(0)*b(1) - a(1)*b(0)
    if(normalised)
      normalise(r)
    r
  }

  def crossMultOff(vertices: VecArr, aOff: Int, bOff: Int, normalised: Boolean) = {
    val r = mkVec
    r(0) = vertices(aOff+1)*vertices(bOff+2) - vertices(aOff+2)*vertices(bOff+1)
    r(1) = vertices(aOff+2)*vertices(bOff+0) - vertices(aOff+0)*vertices(bOff+2)
    r(2) = vertices(aOff+0)*vertices(bOff+1) - vertices(aOff+1)*vertices(bOff+0)
    if(normalised)
      normalise(r)
    r
  }

  def dotMult(a: VecArr, b: VecArr): Float = a(0)*b(0) + a(1)*b(1) + a(2)*b(2)

  def dotMultOff(a: VecArr, aOff: Int, b: VecArr, bOff: Int): Float = a(aOff+0)*b(bOff+0) + a(aOff+1)*b(bOff+1) + a(aOff+2)*b(bOff+2)

  def normalise(a: VecArr): Unit = {
    // A zero-length vector divides by zero here and yields NaN components.
    val len = length(a)
    a(0) /= len
    a(1) /= len
    a(2) /= len
  }

  def length(a: VecArr): Float = {
    val x = a(0)
    val y = a(1)
    val z = a(2)
    math.sqrt(x*x + y*y + z*z).toFloat
  }

  def normalised(a: VecArr) = {
    val r = mkVec(a)
    normalise(r)
    r
  }

  def angleBetweenMag(a: VecArr, b: VecArr): Double = {
    val antiAngle = dotMult(a,b)
    // Rounding can push the dot of unit vectors just past ±1, and clamping keeps acos from
    // returning NaN.
    val antiAngleClamped = if(antiAngle < -1) -1 else if (antiAngle > 1) 1 else antiAngle
    math.acos(antiAngleClamped)
  }

  def angleBetweenMag(a: VecArr, aIdx: Int, b: VecArr, bIdx: Int): Double = {
    val aOff = aIdx*3
    val bOff = bIdx*3
    val antiAngle = dotMultOff(a,aOff,b,bOff)
    val antiAngleClamped = if(antiAngle < -1) -1 else if (antiAngle > 1) 1 else antiAngle
    math.acos(antiAngleClamped)
  }

  /**
   * Returns the dot product itself, which for unit inputs is the cosine, without calling acos.
   */
  def angleBetweenMagNorm(a: VecArr, b: VecArr): Double = dotMult(a,b)

  def angleBetweenMagNorm(a: VecArr, aIdx: Int, b: VecArr, bIdx: Int): Double = {
    val aOff = aIdx*3
    val bOff = bIdx*3
    dotMultOff(a,aOff,b,bOff)
  }

  def simpleConvert(v: com.priberio.skeye.Vector3d): Vector3dArray.VecArr = {
    val r = mkVec

    r(0) = v.x.toFloat
    r(1) = v.y.toFloat
    r(2) = v.z.toFloat

    r
  }

  // rotates vertices[vecIdx] about vertices[fromVecIdx] x vertices[vecIdx]
  def rotateAwayFrom(vertices: VecArr, vecIdx: Int, angle: Double, fromVecIdx: Int, resIdx: Int): Unit = {
    val vecOff = vecIdx*3
    val fromVecOff = fromVecIdx*3
    val resOff = resIdx*3

    // Because the axis is perpendicular to the rotated vector, the Rodrigues term along the axis
    // drops out, leaving v·cos + (axis × v)·sin. A positive angle turns the vector away from
    // fromVec, and parallel inputs give a zero axis and NaN.
    val axis = crossMultOff(vertices, fromVecOff, vecOff, true)

    val cosA = math.cos(angle)
    val sinA = math.sin(angle)

    // Components are read before any write, so resIdx may equal vecIdx for an in-place rotation.
    val x = vertices(vecOff)
    val y = vertices(vecOff + 1)
    val z = vertices(vecOff + 2)
    val u = axis(0)
    val v = axis(1)
    val w = axis(2)

    vertices(resOff) = (x*cosA + (v*z - w*y)*sinA).toFloat
    vertices(resOff+1) = (y*cosA + (w*x - u*z)*sinA).toFloat
    vertices(resOff+2) = (z*cosA + (u*y - v*x)*sinA).toFloat
  }

  def mkString(v: VecArr, vIdx: Int): String = {
    val vOff = vIdx*3
    s"${v(vOff)}, ${v(vOff+1)}, ${v(vOff+2)}"
  }
}
