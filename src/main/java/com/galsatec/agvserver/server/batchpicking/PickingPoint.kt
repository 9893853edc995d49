/*
 * Pairs a task id with a point model; both fields are required.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.rcs.model.PointModel

data class PickingPoint(
    var taskid : Long,
    var point : PointModel
)
