/*
 * Holds a robot state before and after a change; both values are required and read-only.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.RobotState

data class AfterInnerStackChangedEvent(
    val oldstate:RobotState,
    val newstate:RobotState
)
