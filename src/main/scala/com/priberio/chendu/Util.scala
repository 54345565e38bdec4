/*
 * Numeric helpers: gcd and lcm, tolerance-based double comparison and ordering, and maxima of
 * float arrays.
 */
package com.priberio.chendu

object Util {
  def gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
  /**
   * Divides before multiplying, so lcm(4, 6) = (4 / 2) * 6 = 12 without forming 24.
   */
  def lcm(a: Int, b: Int) = (a / gcd(a, b)) * b

  val epsilon = 1e-11
  def almostEqual(a: Double, b: Double): Boolean = math.abs(a - b) < epsilon

  def max(a: Array[Float]): Float = {
    val N = a.length
    assert(N > 0, "Can't calculate max of an empty array")

    var res = a(0)

    var i = 1
    while (i < N) {
      val f = a(i)
      if (f > res) res = f
      i += 1
    }

    res
  }

  def max3(a: Array[Float]): Float = {
    val N = a.length
    assert(N == 3, "Can't find max of an array whose lenght is not 3")

    var res = a(0)

    if (a(1) > res) {
      res = a(1)
    }
    if (a(2) > res) {
      res = a(2)
    }

    res
  }

  /**
   * Differences under epsilon compare as 0, so sorting or max with this implicit treats near
   * values as equal.
   */
  implicit object DoubleOrder extends Ordering[Double] {
    def compare(x:Double, y:Double):Int = {
      val d = x - y
      if (math.abs(d) < epsilon) 0 else if (d < 0) -1 else 1
    }
  }
}
