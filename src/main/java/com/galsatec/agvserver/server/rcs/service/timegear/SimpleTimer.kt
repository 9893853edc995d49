/*
 * Scene clock that runs at a multiple of elapsed real time. It keeps an anchor pair of virtual
 * time and real time, and now() adds the scaled real time elapsed since that anchor to the virtual
 * anchor. setspeed re-anchors before changing the rate, so virtual time carries on from where it
 * was. timer runs a handler repeatedly on a shared cached pool, with real sleeps shortened by the
 * speed.
 */
package com.galsatec.agvserver.server.rcs.service.timegear

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.threading.AsyncService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/**简单的虚拟时钟。 */
class SimpleTimer(val sceneid: Long) : ITimer {
    /**
     * Both anchors start at the same instant, so until the first setspeed virtual time follows
     * world_now.
     */
    private var timespeed = 1.0
    private var timeoffset = world_now()
    private var realoffset = world_now()

    fun world_now() = TimeUnit.NANOSECONDS.toMillis(Helpers.nanos())
    private val timerthreads: ExecutorService = AsyncService.gCachedThreadPool
    private fun info(method: String, msg: Any) {
        InfluxLogger.log(InfluxTable.root, 0L, "${javaClass.simpleName}.${sceneid}", method, msg)
    }

    private fun timerLog(msg: Any) = info("timer", msg)

    override fun setspeed(speed: Double) {
        // The anchor must move before timespeed changes: now() here still uses the old speed, e.g.
        // 5000 ms elapsed at speed 1 adds 5000 to timeoffset.
        timeoffset = now()
        realoffset = world_now()

        // Clamps the speed to the range 0.1 to 10, e.g. 20 becomes 10 and 0.05 becomes 0.1.
        return speed.coerceAtLeast(0.1).coerceAtMost(10.0).run {
            timespeed = this
        }
    }

    override fun sceneid() = sceneid
    override fun speed() = timespeed

    /**
     * Because interval has a 10 ms floor, now() is at least timeoffset + 10 even right after
     * re-anchoring.
     */
    override fun now() = world_now().let { interval(it - realoffset) + timeoffset }

    override fun interval(millis: Long): Long {
        // Example: 300 ms at speed 2 gives 600; 3 ms at speed 1 gives 10 because of the floor.
        return (millis * timespeed).roundToLong().coerceAtLeast(10L)
    }

    override fun timer(intervalmillis: Long, handler: () -> Boolean) {
        // The speed is read once here, e.g. 1000 ms at speed 4 sleeps 250 ms; a later setspeed
        // does not affect loops already running.
        val pausemillis = (intervalmillis / timespeed).roundToLong().coerceAtLeast(10L)
        timerthreads.submit {
            try {
                while (true) {
                    Thread.sleep(pausemillis)
                    if (!handler()) break
                }
            } catch (e: Throwable) {
                timerLog("WARNING ${e.message}")
                e.stackTrace.take(5).forEach { timerLog(it) }
            }
        }
    }


}
