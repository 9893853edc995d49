/*
 * Gson reply model whose alternate names let code and message parse from several key spellings.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule116

import com.google.gson.annotations.SerializedName

class TuskTrafficCtlResponse {
    @SerializedName(value = "code", alternate = ["Code", "CODE"])
    var code: Int = 0

    @SerializedName(value = "message", alternate = ["Message", "msg", "Msg"])
    var message: String? = null
}
