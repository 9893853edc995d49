/*
 * Carries a robot, a candidate parking point and a mutable acceptable flag that listeners may
 * change.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 停放点任务接收前触发，接收设置为false则不会接收任务
 */
data class BeforeAcceptParkingPointEvent(
    val robot: SmartAgv2403,
    val point: PointModel,
    var acceptable: Boolean
){
    /**
     * Unlike the other events, this prints the whole robot and point objects.
     */
    override fun toString(): String {
        return "BeforeAcceptParkingPointEvent(robot=$robot, point=$point, acceptable=$acceptable)"
    }

}
