/*
 * Gson-mapped reply to a zone request: a success flag, an optional message and an optional result
 * with the zone id and a raw status string.
 */
package com.galsatec.agvserver.server.controlled_zone

import com.google.gson.annotations.SerializedName

class ZoneResponseBody {
    /**
     * Gson accepts any listed key spelling; a missing key leaves the field at its default.
     */
    @SerializedName(value = "success", alternate = ["Success", "SUCCESS", "succ", "Succ", "SUCC"])
    var success: Boolean = false

    @SerializedName(value = "message", alternate = ["Message", "MESSAGE", "msg", "Msg", "MSG"])
    var message: String? = null

    @SerializedName(value = "result", alternate = ["Result", "RESULT"])
    var result: ZoneResult? = null

    class ZoneResult {
        @SerializedName(value = "zoneId", alternate = ["zoneid", "ZoneId", "ZONEID", "zone", "Zone"])
        var zoneId: String = ""

        /**
         * Kept as raw text; ZoneStatus.of can turn such a string into a ZoneStatus.
         */
        @SerializedName(value = "status", alternate = ["Status", "STATUS", "state", "State"])
        var status: String? = null
    }
}
