/*
 * Message header shared by requests and responses, serialised with Gson under capitalised keys;
 * TTL has no annotation, so its key is its own name. respond derives a reply header from a request
 * header, and withCode then fills in the result fields.
 */
package com.galsatec.agvserver.message.common

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.galsatec.common.json.JsonLib
import com.google.gson.annotations.SerializedName

/**
 * The JSON keys stay capitalised (@SerializedName) to match the Gson serialisation.
 */
open class CommonHeader() {
    @SerializedName("RequestID") var requestID: String? = null
    @SerializedName("Path") var path: String? = null
    @SerializedName("Timestamp") var timestamp: Long = 0
    var TTL: Int = 0
    @SerializedName("PeerID") var peerID: String? = null
    @SerializedName("Session") var session: String? = null
    @SerializedName("Sign") var sign: String? = null

    //以下仅用于response
    @SerializedName("Code") var code: Int? = null
    @SerializedName("ErrMsg") var errMsg: String? = null
    @SerializedName("GatewayID") var gatewayID: Int? = null
    @SerializedName("RequestSN") var requestSN: Long? = null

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
     * The copy is made by a JSON round trip, so it is always a plain CommonHeader.
     */
    fun clone(): CommonHeader {
        return fromJSON(toJSON())
    }

    /**
     * Keeps fields such as requestID and path, drops peer, session and signature, and restamps the
     * time, leaving the original unchanged.
     */
    fun respond(): CommonHeader {
        val header = this.clone()
        header.peerID = null
        header.session = null
        header.sign = null
        header.timestamp = Helpers.timestamp()
        return header
    }

    /**
     * Mutates this header and returns it for chaining; NotFound gives code 404 and errMsg
     * "NotFound".
     */
    fun withCode(code: ErrorCode): CommonHeader {
        this.code = code.code
        this.errMsg = code.name
        return this

    }
}
