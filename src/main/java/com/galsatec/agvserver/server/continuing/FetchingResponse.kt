/*
 * Gson-mapped reply carrying a success flag, message, numeric code and optional container list.
 */
package com.galsatec.agvserver.server.continuing

import com.google.gson.annotations.SerializedName

class FetchingResponse
{
    // Gson reads "success" or "Success"; result accepts "Result" likewise.
    @SerializedName(value = "success", alternate = ["Success"])
    var success = false
    var message: String? = null
    var code = 0
    @SerializedName(value = "result", alternate = ["Result"])
    var result: List<ContainerInfo>? = null
}
