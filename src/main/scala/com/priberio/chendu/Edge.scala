/*
 * Immutable edge key: level, per-level number and start vertex index.
 */
package com.priberio.chendu

final case class Edge(lvl: Int, num: Int, vs: Int) {
}
