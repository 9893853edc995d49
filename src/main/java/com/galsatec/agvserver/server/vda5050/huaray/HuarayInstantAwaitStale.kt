/*
 * True when HuarayActionCompletion.findActionState finds no state for this action tag and type in
 * the status JSON.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.google.gson.JsonObject

/**
 * 判定状态 JSON 中是否未出现指定即时动作的状态。
 */
object HuarayInstantAwaitStale {

    fun isActionAbsentFromState(json: JsonObject, actionTag: String, actionType: String): Boolean {
        return HuarayActionCompletion.findActionState(json, actionTag, actionType) == null
    }
}
