/*
 * Keeps one running safe-door listener for each enabled "safedoor" server-info record, caches
 * which door numbers are enabled, and pauses scenes by soft-stopping their moving robots. The
 * afterRunThen_200 method starts a timer that raises "afterScanTimerTicked", and
 * afterScanTimerTickedThen_100_toScanConfigChanges rebuilds the listeners map from the database,
 * keyed by each config's toString(). Notifications hooked on GlobalEventBus are passed on to the
 * listeners in that map. Door enable flags live in doorstates, which is loaded at startup and
 * changed by markDoorEnabled, and a door with no entry counts as enabled.
 */
package com.galsatec.agvserver.server.safedoor

import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorOpenedNotify
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorRequestOpenNotify
import com.galsatec.agvserver.server.rcs.agvcmd.SoftStopCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.safedoor.config.SafedoorConfig
import com.galsatec.agvserver.server.safedoor.dao.ISafedoorDAO
import com.galsatec.agvserver.server.safedoor.v1.SafedoorListenerV1
import com.galsatec.agvserver.server.safedoor.v2.SafedoorListenerV2
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.agvserver.server.staticrules.rules.Rule108SoftStopWhenSafedoorOpened
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.GlobalEventBus
import com.galsatec.common.json.GsonLib
import com.galsatec.common.objects.Mutable
import com.galsatec.common.objects.Tuple2
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.strings.isJson
import com.galsatec.common.timer.TimerService

