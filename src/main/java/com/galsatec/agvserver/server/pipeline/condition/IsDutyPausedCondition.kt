/*
 * Predefined condition true when the robot's dutyflag equals RobotDutyFlag.RESPECTED, with no
 * state freshness check.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsDutyPausedCondition: IPredefinedCondition {
    override fun name(): String = "流程:调度已暂停"

    override fun code(): String = "is-duty-paused"

    override fun eval(robot: SmartAgv2403): Boolean {
        // Any other dutyflag value gives false.
        return robot.dutyflag == RobotDutyFlag.RESPECTED
    }
}
