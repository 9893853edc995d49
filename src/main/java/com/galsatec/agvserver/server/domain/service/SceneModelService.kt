/*
 * Keeps an in-memory map of scene models keyed by scene id, loads new or changed scenes from the
 * scene info data service, and drops scenes that no map or robot refers to. run raises an afterRun
 * event only once. The afterRunThen_ methods do a full load, start a five-second timer that raises
 * afterScanStart, and start a fifty-second cleanup timer. Loading and cleanup share the scenes
 * map, and the lastUpdateTime watermark tracks how far change listing has advanced.
 */
package com.galsatec.agvserver.server.domain.service

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.MapScene
import com.galsatec.agvserver.server.event.SceneModelReloadedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.SceneHelper
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.sceneinfo.ISceneInfoDataService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object SceneModelService : Runnable {
    /**
     * Written by toLoadChanges, pruned by toCleanUselessScenes, read by get and all.
     */
    private val scenes = ConcurrentHashMap<Long, SceneModel>()
    /**
     * Set by the first run call, so later calls return without raising afterRun again.
     */
    private var runFlag = false

    /**
     * Watermark passed to listchanges; starts as an empty string and then holds the newest
     * updateTime seen.
     */
    private var lastUpdateTime = ""

    /**
     * 5秒扫描一次
     */
    private const val scanIntervalSeconds = 5L

    private fun info(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0L, javaClass.simpleName, method, msg)
    }

    private fun raise(e: String, vararg parms: Any?) {
        EventHelper.raise(this, e, *parms)
    }

    override fun run() {
        if (runFlag)
            return
        runFlag = true
        raise("afterRun")
    }

    fun afterRunThen_100_LoadAll() {
        toLoadChanges()
    }

    /**
     * True when the scene is not cached yet or its keystring differs from the cached model's info.
     */
    private fun hasSceneChanged(scene: MapScene): Boolean {
        val c = scenes[scene.sceneId] ?: return true
        return c.info.keystring() != scene.keystring()
    }

    /**
     * 加载新建的和升级的场景模型
     */
    private fun toLoadChanges() {
        // Listed changes are filtered against the cache, so scenes whose keystring is unchanged
        // are not reloaded.
        val changes = ISceneInfoDataService.instance() .listchanges(lastUpdateTime)
            .filter { hasSceneChanged(it) }
        if (changes.isEmpty())
            return
        info("toLoadChanges", "since=$lastUpdateTime, changes=$changes")
        // Strings compare lexicographically here; if no change has an updateTime, nothing loads
        // and the watermark stays put.
        val s = changes.mapNotNull { it.updateTime }.maxOrNull() ?: return

        // The watermark advances before any load is tried.
        lastUpdateTime = s

        changes.forEach {
            val m = SceneHelper.load(it.sceneId)
            // A scene whose load returns null is skipped: no map entry, no event.
            if (m != null) {
                info("toLoadChanges", "reloading ${m.info}")
                scenes[m.info.sceneId] = m
                // Raised after the map update, so a listener calling get sees the new model.
                EventBusService.raise(SceneModelReloadedEvent(m))
            }
        }
    }

    fun afterRunThen_200_BeginScanChanges() {
        // Created once per timer, so every tick of this timer shares it.
        val idleFlag = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(scanIntervalSeconds)) {
            Helpers.launchwhenidle(idleFlag, true) {
                raise("afterScanStart")
            }
            true
        }
    }

    fun afterScanStartThen_100_LoadChanges() {
        toLoadChanges()
    }

    fun afterRunThen_300_BeginClean() {
        val idleFlag = Mutable(false)
        // 50 seconds, or 50000 ms, set here and not taken from scanIntervalSeconds.
        TimerService.timer(TimeUnit.SECONDS.toMillis(50)) {
            Helpers.launchwhenidle(idleFlag) {
                toCleanUselessScenes()
            }
            true
        }
    }

    /***
     * 清除不需要再驻留的场景模型，无地图且无车
     */
    private fun toCleanUselessScenes() {
        // Scene ids still referenced by maps, converted to Long to match the map keys.
        val ids = MapScene.listIds().map { it.toLong() }.toSet()

        // ConcurrentHashMap iteration tolerates remove during the loop.
        scenes.forEach { (k, s) ->
            // 地图没有引用, 车也没有引用
            if (!ids.contains(k) && !RobotLsmService.any { it.info.sceneId == k }) {
                info("toCleanUselessScenes", s.info)
                scenes.remove(k)
            }
        }
    }

    operator fun get(sceneId:Long): SceneModel? {
        return scenes[sceneId]
    }

    /**
     * Returns a new list, so later map changes do not affect it.
     */
    fun all():List<SceneModel> {
        return scenes.values.toList()
    }
}