import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object SafedoorService:
    ServiceBase()
{

    /**
     * Set by the first afterRunThen_200_toBeginScanConfig call so that repeated calls never start
     * a second scan timer.
     */
    private val scanflag = AtomicBoolean(false)

    /**
     * Keyed by SafedoorConfig.toString(), so a config whose text changes in any way gets a new
     * key. The next scan then removes the old entry and creates a new listener for it.
     */
    private val listeners = ConcurrentHashMap<String, ISafedoorListener>()

    // ========== 门启用状态缓存 ==========
    // Key=doorno, Value=true(启用)/false(禁用)
    // 启动时从数据库加载，变更时同步DB+内存
    private val doorstates = ConcurrentHashMap<Int, Boolean>()

    /**
     * Logs to the root Influx table, using the object's simple class name as the source.
     */
    private fun info(method: String, msg: Any = "called")
    {
        InfluxLogger.log(InfluxTable.root, 0L, this.javaClass.simpleName, method, msg)
    }

    /**
     * Runs in the background and replaces the whole cache with the rows from the database. If
     * loading fails, the cache stays as it was and isDoorEnabled falls back to its default of
     * true. Only the first five stack frames are logged.
     */
    fun afterRunThen_100_toLoadSafedoorEnableStates()
    {
        info("toLoadSafedoorEnableStates", "begin")
        Helpers.launch {
            runCatching {
                val items = ISafedoorDAO.instance().loadSafedoorEnableStates()
                info("toLoadSafedoorEnableStates", "doors=$items")
                synchronized(doorstates) {
                    doorstates.clear()
                    for (it in items) {
                        // If the rows repeat a doorno, the last row read wins.
                        doorstates[it.doorno] = it.enableflag
                    }
                }//synchronized
            }.onFailure {
                info("toLoadSafedoorEnableStates", "WARNING ${it.message}")
                it.stackTrace.take(5).forEach {
                    info("toLoadSafedoorEnableStates", it)
                }
            }
        }
    }

    fun afterRunThen_200_toBeginScanConfig()
    {
        if (!scanflag.compareAndSet(false, true)) {
            return
        }
        val DELAY_MILLIS = TimeUnit.SECONDS.toMillis(2)
        val INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(5)
        val busy = Mutable(false)
        // Waits 2000 ms and then fires every 5000 ms. The same busy holder is passed to
        // launchwhenidle on every tick.
        TimerService.timer(DELAY_MILLIS, INTERVAL_MILLIS) {
            Helpers.launchwhenidle(busy) {
                raise("afterScanTimerTicked")
            }
            true
        }
    }

    /**
     * Reconciles the listeners with the database. For example, if the database yields configs with
     * strings A and B and the map holds A-old and B, then A-old is removed and a listener is
     * created for A.
     */
    fun afterScanTimerTickedThen_100_toScanConfigChanges()
    {
        info("toScanConfigChanges", "begin")
        val dao: IServerInfoDataService = IServerInfoDataService.instance()
        val serverInfos = dao.loadall()
            .filter { "safedoor".equals(it.proto, true) }
        val configlist = serverInfos.mapNotNull {
            mapServerInfo2SafedoorConfig(it)
        }.map {
            Tuple2(it, it.toString())
        }
        val keyset = configlist.map { it.v2 }.toSet()
        // Copies the keys into a list so removals happen on a snapshot, not during live iteration
        // of the map.
        val list = Collections.list(this.listeners.keys())
        val dellist = list.filter { it !in keyset }
        for (it in dellist) {
            this.listeners.remove(it)
            info("toScanConfigChanges", "removing $it")
        }//for
        // A listener whose creation failed was never put in the map, so it is tried again on every
        // later scan.
        val newlist = configlist.filter { !listeners.containsKey(it.v2) }.map { it.v1 }
        for (it in newlist) {
            toCreateListener(it)
        }//for
    }//fun

    /**
     * Returns null unless remark is JSON describing a config with version > 0 and enabled set.
     * Name, host and port are always taken from the ServerInfo, overriding any values in the JSON.
     */
    fun mapServerInfo2SafedoorConfig(info: ServerInfo): SafedoorConfig?
    {
        val remark = info.remark
        if (remark?.isJson() == true) {
            val config = GsonLib.toObject(remark, SafedoorConfig::class.java) as SafedoorConfig
            if (config.version > 0 && config.enabled) {
                config.name = info.name
                config.host = info.httphost
                config.port = info.httpport
                return config
            }
        }
        return null
    }//fun

    /**
     * Each version needs its own sub-config (v1, v2 or v3) to be non-null, and otherwise nothing
     * is created. Versions 1 and 3 both build a SafedoorListenerV1, version 2 builds a
     * SafedoorListenerV2, and any other version is only logged.
     */
    fun toCreateListener(config: SafedoorConfig)
    {
        info("toCreateListener", config)
        val listener = when (config.version) {
            1 -> {
                if (config.v1 == null) {
                    info("toCreateListener", "WARNING config.v1 is null")
                    return
                }//if
                SafedoorListenerV1(config)
            }

            2 -> {
                if (config.v2 == null) {
                    info("toCreateListener", "WARNING config.v2 is null")
                    return
                }//if
                SafedoorListenerV2(config)
            }

            3 -> {
                if (config.v3 == null) {
                    info("toCreateListener", "WARNING config.v3 is null")
                    return
                }//if
                SafedoorListenerV1(config)
            }

            else -> {
                info("toCreateListener", "WARNING unknown version ${config.version}")
                return
            }
        }//when
        runCatching {
            listener.run()
            // The listener is registered only after run() returns normally. If run() throws, the
            // listener is dropped and the first five stack frames are logged.
            listeners[config.toString()] = listener
        }.onFailure {
            info("toCreateListener", "WARNING ${it.message}")
            it.stackTrace.take(5).forEach {
                info("toCreateListener", it)
            }
        }
    }//fun

    private val hookflag = AtomicBoolean(false)

    /**
     * The compareAndSet guard makes sure each notify type is hooked at most once, however often
     * this is called.
     */
    fun afterRunThen_300_hookSafeDoorNotify()
    {
        if (!hookflag.compareAndSet(false, true)) {
            return
        }
        GlobalEventBus.hook(SafedoorOpenedNotify::class) {
            handleSafedoorOpenedNotify(it)
        }
        GlobalEventBus.hook(SafedoorRequestOpenNotify::class) {
            handleSafedoorRequestOpenNotify(it)
        }
    }//fun

    /**
     * Calls every listener that implements ISafedoorOpenedNotifyHandler. Because one runCatching
     * wraps the whole loop, a handler that throws ends the loop, and later listeners don't get
     * this notify.
     */
    fun handleSafedoorOpenedNotify(notify: SafedoorOpenedNotify)
    {
        info("handleSafeDoorOpenedNotify", notify)
        runCatching {
            for (it in listeners.values) {
                if (it is ISafedoorOpenedNotifyHandler) {
                    it.handleSafedoorOpenedNotify(notify)
                }
            }//for
        }.onFailure {
            info("handleSafeDoorOpenedNotify", "WARNING ${it.message}")
            it.stackTrace.take(5).forEach {
                info("handleSafeDoorOpenedNotify", it)
            }
        }
    }//fun

    /**
     * Works like the opened-notify handler but for ISafedoorRequestOpenNotifyHandler. A handler
     * that throws likewise stops delivery to the listeners after it.
     */
    fun handleSafedoorRequestOpenNotify(notify: SafedoorRequestOpenNotify)
    {
        info("handleSafedoorRequestOpenNotify", notify)
        runCatching {
            for (it in listeners.values) {
                if (it is ISafedoorRequestOpenNotifyHandler) {
                    it.handleSafedoorRequestOpenNotify(notify)
                }
            }//for
        }.onFailure {
            info("handleSafedoorRequestOpenNotify", "WARNING ${it.message}")
            it.stackTrace.take(5).forEach {
                info("handleSafedoorRequestOpenNotify", it)
            }
        }
    }//fun

    /**
     * Checks by the same toString() key the scan uses, so two configs count as the same only if
     * their strings match.
     */
    fun exists(config: SafedoorConfig): Boolean
    {
        return listeners.containsKey(config.toString())
    }//fun

    /**
     * Has the same value as the literal that the config scan filters proto against.
     */
    const val PROTO = "safedoor"

    /**
     * 暂停/恢复场景行走
     * 1. 修改场景pauseflag并同步内存与数据库
     * 2. 对场景内行走车辆下发软急停
     */
    fun toPauseScene(sceneid: Long, pauseflag: Boolean, cause: String? = "UNKNOWN")
    {
        // Returns early when the scene is missing or already has the requested flag, so repeated
        // calls send nothing. The flag is set in memory before the database write, and a failed
        // write is only logged while memory keeps the new value. Robots are soft-stopped on both
        // pause and resume, but only when sceneid > 0.
        val scene = SceneModelService.get(sceneid)
        if (scene == null) {
            info("toPauseScene $cause", "WARNING scene $sceneid not found")
            return
        }
        if (scene.info.pauseFlag == pauseflag) {
            info("toPauseScene $cause", "return scene ${sceneid} pauseflag==${pauseflag}")
            return
        }
        scene.info.pauseFlag = pauseflag
        info("toPauseScene $cause", "scene $sceneid pauseflag=${pauseflag}")
        runCatching {
            ISafedoorDAO.instance().markScenePaused(listOf(sceneid), pauseflag)
        }.onFailure {
            info("toPauseScene $cause", "WARNING ${it.message}")
        }
        if (sceneid > 0) {
            toStopMovingRobots(sceneid)
        }//if
    }//fun

    /**
     * 对指定场景内正在行走的车辆下发软急停
     * 仅当场景已启用rule108时才执行
     */
    fun toStopMovingRobots(sceneId: Long)
    {
        // Stops nothing unless at least one cached Rule108 entry for this scene is enabled.
        val enabledExists = Rule108SoftStopWhenSafedoorOpened.cachedlist.bysceneid(sceneId).any {
            it.enabled
        }
        if (!enabledExists) {
            info("toStopMovingRobots", "return no rule108 enabled")
            return
        }
        // A robot counts as moving only if it belongs to this scene, is online and its robot state
        // reports chasdoing().
        val movingList = RobotLsmService.filter {
            it.info.sceneId == sceneId &&
                it.isOnline() && it.robotstate().chasdoing()
        }
        info("toStopMovingRobots", "robots=${movingList.map { it.robotId }}")
        if (movingList.isEmpty()) {
            info("toStopMovingRobots", "return no moving robots")
            return
        }
        for (robot in movingList) {
            // StopMovingLog limits stops per robot, and a robot is marked as sent only after its
            // command is handed off.
            if (StopMovingLog.isRateLimited(robot.robotId)) {
                info("toStopMovingRobots", "robot ${robot.robotId} rate limited, skip")
                continue
            }
            this.toSendSoftStopCmd(robot)
            StopMovingLog.markSent(robot.robotId, sceneId)
        }//for
    }//fun

    fun toSendSoftStopCmd(robot: SmartAgv2403)
    {
        // chasdoing() is checked again inside the send block, since the robot may have stopped
        // after toStopMovingRobots selected it. The SoftStopCmd uses a fresh command number from
        // inccmdno().
        robot.send {
            val state = robot.robotstate()
            if (state.chasdoing()) {
                val cmd = SoftStopCmd(0, robot.inccmdno())
                info("toSendSoftStopCmd robot=${robot.robotId}", "cmd=$cmd")
                robot.toSendRcsCmd(cmd)
            } else {
                info("toSendSoftStopCmd robot=${robot.robotId}", "chas=${state.chasStateFlag}:${state.chasTaskState}")
            }
        }
    }

    /**
     * 判断指定doorno的门是否已启用
     * 默认true（未配置的门默认启用）
     */
    fun isDoorEnabled(doorno: Int): Boolean
    {
        // Only an explicit false disables a door. With an empty cache, isDoorEnabled(5) returns
        // true.
        return doorstates[doorno] != false
    }//fun

    /**
     * 设置门启用状态，同步内存缓存+数据库
     */
    fun markDoorEnabled(doorno: Int, enabled: Boolean)
    {
        info("markDoorEnabled", "doorno=$doorno enabled=$enabled")
        // Compares against the effective state, including the default. For example, for door 7
        // with no cache entry, markDoorEnabled(7, true) returns without writing to the database.
        if (enabled == isDoorEnabled(doorno)) {
            info("markDoorEnabled", "return already enabled=$enabled")
            return
        }
        // Memory changes at once, while the database write happens in the background. If the write
        // fails, the full trace and its cause are logged and the cache keeps the new value until
        // the next reload.
        doorstates[doorno] = enabled
        Helpers.launch {
            runCatching {
                ISafedoorDAO.instance().saveSafedoorEnableState(doorno, enabled)
            }.onFailure {
                info("markDoorEnabled", "WARNING ${it.message}")
                it.stackTraceToString().lines().forEach {
                    info("markDoorEnabled", it)
                }
                val cause = it.cause
                if (cause != null) {
                    info("markDoorEnabled", "WARNING cause=${cause.message}")
                    cause.stackTraceToString().lines().forEach {
                        info("markDoorEnabled", it)
                    }
                }
            }
        }
    }//fun

    /**
     * 获取门列表，包含sceneid、scenename、doorno、enabledflag
     * 从所有SafedoorListener的config中收集doorno，结合doorstates缓存构造列表
     */
    fun getDoorsList(): List<Map<String, Any?>>
    {
        val resultlist = mutableListOf<Map<String, Any?>>()
        // Collects every doorNOList entry from every listener's config. A door number listed by
        // two listeners appears twice, and doors whose scene can't be found are left out.
        for (config in listeners.values.map { it.config() }) {
            for (number in config.doorNOList) {
                val doorno = number.toInt()
                val map = getDoorInfo(config.sceneid, doorno)
                if (map != null) {
                    resultlist.add(map)
                }//if
            }//for
        }//for
        // Sorts by doorno, with a missing or non-Int value treated as 0. Doors with equal numbers
        // keep their order.
        return resultlist.sortedBy { it["doorno"] as? Int ?: 0 }
    }//fun

    private fun getDoorInfo(sceneid: Long, doorno: Int): Map<String, Any?>?
    {
        // Returns null when the scene can't be found, so getDoorsList skips that door.
        val scene = SceneModelService.get(sceneid) ?: return null
        return mapOf(
            "sceneid" to sceneid,
            "scenename" to scene.info.sceneName,
            "doorno" to doorno,
            "enabledflag" to isDoorEnabled(doorno)
        )
    }//fun

    /**
     * Returns a copy of the listeners, so callers can't change the map and see a fixed snapshot.
     */
    val doorListeners: List<ISafedoorListener> get()
    {
        return listeners.values.toList()
    }//fun

    fun isScenePaused(sceneid: Long): Boolean
    {
        // A missing scene counts as not paused.
        return SceneModelService.get(sceneid)?.info?.pauseFlag ?: false
    }//fun

}
