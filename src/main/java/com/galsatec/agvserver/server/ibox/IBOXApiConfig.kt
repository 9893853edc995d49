/*
 * Holds the IBOX endpoint paths and request settings, which fromjson builds from JSON. get returns
 * the path for an IBOXApi value, and httpproto picks the scheme from usinghttps.
 */
package com.galsatec.agvserver.server.ibox

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.strings.isJson

class IBOXApiConfig {
    var iboxcode:String?="00"
    var requestDeliver: String? = "/api/agv/requestDeliver"
    var confirmDeliver: String? = "/api/agv/confirmDeliver"
    var requestStore: String? = "/api/agv/requestStore"
    var requestStoreBatch: String? = "/api/agv/requestStoreBatch"
    var confirmStore: String? = "/api/agv/confirmStore"
    var requestDelivers: String? = "/api/agv/requestDelivers"
    var cancelTask: String? = "/api/agv/cancelTask"
    var requestExpireSeconds: Long = 30
    var requestMaxRetry: Int = 30
    var usinghttps: Boolean = false
    var alsoConfirmDelivers: Boolean = false
    var caller:String?=null

    /**
     * The when covers every IBOXApi constant, so a new constant will not compile until it gets a
     * branch here; a field set to null returns null.
     */
    fun get(api: IBOXApi): String? {
        return when (api) {
            IBOXApi.requestDeliver -> this.requestDeliver
            IBOXApi.requestStore -> this.requestStore
            IBOXApi.requestStoreBatch -> this.requestStoreBatch
            IBOXApi.confirmDeliver -> this.confirmDeliver
            IBOXApi.confirmStore -> this.confirmStore
            IBOXApi.requestDelivers -> this.requestDelivers
            IBOXApi.cancelTask -> this.cancelTask
        }
    }
    fun httpproto():String{
        return if (usinghttps) "https" else "http"
    }

  companion object {

      val regexAlsoConfirmDelivers = "\"alsoConfirmDelivers\"\\s*:\\s*true".toRegex()
      val regexRequestDeliversWhenNear = "\"requestDeliversWhenNear\"\\s*:\\s*(?<dis>\\d+(\\.\\d+)?)".toRegex()
      /**
       * Null, blank or non-JSON text gives an all-default config instead of failing; only text
       * that passes isJson reaches Gson.
       */
      fun fromjson(json: String?) =
          if (json.isNullOrBlank() || !json.isJson) IBOXApiConfig() else MagicHelper.gson.fromJson<IBOXApiConfig>(
              json,
              IBOXApiConfig::class.java
          )

      fun alsoConfirmDelivers(config: String?): Boolean {
          if (config.isNullOrBlank()) return false
          // Only the first line that names the key is tested: `"alsoConfirmDelivers" : true` gives
          // true, while false or a missing key gives false.
          return config.lines().firstOrNull { it.contains("alsoConfirmDelivers") }
              ?.let { line -> regexAlsoConfirmDelivers.containsMatchIn(line) } ?: false
      }

      fun requestDeliversWhenNear(config: String?): Double {
          if (config.isNullOrBlank()) return 0.0
          // A line must name the key, but the regex then searches the whole string;
          // `"requestDeliversWhenNear": 2.5` gives 2.5, and no match gives 0.0.
          return config.lines().firstOrNull { it.contains("requestDeliversWhenNear") }
              ?.let { regexRequestDeliversWhenNear.find(config)?.groups?.get("dis")?.value?.toDouble() }
              ?: 0.0//not found
      }


  }
}
