/*
 * Response counterpart of RequestBase; its own fromJSON asks JsonLib for a ResponseBase.
 */
package com.galsatec.agvserver.message.common

import com.galsatec.common.json.JsonLib

open class ResponseBase : RequestBase() {
    companion object {
        fun fromJSON(json: String): ResponseBase {
            return JsonLib.toObject(json, ResponseBase::class.java) as ResponseBase
        }
    }
}
