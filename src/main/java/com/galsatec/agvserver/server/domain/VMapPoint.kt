/*
 * Holds one map point of a scene, fetched from fixed VMapPoint service paths through
 * MagicHelper.api. Each lookup casts the reply to a map and returns its pointList or point entry
 * when the ok entry passes Helpers.isTrue. Otherwise it returns an empty list or null, including
 * when the api is null. getByPointID reuses listRange for a single id.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension.format

class VMapPoint {
    var pointFlag: String? = null
    var pointId: Long = 0
    var pointName: String? = null
    var sceneId: Long = 0
    var posX: Double = 0.0
    var posY: Double = 0.0

    /**
     * Builds a short label made of the point id and its two coordinates, each passed through
     * format(3).
     */
    fun string(): String {
        return "$pointId(${posX.format(3)},${posY.format(3)})"
    }

    companion object {
        fun listBySceneID(sceneId: Long): List<VMapPoint> {
            (MagicHelper.api?.get(
                "/v1/local/rest/rcs/domain/VMapPoint/listBySceneID",
                mapOf("sceneId" to sceneId)
            ))?.let {
                it as Map<*, *>
                if (Helpers.isTrue(it["ok"])) {
                    return it["pointList"] as List<VMapPoint>
                }
            }
            return listOf()
        }

        /**
         * Duplicate ids are removed before sending, keeping the first occurrence of each. The
         * result's length and order come from the service, so they need not match idList: passing
         * [5, 5, 9] sends [5, 9].
         */
        fun listRange(idList: List<Long>): List<VMapPoint> {
            (MagicHelper.api?.get(
                "/v1/local/rest/rcs/domain/VMapPoint/listRange",
                mapOf("idList" to ArrayList<Long>().apply { addAll(idList.distinct()) })
            ))?.let {
                it as Map<*, *>
                if (Helpers.isTrue(it["ok"])) {
                    return it["pointList"] as List<VMapPoint>
                }
            }
            return listOf()
        }

        /**
         * The point entry is cast as nullable, so a reply that is ok can still give null.
         */
        fun topLeft(sceneId: Long): VMapPoint? {
            (MagicHelper.api?.get(
                "/v1/local/rest/rcs/domain/VMapPoint/topLeft",
                mapOf("sceneId" to sceneId)
            ))?.let {
                it as Map<*, *>
                if (Helpers.isTrue(it["ok"])) {
                    return it["point"] as VMapPoint?
                }
            }
            return null
        }

        /**
         * Returns null when the service returns no point for the id.
         */
        fun getByPointID(pointId: Long): VMapPoint? {
            return listRange(listOf(pointId)).firstOrNull()
        }
    }

}
