/*
 * Declares lookup of one zone group by id and loading of all of them, with a static accessor that
 * fetches the implementing bean from a shared Spring context.
 */
package com.galsatec.agvserver.server.zonegroup

import com.galsatec.agvserver.server.magic.MagicHelper

interface IZoneGroupDataService {
    operator fun get(zoneid: Long): ZoneGroup?
    fun loadall(): List<ZoneGroup>

    companion object {
        fun instance(): IZoneGroupDataService {
            return MagicHelper.springcontext.getBean(IZoneGroupDataService::class.java)
                .let { requireNotNull(it) }
        }
    }
}
