/*
 * Predefined condition that is true when the robot has any box awaiting a TAKEN notification.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.NotifyKind
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object HasNotifyableTakenBoxCondition: IPredefinedCondition {
    override fun name(): String = "运单:有可通知的已取货料箱"

    override fun code(): String = "has-notifyable-taken-box"

    /**
     * True when Common.getNotifyableBoxList returns a non-empty list; an empty list gives false.
     */
    override fun eval(robot: SmartAgv2403): Boolean =
        Common
            .getNotifyableBoxList(robot,NotifyKind.TAKEN)
            .isNotEmpty()
}
