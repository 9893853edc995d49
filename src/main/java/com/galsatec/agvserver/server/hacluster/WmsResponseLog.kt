/*
 * A mutable record of one WMS response, filled in place from a WmsResponseEvent, with the event's
 * timestamp stored as a formatted string.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.server.ioswap.WmsAPI
import com.galsatec.agvserver.server.ioswap.event.WmsResponseEvent
import com.galsatec.common.time.DateExtention
import com.galsatec.common.time.ofEpochMillis

data class WmsResponseLog(
    var ok: Boolean = false,
    var msg: String? = null, var api: WmsAPI = WmsAPI.Unknown,
    var robotid: Long = 0,
    var boxcode: String? = null,
    var wmstaskid: Long = 0,
    var cellid: Long = 0,
    var cellalias: String? = null,
    var status: String? = null,
    var timestamp: String? = null
) {
    /**
     * Overwrites all ten fields from the event and returns this same instance, so one object can
     * be reused and calls chained.
     */
    fun set(e: WmsResponseEvent): WmsResponseLog {
        ok = e.ok
        msg = e.msg
        api = e.api
        robotid = e.robotid
        boxcode = e.boxcode
        wmstaskid = e.wmstaskid
        cellid = e.cellid
        cellalias = e.cellalias
        status = e.status
        // The timestamp is the only field converted: it goes through ofEpochMillis, then is
        // formatted with the gFormat2Millis pattern.
        timestamp = e.timestamp.ofEpochMillis().format(DateExtention.gFormat2Millis)
        return this
    }
}
