/*
 * Carries the result of a WMS API call with robot, box, task and cell details; unset fields
 * default to false, null or zero.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.ioswap.WmsAPI
import com.galsatec.common.Helpers

data class WmsResponseEvent(
    val ok: Boolean = false,
    val msg: String? = null,
    val api: WmsAPI = WmsAPI.Unknown,
    val robotid: Long = 0,
    val boxcode: String? = null,
    val wmstaskid: Long = 0,
    val cellid: Long = 0,
    val cellalias: String? = null,
    val status: String? = null,
    val timestamp: Long = Helpers.now()
)
