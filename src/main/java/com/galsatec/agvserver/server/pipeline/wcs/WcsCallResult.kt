/*
 * Outcome of one WCS call: ok marks a readable reply, and allowed marks the remote decision.
 */
package com.galsatec.agvserver.server.pipeline.wcs

data class WcsCallResult(
    val ok: Boolean,
    val allowed: Boolean,
    val code: Int,
    val message: String?,
    val at: Long,
)
