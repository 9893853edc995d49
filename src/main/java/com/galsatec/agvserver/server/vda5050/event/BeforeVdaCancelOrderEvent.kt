/*
 * Immutable record of a robot and task number; reason defaults to "cancelOrder" and actionId to
 * null when omitted.
 */
package com.galsatec.agvserver.server.vda5050.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeVdaCancelOrderEvent(
    val robot: SmartAgv2403,
    val taskNo: Long,
    val reason: String = "cancelOrder",
    val actionId: String? = null
)
