package com.galsatec.agvserver.server.pipeline.model

/**
 * WCS check result
 */
data class WcsCheckReply(
    val allowed: Boolean,
    val ok: Boolean,
    val code: Int,
    val message: String?,
    val at: Long,
    val cell: String?,
    val box: String?,
    val wmsTaskId: Long
)
