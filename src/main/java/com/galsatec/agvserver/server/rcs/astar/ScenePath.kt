/*
 * Adapts a PathModel to IPath by reading the endpoints' point ids, weight, direction flags and
 * angle directly from the model, which can be reassigned on pooled instances.
 */
package com.galsatec.agvserver.server.rcs.astar

import com.galsatec.agvserver.server.rcs.model.PathModel

class ScenePath : IPath {
  companion object {
    val pooling = Pooling { ScenePath() }
  }

  var model = PathModel.emptyPath

  override val from: Long
    get() = model.src.pointId
  override val to: Long
    get() = model.dst.pointId
  override val lengthWeight: Double
    get() = model.weight
  override val forwardFlag: Boolean
    get() = model.forwardFlag
  override val backwardFlag: Boolean
    get() = model.backwardFlag
  override val angle: Double
    get() = model.angle
}
