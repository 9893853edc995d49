/*
 * Builds an error reply from the request header's respond copy, or from a fresh header if there is
 * none, and a given hint replaces the code's name as errMsg.
 */
package com.galsatec.agvserver.message.common

class GeneralErrorResponse : ResponseBase() {
    companion object {
        fun of(cmd: RequestBase, code: ErrorCode, hint: String? = null): GeneralErrorResponse {
            val ret = GeneralErrorResponse()
            var header = cmd.header?.respond() ?: CommonHeader()
            ret.header = header.withCode(code)
            if (hint != null) {
                header.errMsg = hint
            }
            return ret;
        }
    }
}
