package com.galsatec.agvserver.server.staticrules.rules.rule116

import com.galsatec.common.Helpers

/**
 * releaseTime stays 0 until releaseFlag is set; requestTime defaults to the creation time.
 */
data class RequestLog(
    val robotId: Long = 0,
    val sceneId: Long =0,
    val areaName: String = "",
    val requestTime: Long = Helpers.now(),
    val releaseFlag: Boolean = false,
    val releaseTime: Long = 0,
    // where the robot stood when the area was granted
    val x: Double = 0.0,
    val y: Double = 0.0
)
