/*
 * Holds a close-shelf reply parsed by Gson, where each key also accepts capitalized or short forms
 * such as Succ or MSG.
 */
package com.galsatec.agvserver.server.mobileshelving

import com.google.gson.annotations.SerializedName

data class CloseShelfResult(
    @SerializedName("success", alternate = ["Success", "SUCCESS", "succ", "Succ", "SUCC"]) var success: Boolean = false,
    @SerializedName("message", alternate = ["Message", "MESSAGE", "msg", "Msg", "MSG"]) var message: String? = null,
    @SerializedName("result", alternate = ["Result", "RESULT"]) var result: String? = null
)
