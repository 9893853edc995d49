/*
 * Predefined condition that holds when Common.getNotifyableBoxList, called with NotifyKind.PUTTED,
 * returns at least one box for the robot.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.NotifyKind
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object HasNotifyablePuttedBoxCondition : IPredefinedCondition {
    override fun code() = "has-notifyable-putted-box"
    override fun name() = "运单:有可通知的已放货料箱"
    override fun eval(robot: SmartAgv2403): Boolean {
        return Common.getNotifyableBoxList(robot, NotifyKind.PUTTED).isNotEmpty()
    }
}
