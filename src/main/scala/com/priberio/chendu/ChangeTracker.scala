/*
 * Records, between resets, how many index updates happened and the lowest and highest index
 * touched, giving an inclusive span of modified entries.
 */
package com.priberio.chendu

class ChangeTracker(max: Int) {
  private var changeCount = 0

  private var changeMin = max
  private var changeMax = 0

  def trackChangeRange(idx: Int) {
    if(changeMin > idx) changeMin = idx
    if(changeMax < idx) changeMax = idx

    changeCount += 1
  }

  def resetRange = {
    changeMin = max 
    changeMax = 0
    changeCount = 0
  }

  override def toString() = s"$changeCount :     $changeMin  <>   $changeMax"

  def notEmpty: Boolean = {
    return changeMin <= changeMax
  }

  def modifiedCount: Int = {
    // Indices 3 and 7 give 7+1-3 = 5.
    if(changeMin <= changeMax) {
      return changeMax+1-changeMin
    } else {
      return 0
    }
  }
}
