/*
 * Describes an app record by id and secret, and fetches one from a local REST endpoint through
 * MagicHelper, on a base path ending in the class's simple name.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

class AppInfo {
    var appid: String? = null
    var secret: String? = null
    var remark: String? = null
    var createTime: String? = null
    var updateTime: String? = null

    companion object {
        val EMPTY = AppInfo()
        val BASE = "/v1/local/rest/rcs/domain/${AppInfo::class.java.simpleName}"

        /**
         * Returns null when the call yields nothing or the ok flag is not true; otherwise the app
         * entry must already be an AppInfo or null, or the cast throws.
         */
        fun get(appid: String): AppInfo? {
            val path = "${BASE}/get"
            val params = mapOf("appid" to appid)
            val o = MagicHelper.api.get(path,params)
            if (o != null) {
                val it = o as Map<String,Any?>
                if (Helpers.isTrue(it["ok"])) {
                    return it["app"] as AppInfo?
                }
            }
            return null
        }

    }

}
