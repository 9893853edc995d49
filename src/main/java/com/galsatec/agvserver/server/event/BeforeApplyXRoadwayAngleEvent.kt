/*
 * Holds a robot and a segment at fixed x spanning y0 to y1, plus a cancel flag.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeApplyXRoadwayAngleEvent(
    val robot: SmartAgv2403,
    val x: Double, // 目标线x坐标
    val y0: Double, // 线段y1
    val y1: Double, // 线段y2
    var cancelled: Boolean = false
)
