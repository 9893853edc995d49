/*
 * Returns true exactly when HikActionCompletion.findActionState finds no entry for the given tag
 * and type.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.google.gson.JsonObject

/** 判断 state 报文中是否已不含指定 action。 */
object HikInstantAwaitStale {

    fun isActionAbsentFromState(json: JsonObject, actionTag: String, actionType: String): Boolean =
        HikActionCompletion.findActionState(json, actionTag, actionType) == null
}
