/*
 * Looks up shelf records by location id or by picking point id through MagicHelper.api, at paths
 * built from BASE, which ends in the class's simple name, e.g.
 * "/v1/local/rest/rcs/domain/MapShelf/getByLocID". Both lookups expect a map reply whose "ok"
 * entry passes Helpers.isTrue before its "shelf" entry is returned.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

class MapShelf {
    var locationId: Long = 0
    var pointId: Long = 0
    var direction: Long = 0
    var ioserverid: Long = 0
    var depth: Int = 0
    var updateTime: String? = null
    var scanflag: Int = 0
    var downflag: Boolean = false
    var virtualflag: Boolean = false

    var locationName: String? = null
    var locationx: Double = 0.0
    var locationy: Double = 0.0

    companion object {
        val EMPTY = MapShelf()

        val BASE = "/v1/local/rest/rcs/domain/${MapShelf::class.java.simpleName}"

        fun getByLocID(locId: Long): MapShelf? {
            val path = "${BASE}/getByLocID"
            val result = MagicHelper.api.get(path, mapOf("locId" to locId))
            if (result != null) {
                val map = result as Map<*, *>
                if (Helpers.isTrue(map["ok"]))
                    // A null reply, an ok entry that fails the check, or a missing shelf entry all
                    // give null; a reply that is not a Map makes the cast throw.
                    return map["shelf"] as MapShelf?
            }
            return null
        }

        fun getByPickingPointID(pointId: Long): MapShelf? {
            val path = "${BASE}/getByPickingPointID"
            val result = MagicHelper.api.get(path, mapOf("pointId" to pointId))
            if (result != null) {
                val map = result as Map<*, *>
                if (Helpers.isTrue(map["ok"]))
                    return map["shelf"] as MapShelf?
            }
            return null
        }
    }

}
