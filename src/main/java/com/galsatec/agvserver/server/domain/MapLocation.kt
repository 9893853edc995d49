/*
 * Looks up map location records through local REST endpoints under BASE: all locations of a scene,
 * locations for a list of ids, or the location nearest a point. Each lookup goes through
 * MagicHelper.api and checks the response's "ok" entry with Helpers.isTrue. List lookups return an
 * empty list when the response is null or not ok, and single lookups return null. The fields hold
 * one location's attributes.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

/**
 * 地图地标信息
 */
class MapLocation {
    companion object {
        /**
         * EMPTY is one shared instance with mutable fields, so a change made through it is seen by
         * every caller that uses it.
         */
        val EMPTY = MapLocation()

        val BASE = "/v1/local/rest/rcs/domain/MapLocation"

        fun listBySceneID(sceneId: Long): List<MapLocation> {
            val path = "$BASE/listBySceneID"
            val params = mapOf("sceneId" to sceneId)
            val it = MagicHelper.api.get(path, params) as Map<String, Any?>?
                ?: return emptyList()

            if (Helpers.isTrue(it["ok"]).not()) return emptyList()

            return it["locationList"] as List<MapLocation>
        }

        fun listRange(idList:List<Long>): List<MapLocation> {
            val path = "$BASE/listRange"
            // Ids are deduplicated in first-seen order before the request; for example, [3, 3, 5]
            // is sent as [3, 5].
            val list = arrayListOf<Long>()
            list.addAll(idList.distinct())

            val params = mapOf("idList" to list)
            val it = MagicHelper.api.get(path, params) as Map<String, Any?>?
                ?: return emptyList()

            if (Helpers.isTrue(it["ok"]).not()) return emptyList()

            return it["locationList"] as List<MapLocation>
        }

        /**
         * Reuses listRange with one id and takes the first record, so it returns null when no
         * match comes back or the call fails.
         */
        fun getByLocationID(locId:Long): MapLocation? = listRange(listOf(locId)).firstOrNull()

        /**
         * Sends the scene, the point and delta as parameters; a null or not-ok response gives null
         * instead of a location.
         */
        fun nearest(sceneId:Long, x:Double, y:Double, delta:Double): MapLocation? {
            val path = "$BASE/nearest"
            val params = mapOf("sceneId" to sceneId, "x" to x, "y" to y, "delta" to delta)
            val it = MagicHelper.api.get(path, params) as Map<String, Any?>?
                ?: return null

            if (Helpers.isTrue(it["ok"]).not()) return null

            return it["location"] as MapLocation
        }
    }

    /**
     * Defaults: radarflag and enableFlag start true, radarmode starts at 1, and the other flags
     * and numbers start at false or zero.
     */
    var locationId: Long = 0
    var modelId: Long = 0
    var sceneId: Long = 0
    var locationName: String? = null
    var posX: Double = 0.0
    var posY: Double = 0.0
    var radarflag: Boolean = true
    var modelName: String? = null
    var modelCode: String? = null
    var iconUrl: String? = null
    var orderNo: Long = 0
    var enableFlag: Boolean = true
    var radarmode: Int = 1
    var rotateflag: Boolean = false
    var heading: String? = null
    var safeflag: Boolean = false
    var checkpointFlag: Boolean = false
    var checkpointAngles: String? = null
    var navigationFlag: Int = 0
    var allowedVehicleTypes: String? = null
    var aliasName: String? = null
    var underRackAdjustMode: Int = 0
}
