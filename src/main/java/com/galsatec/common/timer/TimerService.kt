package com.galsatec.common.timer

import com.galsatec.common.threading.AsyncService
import org.slf4j.LoggerFactory

/**
 * Background timers. The callback gets the tick count and returns true to go on, false to stop;
 * an exception also stops the timer (it is logged). Ticks of one timer never overlap.
 */
object TimerService {
    private val logger = LoggerFactory.getLogger(TimerService::class.java)

    /** Ticks every [frequency] ms, the first one after one period. */
    fun timer(frequency: Long, fn: (Long) -> Boolean) = timer(frequency, frequency, fn)

    /** First tick after [startupDelay] ms, then every [frequency] ms (fixed delay). */
    fun timer(startupDelay: Long, frequency: Long, fn: (Long) -> Boolean) {
        AsyncService.gCachedThreadPool.execute {
            try {
                // A negative delay throws IllegalArgumentException here; it is logged and the
                // timer never ticks.
                Thread.sleep(startupDelay)
                var tick = 0L
                // fn gets 0, 1, 2…; sleeping only after fn returns keeps ticks from overlapping
                // and starts each period when fn ends.
                while (fn(tick++)) Thread.sleep(frequency)
            } catch (t: Throwable) {
                logger.warn("timer stopped: {}", t.toString(), t)
            }
        }
    }

    /** Runs [fn] once after [millis] ms on a background thread. */
    fun delay(millis: Long, fn: () -> Unit) {
        AsyncService.gCachedThreadPool.execute {
            try {
                Thread.sleep(millis)
                fn()
            } catch (t: Throwable) {
                logger.warn("delay failed: {}", t.toString(), t)
            }
        }
    }
}
