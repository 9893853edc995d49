/*
 * Marks a fire alarm raised in a scene; timenanos defaults to Helpers.nanos() when the instance is
 * built.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.common.Helpers

data class AfterFireAlarmRaisedEvent(
    val sceneId:Long,
    val sender:String? = "RCS",
    val timenanos:Long = Helpers.nanos()
){
}
