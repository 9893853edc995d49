/*
 * Looks up the stack entry for a location at a given height through MagicHelper.api, at BASE plus
 * "/getByHeight", with both values sent as parameters.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

class MapShelfStack {
    var stackId: Long = 0
    var locationId: Long = 0
    var height: Double = 0.0
    var stackNo: Int = 0

    companion object {
        val BASE = "/v1/local/rest/rcs/domain/${MapShelfStack::class.java.simpleName}"
        fun getByHeight(locationId:Long, height:Double): MapShelfStack? {
            val path = "${BASE}/getByHeight"
            val paramMap = mapOf<String, Any?>(
                "locationId" to locationId,
                "height" to height
            )
            val result = MagicHelper.api.get(path, paramMap)
            if (result != null) {
                // The reply must be a Map; the stack is returned only when its "ok" entry passes
                // Helpers.isTrue, otherwise null.
                val map = result as Map<*, *>
                if (Helpers.isTrue(map["ok"]))
                    return map["stack"] as MapShelfStack
            }
            return null
        }
    }
}
