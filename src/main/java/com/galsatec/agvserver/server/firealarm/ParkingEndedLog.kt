/*
 * Records a robot id and a task id, both defaulting to 0, with a timestamp taken from
 * Helpers.nanos().
 */
package com.galsatec.agvserver.server.firealarm

import com.galsatec.common.Helpers

data class ParkingEndedLog(val robotId: Long = 0, val taskId: Long = 0, val timenanos: Long = Helpers.nanos())
