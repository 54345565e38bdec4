/*
 * Hands out slot numbers from a bitmap of Int words in which a set bit marks a free slot; alloc
 * clears the lowest set bit from the lowestFree word on, and free sets it again and lowers that
 * search start.
 */
package com.priberio.chendu

final class Allocator(size: Int) {
  private val BitsPerElem = 5  // Int => 32 bits
  private val numElems = math.max(size >> BitsPerElem, 1)
  val freeMap = Array.fill[Int](numElems)(-1)
  private var lowestFree = 0

  def alloc: Int = {
    var i = lowestFree
    var indxBit = -1
    var searching = true
    
    while(i<numElems && searching) {
      indxBit = java.lang.Integer.lowestOneBit(freeMap(i))
      searching = indxBit == 0
      i += 1
    }
    // The loop advances i past the word where it found a bit, so step back; a failed search leaves
    // i at numElems.
    if (!searching) i -= 1
    if (i >= numElems) throw new Exception("Out of free space")

    toggle(i, indxBit)
    lowestFree = i
    
    val indx = java.lang.Integer.numberOfTrailingZeros(indxBit)
    (i << BitsPerElem) + indx
  }

  def free(n: Int) {
    val i = n >>> BitsPerElem
    val indx = n & ((1<<BitsPerElem) - 1)
    
    assert((freeMap(i) & (1 << indx)) == 0)
    toggle(i, (1<<indx))

    if (i < lowestFree) lowestFree = i
  }

  private def toggle(elem: Int, indxBit: Int) {
    freeMap(elem) = freeMap(elem) ^ indxBit
  }  
}
