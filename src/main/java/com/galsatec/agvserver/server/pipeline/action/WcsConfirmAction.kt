/*
 * Shared body of the two WCS confirm actions. It resolves the robot's target for the given kind
 * and finds the WCS config block through the cell alias. It then rate-limits per action class and
 * robot by the configured confirm interval and fires an asynchronous confirm whose result is only
 * logged. Every early exit returns silently except an incomplete config, which is logged as a
 * warning.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.pipeline.service.ActionRateLimitService
import com.galsatec.agvserver.server.pipeline.wcs.WcsConfigService
import com.galsatec.agvserver.server.pipeline.wcs.WcsGate
import com.galsatec.agvserver.server.pipeline.wcs.WcsGateway
import com.galsatec.agvserver.server.pipeline.wcs.WcsOp
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/** WCS 确认两种变体的共用实现。 */
internal fun runWcsConfirm(
    actionClass: Class<*>,
    robot: SmartAgv2403,
    kind: WcsKind,
    op: WcsOp,
) {
    // No target for this kind ends the action with no log entry.
    val target = WcsGate.target(robot, kind) ?: return

    val view = Common.getConfigView(robot)
    val alias = WcsGate.cellAlias(target, kind)
    val basePath = WcsConfigService.locatePath(view, alias) ?: return   // 未配置时直接返回
    val cfg = WcsConfigService.fromView(view, basePath)
    if (cfg == null) {
        runWcsConfirmLog(robot, actionClass, "WARNING return incomplete wcs config basePath=$basePath alias=$alias")
        return
    }
    val req = WcsGate.request(robot, kind, target)

    // A denied acquire skips the call without logging. The interval is confirmIntervalMillis, not
    // the poll interval that requests use.
    if (!ActionRateLimitService.tryAcquire(actionClass, robot.robotId, cfg.confirmIntervalMillis)) return

    val url = WcsConfigService.url(cfg, op)
    runWcsConfirmLog(robot, actionClass, "confirm start url=$url cell=${req.cell} box=${req.box} wmsTaskId=${req.wmsTaskId}")
    // The callback runs when the reply arrives, after this function has returned. The reply is
    // only logged, never stored on the robot.
    WcsGateway.client.confirmAsync(url, cfg.appcode, req) {
        runWcsConfirmLog(robot, actionClass, "confirm done ok=${it.ok} code=${it.code} msg=${it.message}")
    }
}

private fun runWcsConfirmLog(robot: SmartAgv2403, actionClass: Class<*>, msg: Any?) {
    InfluxLogger.log(InfluxTable.robot, robot.robotId, actionClass.simpleName, "execute", msg)
}
