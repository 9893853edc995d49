/*
 * Carries a robot and its current point to the angle-adjust handler, which may set cancelled.
 */
package com.galsatec.agvserver.server.angleadjust

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class QueryAngleAdjustEvent(
    // 机器人
    val robot: SmartAgv2403,
    // 机器人当前所处点
    val point: PointModel,
    // 可取消标志
    var cancelled: Boolean = false,
)
