/*
 * Pipeline action without parameters that tells the WCS putting is finished. It delegates all work
 * to runWcsConfirm with the PUTTING kind and the CONFIRM_PUTTING operation.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.pipeline.wcs.WcsOp
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object WcsConfirmPuttingAction : IAction {
    override fun name() = "WCS通知放货完成"
    override fun code() = "wcs-confirm-putting"
    override fun parameters(): List<ParamSpec> = emptyList()
    /**
     * this::class.java is passed as the rate-limit key and log name, so putting confirms are
     * throttled apart from taking confirms.
     */
    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) =
        runWcsConfirm(this::class.java, robot, WcsKind.PUTTING, WcsOp.CONFIRM_PUTTING)
}
