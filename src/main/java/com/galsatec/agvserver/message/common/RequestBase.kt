/*
 * Base message that carries only a Header object. toJSON serialises the runtime object through
 * MagicHelper.gson, while fromJSON asks JsonLib for RequestBase itself.
 */
package com.galsatec.agvserver.message.common

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.json.JsonLib
import com.google.gson.annotations.SerializedName

open class RequestBase() {
    @SerializedName("Header") var header: CommonHeader? = null

    fun toJSON(): String {
        return MagicHelper.gson.toJson(this)
    }

    companion object {
        fun fromJSON(json: String): RequestBase {
            return JsonLib.toObject(json, RequestBase::class.java) as RequestBase
        }
    }

    override fun toString(): String {
        return toJSON()
    }
}
