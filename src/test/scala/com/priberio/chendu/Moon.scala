package com.priberio.chendu

/** The mesh, batch and view manager joined as SimpleScene joins them, over the shipped data file. */
object Moon {
  def apply(): (BatchedTriangleData, ViewManagerDownward) = {
    val (actNumVertices, sphLib, _) = Reader.readVertices(DataFile("v21_new.bin", 1.7, 5.0e-6), 21)
    val triangleData = new BatchedTriangleData((actNumVertices/32+1)*32*2)
    (triangleData, new ViewManagerDownward(sphLib, triangleData))
  }
}
