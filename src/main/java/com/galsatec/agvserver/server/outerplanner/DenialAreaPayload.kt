/*
 * Pairs a zone id string with the boxes that make up that zone.
 */
package com.galsatec.agvserver.server.outerplanner

data class DenialAreaPayload(
    val zoneid: String,
    // deny区域的矩形列表
    val rects: List<PointXYBox>,
)
