package com.galsatec.agvserver.message.common

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.galsatec.common.json.JsonLib

/**
 * Field names are capitalised to match the JSON keys produced by Gson serialisation.
 */
open class CommonHeader() {
    var RequestID: String? = null
    var Path: String? = null
    var Timestamp: Long = 0
    var TTL: Int = 0
    var PeerID: String? = null
    var Session: String? = null
    var Sign: String? = null

    //以下仅用于response
    var Code: Int? = null
    var ErrMsg: String? = null
    var GatewayID: Int? = null
    var RequestSN: Long? = null

    fun toJSON(): String {
        return MagicHelper.gson.toJson(this)
    }

    companion object {
        fun fromJSON(json: String): CommonHeader {
            return JsonLib.toObject(json, CommonHeader::class.java) as CommonHeader
        }
    }

    override fun toString(): String {
        return toJSON()
    }

    /**
     * Deep copy through a JSON round trip; fields not carried by the JSON form are lost.
     */
    fun clone(): CommonHeader {
        return fromJSON(toJSON())
    }

    /**
     * Builds a response header from a copy, so the request header stays unchanged; identity and
     * signature fields are cleared and Timestamp is reset.
     */
    fun respond(): CommonHeader {
        val header = this.clone()
        header.PeerID = null
        header.Session = null
        header.Sign = null
        header.Timestamp = Helpers.timestamp()
        return header
    }

    /**
     * Mutates and returns this header; ErrMsg is set to the enum constant name, for example
     * "NotFound" for code 404.
     */
    fun withCode(code: ErrorCode): CommonHeader {
        this.Code = code.code
        this.ErrMsg = code.name
        return this

    }
}
