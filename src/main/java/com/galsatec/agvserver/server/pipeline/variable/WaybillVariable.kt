/*
 * Publishes whatever robot.task() returns as the Waybill root variable; the declared result is
 * nullable.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/** 暴露为 `Waybill`。 */
internal object WaybillVariable : IVariable {
    override fun name() = "运单"
    override fun code() = "Waybill"
    override fun eval(robot: SmartAgv2403): Any? = robot.task()
}
