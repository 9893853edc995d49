/*
 * Handles AgvRegisterEvent once its handler is hooked onto EventBusService. It decrypts the
 * event's RSA-encrypted chunks with the configured private key and parses the joined text into
 * key=value pairs. It stores that map on the event only when a chip code is present and appears in
 * the authorized set from ISysChipsDataService. A missing chip, an unauthorized chip or any thrown
 * error leaves an empty map instead. Diagnostics go to InfluxLogger's httpapi table, and two
 * volatile debug flags switch on extra output.
 */
package com.galsatec.agvserver.server.login

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AgvRegisterEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rsa.RSAHelper
import com.galsatec.common.service.ServiceBase

object AgvLoginService : ServiceBase() {
    private val debugflags = DebugFlags()

    data class DebugFlags(
        @Volatile var a: Boolean = false,
        @Volatile var b: Boolean = false,
    ) {
    }

    private fun info(method: String, msg: Any? = "begin") {
        InfluxLogger.log(InfluxTable.httpapi, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * Subscribes handleAgvRegisterEvent to AgvRegisterEvent through EventBusService.
     */
    fun afterrunthen_100_hookevents() {
        EventBusService.hook(AgvRegisterEvent::class, ::handleAgvRegisterEvent)
    }

    private fun getAuthorizedChips(): Set<String> {
        return ISysChipsDataService.instance().all().toSet()
    }


    fun handleAgvRegisterEvent(e: AgvRegisterEvent) {
        val ret = runCatching<Map<String, String>?> {
            val enclist = e.registerdata
            if (enclist.isNullOrEmpty()) return@runCatching null
            val key = MagicHelper.config.all.server.rsaPrivateKeyPkcs8
            // Each chunk is decrypted on its own, and the plaintexts are concatenated in list
            // order, so a payload split across chunks is reassembled.
            val declist = enclist.map {
                RSAHelper
                    .decryptPkcs1(it.trim(), key)
                    .trim()
            }
            val dectext = declist.joinToString("")
            if (debugflags.a) handleAgvRegisterEvent_log("text=$dectext")
            // decrypted text is a comma separated list of key=value pairs
            val datamap = mutableMapOf<String,String>()
            // For example, "chip=AB12, x=1" yields {chip=AB12, x=1}. Pieces without exactly one
            // '=' are skipped, and a repeated key keeps its last value.
            dectext.split(',').map { it.trim() }.forEach {
                val arr = it.split('=').map { it.trim() }
                if (arr.size == 2) {
                    datamap.put(arr[0], arr[1])
                }
            }
            // The full key "chip" takes precedence over the short key "c".
            val chip = datamap["chip"] ?: datamap["c"]
            if (chip.isNullOrBlank()) {
                handleAgvRegisterEvent_log("return WARNING: none machine code")
                null
            } else {
                val authorizedlist = getAuthorizedChips()
                // Only the lookup value is lowercased, so stored chip codes match only if they are
                // lowercase; the returned map keeps the original case.
                if (! authorizedlist.contains(chip.lowercase())) {
                    handleAgvRegisterEvent_log("return WARNING: unauthorized machine")
                    null
                } else {
                    if (debugflags.b) handleAgvRegisterEvent_log("datamap=$datamap")
                    datamap
                }
            }
        }
        ret.onFailure {
            handleAgvRegisterEvent_log("Error: ${it.message}")
        }
        // The event always receives a non-null map, which is empty on failure or rejection.
        e.datamap = ret.getOrNull() ?: mapOf()
    }

    private fun handleAgvRegisterEvent_log(msg: Any?) {
        info(::handleAgvRegisterEvent.name, msg)
    }


}
