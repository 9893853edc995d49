/*
 * Holds a timestamp and an idle-charge flag; reset stamps the current time and clears the flag.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.common.Helpers
import java.util.concurrent.atomic.AtomicBoolean

data class IdleDetectLog(
    var ts: Long
) {
    private val _idleFlag = AtomicBoolean(false)
    var inIdleCharge: Boolean
        get() = this._idleFlag.get()
        set(value) {
            this._idleFlag.set(value)
        }

    fun reset() {
        this.ts = Helpers.now()
        this.inIdleCharge = false
    }
}
