/*
 * Holds two flags: side effects on (initially true) and timer alive (initially false).
 */
package com.galsatec.agvserver.server.boot

import java.util.concurrent.atomic.AtomicBoolean

/**
 * @brief 副作用开关：记录是否开启以及计时器是否存活
 */
class HaSideEffectSwitch {
    private val on = AtomicBoolean(true)
    private val alive = AtomicBoolean(false)

    fun stop() {
        on.set(false)
        alive.set(false)
    }

    /**
     * Unlike stop, this leaves alive false, so markTimerStarted must be called again.
     */
    fun resume() {
        on.set(true)
    }

    fun on() = on.get()
    fun timerAlive() = alive.get()

    /** @brief 标记计时器已启动 */

    fun markTimerStarted() {
        alive.set(true)
    }
}
