package com.galsatec.agvserver.server.pipeline.wcs

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.BoxModel
import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 取放箱 WCS 协作门：按机器人 + [WcsKind] 取本地待办 [BoxModel]，并把它转成
 * [WcsBoxRequest] 的线格式字段；对应 cell 即 [target] 的 `srcCell`/`dstCell.aliasname`。
 * 无状态 object，无 I/O。
 */
object WcsGate {
    /** 取本机器人该类待取/待放对象（[Common] 对称封装）。 */
    fun target(robot: SmartAgv2403, kind: WcsKind): BoxModel? = when (kind) {
        // TAKING and PUTTING map to separate Common lookups; null means the robot has nothing
        // pending of that kind.
        WcsKind.TAKING -> Common.getTakingTarget(robot)
        WcsKind.PUTTING -> Common.getPuttingTarget(robot)
    }

    /** 按 [kind] 取对应工位别名：取箱取 `srcCell.aliasname`、放箱取 `dstCell.aliasname`，无则 null。 */
    fun cellAlias(target: BoxModel, kind: WcsKind): String? = when (kind) {
        // The alias may be null; request() passes it through as cellBarcode without a check.
        WcsKind.TAKING -> target.srcCell.aliasname
        WcsKind.PUTTING -> target.dstCell.aliasname
    }

    /** 把一个待办装成上行请求 [WcsBoxRequest]。 */
    fun request(robot: SmartAgv2403, kind: WcsKind, target: BoxModel): WcsBoxRequest =
        WcsBoxRequest(
            cell = cellAlias(target, kind),
            box = target.box.boxcode,
            wmsTaskId = target.box.rgstaskid,
            emptyFlag = target.box.emptyflag,
            robotId = robot.robotId,
        )
}
