/*
 * Runs a callback per robot after a delay, and only the latest pending one runs. Each call stores
 * a fresh global generation number for the robot, and the timer callback fires only if that number
 * is still current.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.common.timer.TimerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 延时再下发的统一入口。
 */
object Vda5050PublishDelay {

    // 每台机器人的下发代次；新的调用会使之前挂起的延时回调失效
    private val dispatchGen = ConcurrentHashMap<Long, Long>()
    private val genSeq = AtomicLong(0L)

    fun afterReady(
        robotId: Long,
        label: String,
        delayMs: Long = Vda5050Env.hikOrderPublishDelayMs(),
        onReady: () -> Unit
    ) {
        // A non-positive delay runs the callback at once, on the caller's thread, and records no
        // generation.
        if (delayMs <= 0L) {
            onReady()
            return
        }
        val gen = genSeq.incrementAndGet()
        dispatchGen[robotId] = gen
        VDACommandService.log(
            robotId,
            "publishDelay",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} ${delayMs}ms 后下发（$label）"
        )
        TimerService.delay(delayMs) {
            // A later call for the same robot has replaced the generation, so this callback is
            // dropped.
            if (dispatchGen[robotId] != gen) return@delay
            dispatchGen.remove(robotId)
            onReady()
        }
    }
}
