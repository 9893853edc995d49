/*
 * Automatically unpauses scenes whose safedoors have stayed in a resumable state for a configured
 * number of seconds. A timer that is started only once raises afterTimerTicked every second, after
 * a 5-second delay. The door-state method pushes one snapshot per scene into a bounded per-scene
 * queue. The resume method reads the recent entries of that queue, so snapshots must be logged
 * before any resume check can pass. Both methods walk the v1 door listeners grouped by scene.
 */
package com.galsatec.agvserver.server.safedoor.v1

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.safedoor.SafedoorService
import com.galsatec.agvserver.server.safedoor.config.SafedoorConfig
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object SafedoorAutoResumeServiceV1 : ServiceBase() {
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, 0, this.javaClass.simpleName, method, msg)
    }

    // sampling
    const val MIN_SAFE_SECONDS = 1
    const val MAX_SAFE_SECONDS = 120
    const val SHOT_INTERVAL_SECONDS = 1

    // timer
    private val timerflag = AtomicBoolean(false)

    fun afterRunThen_100_toStartMainTimer() {
        // compareAndSet turns repeat calls into no-ops, so at most one timer is started.
        if (!timerflag.compareAndSet(false, true)) return
        val DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5) // 系统初始化5秒后开启业务
        val INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1) // dispatch每轮1秒
        val busy = Mutable(false)
        TimerService.timer(
            DELAY_MILLIS, INTERVAL_MILLIS
        ) {
            Helpers.launchwhenidle(busy) { raise("afterTimerTicked") }
            return@timer true
        }
    }

    //-------------------------------------------------------------------------
    // afterTimerTicked thenDo 100
    //-------------------------------------------------------------------------
    private val scenemap = mutableMapOf<Long, SizeLimitedQueue<SceneSnapshotV1>>()
    /**
     * Creates a scene's queue on first use, sized (120 / 1) * 2 = 240 snapshots, which is twice
     * the largest safe window; the lock guards the map shared across ticks.
     */
    fun queueof(sceneid: Long) = synchronized(scenemap) {
        scenemap[sceneid] ?: SizeLimitedQueue<SceneSnapshotV1>((MAX_SAFE_SECONDS / SHOT_INTERVAL_SECONDS) * 2)
            .also { scenemap[sceneid] = it }
    }

    fun afterTimerTickedThen_100_toLogDoorState() {
        // anydisabled checks every door number of the scene's listeners, while anyopened asks each
        // listener directly.
        visitdoors { sceneid, listeners ->
            val state = SceneSnapshotV1(
                sceneid,
                SafedoorService.isScenePaused(sceneid),
                anydisabled = listeners.map { it.config.doorNOList }.flatten().any { !SafedoorService.isDoorEnabled(it) },
                anyopened = listeners.any { it.isDoorOpened(sceneid) }
            )
            queueof(sceneid).push(state)
            info("toLogDoorState", state)
        }
    }

    //-------------------------------------------------------------------------
    // afterTimerTicked thenDo 200
    //-------------------------------------------------------------------------
    fun afterTimerTickedThen_200_toResumeScene() {
        visitdoors { sceneid, doors ->
            val configseconds = doors.map { getSafeSeconds(it.config) }.maxOrNull() ?: return@visitdoors
            if (configseconds <= 0) return@visitdoors

            // Clamped to 1..120 seconds; for example, 3 seconds needs the last 3 samples taken
            // within the past 6 seconds.
            val safeseconds = configseconds.coerceIn(MIN_SAFE_SECONDS..MAX_SAFE_SECONDS)
            val minSampleCount = (safeseconds / SHOT_INTERVAL_SECONDS).coerceIn(1..MAX_SAFE_SECONDS)
            val since = Helpers.nanos() - TimeUnit.SECONDS.toNanos(safeseconds.toLong() * 2)
            val logs = queueof(sceneid).filter { it.timenanos >= since }.takeLast(minSampleCount)

            // Too few fresh snapshots, as right after start, leave the scene untouched.
            if (logs.size < minSampleCount) {
                info("toResumeScene", "WARNING scene $sceneid: not enough samples")
                return@visitdoors
            }

            // Every sample in the window must be resumable, so a single blocking sample keeps the
            // scene paused until that sample ages out.
            if (logs.all { it.resumable() }) {
                info("toResumeScene", "scene $sceneid is resumable")
                SafedoorService.toPauseScene(sceneid, false, "v1.AutoResume")
            } else {
                info("toResumeScene", "scene $sceneid is not resumable")
            }
        }
    }

    // calls action once per scene with the v1 door listeners of that scene
    fun visitdoors(action: (Long, List<SafedoorListenerV1>) -> Unit) {
        // Only v1 listeners are included; listeners of other types are ignored here.
        val doors = SafedoorService.doorListeners.filterIsInstance<SafedoorListenerV1>()
        val sceneidlist = doors.map { it.config.sceneid }.distinct()
        for (sceneid in sceneidlist) {
            val scenedoors = doors.filter { it.config.sceneid == sceneid }
            if (scenedoors.isEmpty()) continue

            action(sceneid, scenedoors)
        }
    }

    /**
     * Versions 1 and 3 fall back to 3 seconds when their block is missing; any other version gives
     * 0, which the resume check treats as disabled.
     */
    fun getSafeSeconds(config: SafedoorConfig) = when (config.version) {
        1 -> config.v1?.safeseconds ?: 3
        3 -> config.v3?.safeseconds ?: 3
        else -> 0
    }
}
