/*
 * Mutable holder for one optional RobotState, null until it is assigned.
 */
package com.galsatec.agvserver.server.model

import com.galsatec.agvserver.server.domain.RobotState

class RobotStateMsg {
    var state: RobotState? = null
}
