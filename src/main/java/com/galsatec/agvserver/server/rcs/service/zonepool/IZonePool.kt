/*
 * Assigns robots to zones: a robot binds one zone, optionally with a validator that keeps the
 * binding alive, and frees it later.
 */
package com.galsatec.agvserver.server.rcs.service.zonepool

interface IZonePool {

    fun parkable(): Boolean

    fun freezonelist(robotid: Long = 0L): List<Long>

    fun bind(robotid: Long,
             zoneid: Long,
             cause: String? = "?",
             validator: () -> Boolean = fnTRUE): Boolean

    fun isbinding(robotid: Long, zoneid: Long): Boolean

    fun free(robotid: Long, cause: String? = "?")

    fun getbindingzone(robotid: Long): Long








    companion object {
        val fnTRUE = { true }
        val fnFALSE = { false }
    }

}
