/*
 * Stores per-key on/off flags in a concurrent map, with enabled defined as the negation of
 * disabled.
 */
package com.galsatec.agvserver.server.rcs.service.debug

import com.galsatec.common.Helpers
import java.util.concurrent.ConcurrentHashMap

object TraceSettingService {
    fun set(key: String, enabled: Boolean) {
        setting[key] = enabled
    }

    fun enabled(key: String): Boolean {
        return !disabled(key)
    }

    fun disabled(key: String): Boolean {
        // A key never set gives null, which does not equal false.
        return Helpers.isTrue(setting[key] == false)
    }

    private val setting = ConcurrentHashMap<String, Boolean>()
}
