/*
 * Pipeline action without parameters that asks the WCS whether putting may begin. It delegates to
 * runWcsRequest with the PUTTING kind, so the reply is stored on the robot under that kind.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.pipeline.wcs.WcsOp
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object WcsRequestPuttingAction : IAction {
    override fun name() = "WCS请求允许放货"
    override fun code() = "wcs-request-putting"
    override fun parameters(): List<ParamSpec> = emptyList()
    /**
     * Fixed value passed as codeLine of the live alert raised on refusal, next to the class simple
     * name passed as codeFile.
     */
    private const val LIVE_ALERT_CODE_LINE = 70
    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) =
        runWcsRequest(this::class.java, robot, WcsKind.PUTTING, WcsOp.REQUEST_PUTTING, this::class.java.simpleName, LIVE_ALERT_CODE_LINE)
}
