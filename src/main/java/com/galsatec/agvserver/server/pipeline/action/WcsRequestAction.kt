/*
 * Shared body of the two WCS request actions. It resolves the target and config the same way the
 * confirm path does, rate-limits by the poll interval, and sends an asynchronous permission
 * request. When the reply arrives, it is stored on the robot under the config base path and kind,
 * together with the cell, box and WMS task id that were sent. A refusal also raises a live alert
 * naming the robot, kind, WCS code and message, with codeFile and codeLine passed through
 * unchanged.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.WcsCheckReply
import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.pipeline.service.ActionRateLimitService
import com.galsatec.agvserver.server.pipeline.wcs.WcsConfigService
import com.galsatec.agvserver.server.pipeline.wcs.WcsGate
import com.galsatec.agvserver.server.pipeline.wcs.WcsGateway
import com.galsatec.agvserver.server.pipeline.wcs.WcsOp
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/** WCS 请求变体共用实现。应答按 basePath 与取/放货类型记到 robot 上。 */
internal fun runWcsRequest(
    actionClass: Class<*>,
    robot: SmartAgv2403,
    kind: WcsKind,
    op: WcsOp,
    codeFile: String,
    codeLine: Int,
) {
    val target = WcsGate.target(robot, kind) ?: return

    val view = Common.getConfigView(robot)
    val alias = WcsGate.cellAlias(target, kind)
    // A missing alias mapping returns silently. Only a config that is located but incomplete gets
    // a logged warning.
    val basePath = WcsConfigService.locatePath(view, alias) ?: return   // 未配置时直接返回
    val cfg = WcsConfigService.fromView(view, basePath)
    if (cfg == null) {
        runWcsRequestLog(robot, actionClass, "WARNING return incomplete wcs config basePath=$basePath alias=$alias")
        return
    }
    val req = WcsGate.request(robot, kind, target)

    // Throttled by pollIntervalMillis rather than the confirm interval. A denied acquire returns
    // before any request is built into a URL or sent.
    if (!ActionRateLimitService.tryAcquire(actionClass, robot.robotId, cfg.pollIntervalMillis)) return

    val url = WcsConfigService.url(cfg, op)
    runWcsRequestLog(robot, actionClass, "request start url=$url cell=${req.cell} box=${req.box} wmsTaskId=${req.wmsTaskId}")
    WcsGateway.client.requestAsync(url, cfg.appcode, req) {
        // Stored for every reply, whether allowed or not. The cell, box and wmsTaskId come from
        // req, so the record shows what was asked for.
        Common.setWcsCheck(
            robot = robot,
            basePath = basePath,
            kind = kind,
            reply = WcsCheckReply(
                allowed = it.allowed,
                ok = it.ok,
                code = it.code,
                message = it.message,
                at = it.at,
                cell = req.cell,
                box = req.box,
                wmsTaskId = req.wmsTaskId,
            )
        )
        if (!it.allowed) {
            // Any kind other than TAKING is labeled as putting in the alert text.
            val kindName = if (kind == WcsKind.TAKING) "取货" else "放货"
            EventBusService.raise(LiveAlertMsg(
                codeFile = codeFile,
                codeLine = codeLine,
                message = "${robot.robotId}号车 WCS 未放行$kindName: cell=${req.cell} box=${req.box} code=${it.code} msg=${it.message}",
                robotId = robot.robotId,
                sceneId = robot.info.sceneId,
            ))
        }
    }
}

private fun runWcsRequestLog(robot: SmartAgv2403, actionClass: Class<*>, msg: Any?) {
    InfluxLogger.log(InfluxTable.robot, robot.robotId, actionClass.simpleName, "execute", msg)
}
