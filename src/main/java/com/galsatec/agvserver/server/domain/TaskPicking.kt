/*
 * Reads the picking details of a task from a service path built from the class's simple name, with
 * BASE ending in "/TaskPicking".
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

class TaskPicking {
    var taskId: Long = 0
    var srcLocId: Long = 0
    var srcHeight: Double = 0.0
    var dstLocId: Long = 0
    var dstHeight: Double = 0.0
    var boxCode: String? = null

    companion object {
        val BASE = "/v1/local/rest/rcs/domain/" + TaskPicking::class.java.simpleName

        /**
         * Returns the item entry of the reply when it is ok. It returns null when the api is null,
         * there is no reply or the reply is not ok.
         */
        fun getByTaskID(taskId: Long): TaskPicking? {
            val path = "${BASE}/getByTaskID"
            MagicHelper.api?.get(path, mapOf("taskId" to taskId))?.let {
                it as Map<*, *>
                if (Helpers.isTrue(it["ok"])) {
                    return it["item"] as TaskPicking
                }
            }
            return null
        }
    }
}
