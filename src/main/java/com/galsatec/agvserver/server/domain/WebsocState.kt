/*
 * Holds one websocket state record (id and update time) and offers a remote delete by websocket id
 * through MagicHelper's REST API.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

class WebsocState {

    var websocId: Long = 0
    var updateTime: String? = null

    override fun toString(): String {
        return "WebsocState(websocId=$websocId, updateTime=$updateTime)"
    }

    companion object {

        fun deleteByWebsocID(websocId: String): Boolean {
            val path = "/v1/local/rest/rcs/domain/WebsocState/deleteByWebsocID"
            val args = mapOf("websocId" to websocId)
            // A null response gives false, and a non-null response that is not a Map makes this
            // cast throw.
            val ret = MagicHelper.api.get(path, args) as Map<*, *>?
            return ret?.run { Helpers.isTrue(get("ok")) } ?: false
        }

    }


}
