/*
 * Adapts a PointModel to the A* INode interface, reading id and coordinates from the model while
 * holding the search weights and a pooled PathContext; instances come from a shared pool.
 */
package com.galsatec.agvserver.server.rcs.astar

import com.galsatec.agvserver.server.rcs.model.PointModel

class SceneNode : INode {
  companion object {
    val pooling = Pooling { SceneNode() }
  }

  var model = PointModel.gEmptyPoint

  override val id: Long
    get() = model.pointId

  override val x: Double
    get() = model.x
  override val y: Double
    get() = model.y
  override var sortedLeavingPathList: List<IPath> = listOf()
  override var estimatedWeight: Double = 0.0
  override var measuredWeight: Double = Int.MAX_VALUE.toDouble()
  override var context = PathContext.EmptyContext
    set(value) {
      if (field !== value) {
        // Replacing a non-empty context clears its nodes and returns it to PathContext.pooling;
        // assigning the same instance does nothing.
        if (field.isNotEmpty()) {
          field.nodes.clear()
          PathContext.pooling.release(field)
        }
        field = value
      }
    }

  override fun totalweight(): Double = super.totalweight()
  override fun compareTo(other: INode): Int = super.compareTo(other)
}
