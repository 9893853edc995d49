/*
 * Holds an error reply from RGS as a numeric code plus message and details text.
 */
package com.galsatec.agvserver.server.rgs

//{"code":30003001,"message":"Token无效","details":"请先获取后再使用"}
class ResponseError {
    var code = 0
    var message: String? = null
    var details: String? = null

    override fun toString(): String {
        return "ErrorInfo(code=$code, message=$message, details=$details)"
    }

}
