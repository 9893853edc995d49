/*
 * Holds a robot and a segment at fixed y spanning x0 to x1, plus a cancel flag.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeApplyYRoadwayAngleEvent(
    val robot: SmartAgv2403,
    val y: Double, // 目标线y坐标
    val x0: Double, // 线段x1
    val x1: Double, // 线段x2
    var cancelled: Boolean = false
)
