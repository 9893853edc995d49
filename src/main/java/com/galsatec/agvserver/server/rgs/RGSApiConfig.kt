/*
 * Holds RGS endpoint paths, feature switches, cell-name filter lists and request timing, built by
 * Gson from JSON through fromjson. Because the class has a no-argument constructor, any key
 * missing from the JSON keeps the default written here. Callers resolve a path by RGSApi constant
 * with the get operator, take the URL scheme from httpproto, and classify a cell by
 * case-insensitive substring match against one of the three lists.
 */
package com.galsatec.agvserver.server.rgs

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.strings.isJson
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

class RGSApiConfig {
    /**
     * Gson writes the value key and also reads the alternates; if several of them appear in one
     * JSON object, the last one read wins.
     */
    @SerializedName(value = "BindContainer2Location", alternate = ["bindContainer2Location"])
    var bindContainer2Location: String? = "/api/services/public/Callback/BindContainer2Location"

    @SerializedName(value = "RemoveContainer2Location", alternate = ["removeContainer2Location"])
    var removeContainer2Location: String? = "/api/services/public/Callback/RemoveContainer2Location"

    @SerializedName(value = "UpdateTaskStatus", alternate = ["updateTaskStatus"])
    var updateTaskStatus: String? = "/api/services/public/Callback/UpdateTaskStatus"

    @SerializedName(value = "UpdateTaskStatusEnabled", alternate = ["updateTaskStatusEnabled"])
    var updateTaskStatusEnabled: Boolean = true

    @SerializedName(value = "IsTenantAvailable", alternate = ["isTenantAvailable"])
    var isTenantAvailable: String? = "/api/services/app/Account/IsTenantAvailable"

    @SerializedName(value = "Authenticate", alternate = ["authenticate"])
    var authenticate: String? = "/api/TokenAuth/Authenticate"

    @SerializedName(value = "GetTransferLocations", alternate = ["getTransferLocations"])
    var getTransferLocations: String? = "/api/services/public/Callback/GetTransferLocations"

    @SerializedName(value = "GetTransferLocationsEnabled", alternate = ["getTransferLocationsEnabled"])
    var getTransferLocationsEnabled: Boolean = true

    @SerializedName(value = "GetLightRackEmptyLocations", alternate = ["getLightRackEmptyLocations"])
    var getLightRackEmptyLocations: String? = "/api/services/public/Callback/GetLightRackEmptyLocations"

    /**
     * Entries are substrings, not full names; see isUnbindableCell.
     */
    @SerializedName(value = "UnbindableCells", alternate = ["unbindableCells"])
    var unbindableCells: List<String> = mutableListOf("IBOX")

    /**
     * Empty by default, so isIgnoredCell returns false for every name until entries are
     * configured.
     */
    @SerializedName(value = "IgnoredCells", alternate = ["ignoredCells", "ignored_cells"])
    var ignoredCells: List<String> = arrayListOf()

    @SerializedName(value = "FinalFlagCells", alternate = ["finalFlagCells"])
    var finalFlagCells: List<String> = mutableListOf("R07-", "R08-")

    /**
     * Seconds; the shown code does no unit conversion on this value.
     */
    @SerializedName(value = "RequestExpireSeconds", alternate = ["requestExpireSeconds"])
    var requestExpireSeconds: Long = 30

    @SerializedName(value = "RequestMaxRetry", alternate = ["requestMaxRetry"])
    var requestMaxRetry: Int = 3

    /**
     * Seconds; requestRetryIntervalMillis gives the same value in milliseconds.
     */
    @SerializedName(value = "RequestRetryIntervalSeconds", alternate = ["requestRetryIntervalSeconds"])
    var requestRetryIntervalSeconds: Long = 3

    @SerializedName(value = "UsingHttps", alternate = ["usingHttps"])
    var usingHttps: Boolean = false

    @SerializedName(value = "WriteNotifyLog", alternate = ["writeNotifyLog", "write_notify_log"])
    var writeNotifyLog: Boolean = false

    @SerializedName(value = "CheckStatusCode", alternate = ["checkStatusCode", "check_status_code"])
    var checkStatusCode: Boolean = false

    /**
     * Trims surrounding whitespace from the configured path; a null field gives null, not an empty
     * string.
     */
    operator fun get(api: RGSApi): String? {
        return when (api) {
            RGSApi.BindContainer2Location -> bindContainer2Location?.trim()
            RGSApi.RemoveContainer2Location -> removeContainer2Location?.trim()
            RGSApi.UpdateTaskStatus -> updateTaskStatus?.trim()
            RGSApi.IsTenantAvailable -> isTenantAvailable?.trim()
            RGSApi.Authenticate -> authenticate?.trim()
            RGSApi.GetTransferLocations -> getTransferLocations?.trim()
            RGSApi.GetLightRackEmptyLocations -> getLightRackEmptyLocations?.trim()
        }
    }

    /**
     * Recomputed on every read, so a later change to requestRetryIntervalSeconds is seen. With the
     * default of 3 it returns 3000.
     */
    val requestRetryIntervalMillis: Long get() {
        return TimeUnit.SECONDS.toMillis(requestRetryIntervalSeconds)
    }

    /**
     * With the default list, "a-ibox-01" returns true because contains ignores case. A null name
     * returns false, since the safe call yields null and null == true is false.
     */
    fun isUnbindableCell(cellname: String?): Boolean {
        return unbindableCells.any { cellname?.contains(it, ignoreCase = true) == true }
    }

    /**
     * Uses the same substring rule as isUnbindableCell.
     */
    fun isIgnoredCell(cellname: String?): Boolean {
        return ignoredCells.any { cellname?.contains(it, ignoreCase = true) == true }
    }

    /**
     * With the defaults, "R07-12" and "r08-3" match, and "R09-1" does not.
     */
    fun isFinalFlagCell(cellname: String?): Boolean {
        return finalFlagCells.any { cellname?.contains(it, ignoreCase = true) == true }
    }

    /**
     * Returns only the scheme, with no "://".
     */
    fun httpproto(): String {
        return if (usingHttps) "https" else "http"
    }

    companion object {
        /**
         * Null, blank or non-JSON input, as judged by isJson, yields a default instance instead of
         * an exception. Otherwise the shared MagicHelper gson parses the text.
         */
        fun fromjson(json: String?) =
            if (json.isNullOrBlank() || !json.isJson()) {
                RGSApiConfig()
            } else {
                MagicHelper.gson.fromJson(json, RGSApiConfig::class.java)
            }
    }
}
