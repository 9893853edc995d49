/*
 * Drives automatic resumption of scenes paused by safedoors. Once started, a timer fires every
 * second after a 5-second delay and raises "afterTimerTicked". For each scene with V2 door
 * listeners, a snapshot of paused, disabled, opened and requested state is pushed into a per-scene
 * bounded queue. A separate resume step reads the recent part of that queue. It unpauses the scene
 * only when there are enough recent samples and every one of them is resumable.
 */
package com.galsatec.agvserver.server.safedoor.v2

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.safedoor.SafedoorService
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object SafedoorAutoResumeServiceV2: ServiceBase() {
    /**
     * Bounds that a scene's configured safeseconds is clamped into before the resume window is
     * computed.
     */
    const val MIN_SAFE_SECONDS = 1
    const val MAX_SAFE_SECONDS = 120
    const val SHOT_INTERVAL_SECONDS = 1

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    }
    /**
     * Makes sure only one main timer is ever started.
     */
    private val timerflag = AtomicBoolean(false)
    fun afterRunThen_100_toStartMainTimer() {
        if (!timerflag.compareAndSet(false, true)) {
            return
        }
        val delayMillis = TimeUnit.SECONDS.toMillis(5)
        val intervalMillis = TimeUnit.SECONDS.toMillis(SHOT_INTERVAL_SECONDS.toLong())
        // Shared across all ticks and handed to launchwhenidle with each tick.
        val busy = Mutable(false)
        TimerService.timer(
            delayMillis, intervalMillis
        ) {
            Helpers.launchwhenidle(busy) {
                raise("afterTimerTicked")
            }
            true
        }
    }

    /**
     * Snapshot history per scene, created lazily; access is guarded by locking the map itself.
     */
    private val scenemap = mutableMapOf<Long, SizeLimitedQueue<SceneSnapshotV2>>()
    fun queueof(sceneid: Long): SizeLimitedQueue<SceneSnapshotV2> {
        return synchronized(scenemap) {
            scenemap.getOrPut(sceneid) {
                // At one sample per second, 240 entries cover the widest window: (120+1)*1000*4/3
                // = 161333 ms, about 161 samples.
                val capacity = 240
                SizeLimitedQueue<SceneSnapshotV2>(capacity)
            }
        }
    }

    fun afterTimerTickedThen_100_toLogDoorState () {
        this.visitdoors { sceneid: Long, doors: List<SafedoorListenerV2> ->
            val scenepaused = SafedoorService.isScenePaused(sceneid = sceneid)
            // A door without V2 config is looked up as door number 0.
            val anydisabled = doors.any { !SafedoorService.isDoorEnabled(it.config.v2?.doorno ?: 0) }
            val anyopened = doors.any { it.isDoorOpened() }
            val anyrequested = doors.any { it.isDoorRequested() }
            val state = SceneSnapshotV2(sceneid, scenepaused, anydisabled, anyopened, anyrequested)
            queueof(sceneid).push(state)

            logDoorState(state)
        }

    }

    /**
     * 遍历所有的门
     */
    fun visitdoors(action: (sceneid: Long, doors: List<SafedoorListenerV2>) -> Unit) {
        // Only V2 listeners count; scene ids are deduplicated so each scene is visited once with
        // all its doors.
        val doors = SafedoorService.doorListeners
            .filterIsInstance<SafedoorListenerV2>()
        val sceneidlist = doors
            .map { it.config.sceneid }
            .distinct()

        for (sceneid in sceneidlist) {
            val scenedoors = doors.filter {
                it.config.sceneid == sceneid
            }
            if (scenedoors.isEmpty()) {
                continue
            }
            action(sceneid, scenedoors)
        }
    }

    fun afterTimerTickedThen_200_toResumeScene() {
        this.visitdoors { sceneid: Long, doors: List<SafedoorListenerV2> ->
            val configseconds = doors.mapNotNull { it.config.v2?.safeseconds }
                .maxOrNull()
                ?: return@visitdoors
            // Zero or negative turns auto-resume off for this scene.
            if (configseconds <= 0) {
                return@visitdoors
            }
            val safeseconds = configseconds.coerceIn(MIN_SAFE_SECONDS..MAX_SAFE_SECONDS)
            // 只取准备恢复前, N秒内的场景状态数据
            val since = Helpers.now() - TimeUnit.SECONDS.toMillis(safeseconds + 1L) * 4 / 3
            val logs = queueof(sceneid)
                .filter { it.time >= since }

            // 数据不足, 等待天时
            if (logs.size < (safeseconds / SHOT_INTERVAL_SECONDS)) {
                logToResumeScene("WARNING scene $sceneid: not enough samples")
                return@visitdoors
            }

            // 判断逻辑: 至少要提前 N 秒就准备恢复
            val resumable = logs.all { it.resumable() } // 连续 N 次检测都可以恢复
            if (resumable) {
                logToResumeScene("scene $sceneid is resumable")
                // The check repeats every tick, so this unpause call is repeated each second while
                // the samples stay resumable.
                SafedoorService.toPauseScene(
                    sceneid = sceneid,
                    pauseflag = false,
                    cause = "v2.AutoResume"
                )
            } else {
                logToResumeScene("scene $sceneid is not resumable")
            }
        }
    }

    private fun logDoorState(msg: Any? = "called") {
        info("toLogDoorState", msg)
    }

    private fun logToResumeScene(msg: Any? = "called") {
        info("toResumeScene", msg)
    }

}
