/*
 * Reports a scene's fire alarm on or off state, with the sender defaulting to "RCS".
 */
package com.galsatec.agvserver.server.event

import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime

data class AfterFireAlarmNotifiedEvent(
    val sceneId:Long,
    val alarmed:Boolean,
    val sender:String? = "RCS"
){
    /**
     * Set from the local clock each time an instance is built, copy included; as a body property
     * it is left out of equals, hashCode and toString.
     */
    val notifiedTime : String? = LocalDateTime.now().format(DateExtention.gFormat2Millis)
}
