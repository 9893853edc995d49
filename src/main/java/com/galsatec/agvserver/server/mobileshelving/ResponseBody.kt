/*
 * Gson model of a reply: a success flag, a message, and a nested result with road and status text.
 */
package com.galsatec.agvserver.server.mobileshelving

import com.google.gson.annotations.SerializedName

class ResponseBody {
    @SerializedName("success", alternate = ["Success", "SUCCESS", "succ", "Succ", "SUCC"]) var success = false
    @SerializedName("message", alternate = ["Message", "MESSAGE", "msg", "Msg", "MSG"]) var message: String? = null
    /**
     * Stays null when the reply has no result object.
     */
    @SerializedName("result", alternate = ["Result", "RESULT"]) var result: ResponseResult? = null

    class ResponseResult {
        /**
         * Stays 0 when road is missing.
         */
        @SerializedName("road", alternate = ["Road", "ROAD"]) var road = 0
        /**
         * Raw text, which StatusCode.of maps without regard to case.
         */
        @SerializedName("status", alternate = ["Status", "STATUS"]) var status: String? = null
    }
}
