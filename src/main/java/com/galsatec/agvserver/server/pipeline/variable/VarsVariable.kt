/*
 * Exposes a VariableView bound to the robot's id and current task id as the VARS variable.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/** 暴露为 `VARS`
*/
internal object VarsVariable : IVariable {
    override fun name() = "变量"
    override fun code() = "VARS"
    override fun eval(robot: SmartAgv2403): Any = VariableView(robot.robotId, robot.taskid())
}
