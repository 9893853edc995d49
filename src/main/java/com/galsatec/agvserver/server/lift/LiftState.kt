/*
 * Holds a lift's last reported floor and door statuses, with the time of that report.
 */
package com.galsatec.agvserver.server.lift

import com.galsatec.agvserver.server.pubsub.model.lift.DoorStatus
import com.galsatec.agvserver.server.pubsub.model.lift.DoorStatusItem
import com.galsatec.common.Helpers
import java.time.Duration

data class LiftState(

    var liftNo: Int = 0,
    var floorNo: Int = 0,
    var doors: List<DoorStatusItem> = emptyList(),
    var lastUpdateNanos: Long = 0L
){

    fun expired(duration: Duration= Duration.ofSeconds(5)):Boolean{
        // With the default of 5 s, a report 6 s old is expired; a report exactly 5 s old is not.
        return (Helpers.nanos()-lastUpdateNanos) > (duration.toNanos())
    }

    fun isDoorOpened(): Boolean {
        return doors.any { it.status == DoorStatus.OPENED }
    }
}
