/*
 * Bundles a robot's id, session and monitor state with mutable scheduling fields: a hit flag, a
 * starting point at the origin, and an empty path list.
 */
package com.galsatec.agvserver.server.rcs.schedule

import com.galsatec.agvserver.server.domain.RobotMonitor
import com.galsatec.agvserver.server.domain.RobotSession
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PointModel

data class CarCandidate(val robotId:Long, val session: RobotSession, var state: RobotMonitor){
    /**
     * Built from robotId on each read, so candidates for the same robot share one name.
     */
    val lockerName get() = "robot-${robotId}"
    var hit = false
    var startingPoint = PointModel(x=0.0,y=0.0)
    var pathList = PathListModel(emptyList())
}
