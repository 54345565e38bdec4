/*
 * Collects ints in an array-backed buffer that doubles when full, and turns them into an IntSet of
 * sorted distinct values whose size counts how many leading array slots are used.
 */
package com.priberio.chendu

case class IntSet(data:Array[Int], size:Int)

class IntList(initialSize:Int = 64) {
  private var data = new Array[Int](initialSize)
  private var tailIdx = 0

  private def checkAndStretch(n:Int) = {
    if (n >= data.length) {
      val newData = new Array[Int](data.length << 1)
      System.arraycopy(data, 0, newData, 0, data.length)
      data = newData
    }
  }

  def +=(e:Int) = {
    checkAndStretch(tailIdx)
    data(tailIdx) = e
    tailIdx += 1
  }

  def toSet:IntSet = {
    // Sorting in place puts duplicates next to each other and also reorders the list's own
    // contents.
    java.util.Arrays.sort(data, 0, tailIdx)
    val res = new Array[Int](tailIdx)
    if (tailIdx == 0) return IntSet(res, 0)
    res(0) = data(0)
    var resIdx = 1
    for (dataIdx <- 1 until tailIdx) {
      if (data(dataIdx) != res(resIdx - 1)) {
        res(resIdx) = data(dataIdx)
        resIdx += 1
      }
    }
    // res keeps tailIdx slots, so for 3,1,3 it holds 1,3 in its first two slots and size is 2.
    IntSet(res, resIdx)
  }

  def length:Int = tailIdx
  /**
   * Keeps the grown array for reuse.
   */
  def clear() = {tailIdx = 0}
}
