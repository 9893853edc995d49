/*
 * Lists the taking points recorded for a task, each with its scene, point id and coordinates, from
 * a service path ending in "/VTaskTakingPoint".
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

class VTaskTakingPoint {
    var sceneId: Long = 0;
    var taskId: Long = 0;
    var pointId: Long = 0;
    var posX: Double = 0.0;
    var posY: Double = 0.0;

    companion object {
        private val BASE = "/v1/local/rest/rcs/domain/" + VTaskTakingPoint::class.java.simpleName

        /**
         * Returns the pointList entry when the reply is ok. It returns an empty list when the api
         * is null, there is no reply or the reply is not ok.
         */
        fun listByTaskId(taskId: Long): List<VTaskTakingPoint> {
            val path = "${BASE}/listByTaskId"
            MagicHelper.api?.get(path, mapOf("taskId" to taskId))?.let {
                it as Map<*, *>
                if (Helpers.isTrue(it["ok"])) {
                    return it["pointList"] as List<VTaskTakingPoint>
                }
            }
            return listOf()
        }
    }
}
