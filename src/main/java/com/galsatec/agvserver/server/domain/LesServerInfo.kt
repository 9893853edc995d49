package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

class LesServerInfo {
    var serverId: Long = 0
    var httpHost: String = "127.0.0.1"
    var httpPort: Int = 80
    var enabledFlag: Boolean = true
    var remark: String? = null

    companion object {

        val EMPTY = LesServerInfo()
        val BASE = "/v1/local/rest/rcs/domain/${LesServerInfo::class.java.simpleName}"


        /**
         * Sends an empty parameter map; a null reply or false ok flag yields an empty list,
         * otherwise the serverList entry is cast unchecked, so its elements are not checked as
         * LesServerInfo until used.
         */
        fun listEnabledOnes(): List<LesServerInfo> {
            val path = "$BASE/listEnabledOnes"
            val o = MagicHelper.api.get(path, mapOf<String, Any>())
            if (o != null) {
                val it = o as Map<String, Any?>
                if (Helpers.isTrue(it["ok"])) {
                    return it["serverList"] as List<LesServerInfo>
                }
            }
            return listOf()
        }

    }

}
