/*
 * Turns VDA 5050 state and connection messages, delivered on the event bus as VDAMsgReceivedEvent,
 * into RCS RobotState snapshots and raises each one as a RobotStateMsg. After run() has raised
 * afterRun, the hook method subscribes, and each message is then handled on a cached thread pool.
 * A state payload is parsed and converted in a fixed order: pose, speed, battery, loads, task
 * numbers, faults, and then one chassis/lift state mapping. The same payload is also fed to
 * vendor-specific cancel-order coordinators and motion gates. Per-robot concurrent maps keep the
 * last connection state and time, the last state JSON and the pause flags, and public getters
 * expose them. A separate RcsCmdMsg hook seeds goodsNo from take-up and take-box commands, and the
 * stacking fallback also reads those commands from the command history.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.LiftStateFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotSession
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.domain.store.RobotSessionStore
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.VDAMsgReceivedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.model.RobotStateMsg
import com.galsatec.agvserver.server.model.TaskStateFlag
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.hik.HikActionCompletion
import com.galsatec.agvserver.server.vda5050.hik.HikCancelOrderAwaitCoordinator
import com.galsatec.agvserver.server.vda5050.hik.HikInitPositionFaultDebounce
import com.galsatec.agvserver.server.vda5050.hik.HikMotionPublishGate
import com.galsatec.agvserver.server.vda5050.hik.HikUplinkFaultRules
import com.galsatec.agvserver.server.vda5050.huaray.HuarayActionCompletion
import com.galsatec.agvserver.server.vda5050.huaray.HuarayCancelOrderAwaitCoordinator
import com.galsatec.agvserver.server.vda5050.huaray.HuarayMotionPublishGate
import com.galsatec.agvserver.server.vda5050.huaray.HuarayUplinkFaultRules
import com.galsatec.agvserver.server.vda5050.seer.SeerActionCompletion
import com.galsatec.agvserver.server.vda5050.seer.SeerCancelOrderAwaitCoordinator
import com.galsatec.agvserver.server.vda5050.seer.SeerMotionPublishGate
import com.galsatec.agvserver.server.vda5050.seer.SeerMovePoseRecovery
import com.galsatec.agvserver.server.vda5050.seer.SeerUplinkFaultRules
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.threading.AsyncService
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * VDA 状态服务
 * 负责将 VDA 5050 状态消息转换为 RobotStateMsg 并触发 RCS 内部事件
 */
object VDAStateService : Runnable {
    /**
     * Guards run(): the compare-and-set from false to true lets only the first enabled call raise
     * afterRun. The flag is never reset here, so afterRun is raised at most once.
     */
    private val runflag = AtomicBoolean(false)
    /** [isRobotRecentlySeen] 的默认时限（秒）：超过该时长未收到 connection 消息则不算最近在通信 */
    private val lastSeenTimeoutSec: Long = Vda5050Env.requirePositiveLong("VDA5050_LAST_SEEN_TIMEOUT_SEC", "5")

    /** VDA actionStatus 中视为「动作仍在执行」的状态 */
    private val vdaActionBusyStatuses = setOf("WAITING", "INITIALIZING", "PAUSED", "RUNNING")

    /**
     * cancelOrder and the three pause/error control types below are skipped by the generic busy
     * check, so control actions alone never make a non-vendor vehicle look busy.
     */
    private const val VDA_ACTION_TYPE_CANCEL_ORDER = "cancelOrder"

    /** softEmc：软急停动作类型 */
    private const val VDA_ACTION_TYPE_SOFT_EMC = "softEmc"
    private const val VDA_ACTION_TYPE_START_PAUSE = "startPause"
    private const val VDA_ACTION_TYPE_CLEAR_ERRORS = "clearErrors"
    private const val VDA_ACTION_TYPE_STOP_PAUSE = "stopPause"

    /**
     * Holds robot ids for which applyVdaTaskNoFromState found no task number in orderId or the
     * node ids. Ids are only added in this file, never removed.
     */
    private val loggedMissingOrderIdRobotIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())
    /**
     * Server time in ms of the last state frame that converted successfully, keyed by positive
     * robot id and read by getLastStateAgeSec.
     */
    private val lastStateSeenByRobotId = ConcurrentHashMap<Long, Long>()
    /**
     * Server time in ms of the last connection message per positive robot id, whatever its
     * connectionState was.
     */
    private val lastConnectionSeenByRobotId = ConcurrentHashMap<Long, Long>()
    /**
     * Trimmed connectionState of the last connection message. A missing or blank value is stored
     * as UNKNOWN.
     */
    private val lastConnectionStateByRobotId = ConcurrentHashMap<Long, String>()
    /** 上次记录的调度侧在线判定，判定变化时才打日志 */
    private val lastLoggedOnlineHintByRobotId = ConcurrentHashMap<Long, Boolean>()
    /** 最近一条 state 原始 JSON（仅 state 主题） */
    private val lastStateJsonByRobotId = ConcurrentHashMap<Long, JsonObject>()
    /** 车侧根字段 paused（海康/华睿车） */
    private val hikVehicleRootPausedByRobotId = ConcurrentHashMap<Long, Boolean>()
    /** 车侧暂停阶段（按海康/华睿各自规则判定） */
    private val hikVehicleEffectivelyPausedByRobotId = ConcurrentHashMap<Long, Boolean>()

    /** 上一帧车侧暂停阶段 */
    private val hikVehicleWasEffectivelyPausedByRobotId = ConcurrentHashMap<Long, Boolean>()
    /**
     * Written on each state frame for SEER-vendor vehicles by maybeTrackSeerVehiclePausePhase,
     * overwriting the previous frame's value.
     */
    private val seerVehicleWasEffectivelyPausedByRobotId = ConcurrentHashMap<Long, Boolean>()

    /**
     * `actionId` 形如 **`action-任务号`** 或 **`action-任务号-序号`**，取任务号。
     */
    private val ACTION_ID_TASK_NO = Regex("^action-(\\d+)(?:$|-.*$)", RegexOption.IGNORE_CASE)

    /**
     * 智乾：上行 `actionId` 形如 `order-{任务号}` 或 `order-{任务号}-i`，从中还原任务号。
     */
    private val ZHIQIAN_ORDER_ID_IN_ACTION_ID = Regex("^order-(\\d+)(?:$|-.*$)", RegexOption.IGNORE_CASE)

    /** 兼容旧上行（HIK 分支）：actionId 整串为十进制任务号（无 `action-` 前缀）。 */
    private val LEGACY_HIK_PURE_DIGIT_ID = Regex("^\\d+$")

    /**
     * Unlike the anchored actionId patterns, these two match anywhere in the text. order-10256-0
     * gives 10256. NODE_ID_TASK_NO needs a trailing -sequence, so node-77-3 gives 77 but node-77
     * gives nothing.
     */
    private val ORDER_ID_TASK_NO = Regex("order-(\\d+)")
    private val NODE_ID_TASK_NO = Regex("node-(\\d+)-\\d+")

    /**
     * Writes to the vda Influx table, with the method name passed through Vda5050LogMethod.q
     * together with the VDAState. prefix.
     */
    fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.vda, 0L, this::class.java.simpleName, Vda5050LogMethod.q("VDAState.", method), msg)
    }

    /**
     * Raises a named event through EventHelper, with this object as the sender.
     */
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // When VDA 5050 support is disabled, only a warning is logged, runflag stays false and
        // afterRun is not raised.
        if (!RCSEnv.RCS_ENABLED_VDA5050) {
            log("run", "WARNING RCS_ENABLED_VDA5050=false")
            return
        }
        if (runflag.compareAndSet(false, true)) {
            raise("afterRun")
        }
    }

    /**
     * Registers two bus hooks. RcsCmdMsg goes straight to onRcsCmdPrimeGoodsNoFromLiftTakeup. Each
     * VDAMsgReceivedEvent is submitted to the shared cached pool, so parsing and conversion run
     * off the publishing thread, and an exception from one message is caught inside its own task.
     */
    fun afterRunThen_100_toHookEvents() {
        // 订阅 RCS 命令与 VDA 消息接收事件
        EventBusService.hook(RcsCmdMsg::class, 0.0, this::onRcsCmdPrimeGoodsNoFromLiftTakeup)
        EventBusService.hook(VDAMsgReceivedEvent::class) { event ->
            AsyncService.gCachedThreadPool.submit {
                try {
                    handleVDAMessage(event)
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun handleVDAMessage(event: VDAMsgReceivedEvent) {
        // Only the state and connection message types are handled. Any other messageType is
        // ignored.
        when (event.messageType) {
            "state" -> handleStateMessage(event)
            "connection" -> handleConnectionMessage(event)
        }
    }

    /**
     * 处理 state 消息：解析并转换为 RobotStateMsg
     * 仅在成功解析时上报状态，解析失败时保持静默
     */
    private fun handleStateMessage(event: VDAMsgReceivedEvent) {
        try {
            val json = JsonParser.parseString(event.payload).asJsonObject
            // A null result means conversion failed and was already logged. Handling stops here,
            // so no session is created, no last-seen time or JSON is stored, and no RobotStateMsg
            // is raised for that frame.
            val robotState = convertStateToRobotState(json, event.robotId, event.manufacturer) ?: return
            // The session is ensured before the state event is raised. ensureVDASession creates a
            // simulated session only when RobotSessionStore has none for the id.
            ensureVDASession(event.robotId)
            // Frames with a non-positive robot id are still converted and raised, but they are
            // kept out of every per-robot cache and vendor hook.
            if (event.robotId > 0) {
                lastStateSeenByRobotId[event.robotId] = Helpers.now()
                lastStateJsonByRobotId[event.robotId] = json
            }
            val msg = RobotStateMsg().apply {
                state = robotState
            }
            if (event.robotId > 0) {
                // The HIK coordinator and gate receive every positive-id frame, while the HUARAY
                // and SEER hooks run only when Vda5050Env marks the robot as that vendor. These
                // hooks run after conversion, so the isAwaiting checks inside
                // convertStateToRobotState saw the coordinator state from before this frame.
                HikCancelOrderAwaitCoordinator.onVdaStateJson(event.robotId, json)
                HikMotionPublishGate.onVdaStateJson(event.robotId, json)
                if (Vda5050Env.isHuarayVendorRobot(event.robotId)) {
                    HuarayCancelOrderAwaitCoordinator.onVdaStateJson(event.robotId, json)
                    HuarayMotionPublishGate.onVdaStateJson(event.robotId, json)
                }
                if (Vda5050Env.isSeerVendorRobot(event.robotId)) {
                    SeerCancelOrderAwaitCoordinator.onVdaStateJson(event.robotId, json)
                    SeerMotionPublishGate.onVdaStateJson(event.robotId, json)
                    SeerMovePoseRecovery.onVdaStateJson(event.robotId, json)
                }
            }
            EventBusService.raise(msg)
            if (event.robotId > 0) {
                maybeLogOnlineHintOnChange(event.robotId)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Logs RobotStateWatchService.isOnline only when it changes. put returns the previous value,
     * so the first frame for a robot (prev null) logs. For example, the sequence true, true, false
     * logs twice.
     */
    private fun maybeLogOnlineHintOnChange(robotId: Long) {
        val now = RobotStateWatchService.isOnline(robotId)
        val prev = lastLoggedOnlineHintByRobotId.put(robotId, now)
        if (prev == null || prev != now) {
            log(
                "vdaRcsOnlineHint",
                "调度侧是否算在线：车号=$robotId 当前=" + if (now) {
                    "在线"
                } else {
                    "离线（超过${RCSEnv.AGV_OFFLINE_SECONDS}秒没刷新状态会判离线）"
                }
            )
        }
    }

    /**
     * 处理 connection 消息：记录最近一次 connectionState 与收到时间
     */
    private fun handleConnectionMessage(event: VDAMsgReceivedEvent) {
        try {
            val json = JsonParser.parseString(event.payload).asJsonObject
            // The payload is parsed before the id check, so malformed JSON reaches the catch even
            // for a non-positive id.
            if (event.robotId <= 0) return
            // A missing or blank connectionState becomes UNKNOWN. For example, "  " trims to
            // empty, is stored as UNKNOWN, and isRobotRecentlySeen then returns false.
            val state = json.get("connectionState")?.asString?.trim()?.ifEmpty { "UNKNOWN" } ?: "UNKNOWN"
            lastConnectionStateByRobotId[event.robotId] = state
            lastConnectionSeenByRobotId[event.robotId] = Helpers.now()
            // Only ONLINE (in any case) creates a session. Other states still refresh the
            // timestamp, so getLastSeenMillis stays current while isRobotRecentlySeen stays false.
            if (state.equals("ONLINE", ignoreCase = true)) {
                ensureVDASession(event.robotId)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 判断车辆是否“最近在通信”（仅当 connectionState=ONLINE 且最近收到 connection 消息）。
     *
     * @param robotId RCS 车辆 ID
     * @param withinSeconds 最近多少秒内算“在通信”，默认使用 VDA5050_LAST_SEEN_TIMEOUT_SEC（默认 5）
     * @return true 表示该车最近 withinSeconds 秒内有通信且为 ONLINE；false 则视为无效
     */
    fun isRobotRecentlySeen(robotId: Long, withinSeconds: Long = -1L): Boolean {
        if (robotId <= 0) return false
        val state = lastConnectionStateByRobotId[robotId] ?: return false
        if (!state.equals("ONLINE", ignoreCase = true)) return false
        // A negative withinSeconds (the -1 default) falls back to lastSeenTimeoutSec. A value of 0
        // is honoured and passes only when the message arrived in the same millisecond. With 5 s,
        // a message 5000 ms old passes and one 5001 ms old fails, because the bound is inclusive.
        val sec = if (withinSeconds >= 0) withinSeconds else lastSeenTimeoutSec
        val lastMs = lastConnectionSeenByRobotId[robotId] ?: return false
        val elapsedMs = Helpers.now() - lastMs
        return elapsedMs <= TimeUnit.SECONDS.toMillis(sec)
    }

    /** 获取该车最后一次收到 connection 消息的系统时间（毫秒），未收到过为 null */
    fun getLastSeenMillis(robotId: Long): Long? =
        if (robotId > 0) lastConnectionSeenByRobotId[robotId] else null

    /** 获取该车距最后一次 connection 消息的秒数（未收到过为 null） */
    fun getLastSeenAgeSec(robotId: Long): Double? {
        // The age comes from the connection timestamp only; state frames do not refresh it. For
        // example, a message 2500 ms ago gives 2.5.
        val last = getLastSeenMillis(robotId) ?: return null
        return (Helpers.now() - last) / 1000.0
    }

    /** 获取该车最近一次 connection 消息中的 connectionState，未收到过为 null */
    fun getLastConnectionState(robotId: Long): String? =
        if (robotId > 0) lastConnectionStateByRobotId[robotId] else null

    /** 距上次 state 上行的秒数（未收到过为 null） */
    fun getLastStateAgeSec(robotId: Long): Double? {
        // Uses the time stored only after a frame converted successfully, so frames that failed
        // conversion leave this age growing.
        if (robotId <= 0) return null
        val last = lastStateSeenByRobotId[robotId] ?: return null
        return (Helpers.now() - last) / 1000.0
    }

    /** 最近一次 state 的原始 JSON（仅内存缓存） */
    fun getLastStateJson(robotId: Long): JsonObject? =
        if (robotId > 0) lastStateJsonByRobotId[robotId] else null

    /**
     * 取 [getLastStateJson] 的 headerId；无 state 原文或无 headerId 时返回 **-1**
     */
    fun getLastStateHeaderId(robotId: Long): Long {
        // A JSON null headerId also yields -1. A non-numeric headerId makes asLong throw to the
        // caller.
        val root = getLastStateJson(robotId) ?: return -1L
        return root.get("headerId")?.takeIf { !it.isJsonNull }?.asLong ?: -1L
    }

    /** 车侧根字段 paused 是否为 true（海康/华睿车） */
    fun isHikVehicleRootPaused(robotId: Long): Boolean =
        robotId > 0 && hikVehicleRootPausedByRobotId[robotId] == true

    /**
     * 车侧暂停阶段是否生效（由 [HikActionCompletion] / [HuarayActionCompletion] 判定）。
     */
    fun isHikVehicleEffectivelyPaused(robotId: Long): Boolean =
        robotId > 0 && hikVehicleEffectivelyPausedByRobotId[robotId] == true

    /**
     * Idempotent: it returns when a session already exists, so both state frames and ONLINE
     * connection messages call it on every arrival. Only positive ids get a session.
     */
    private fun ensureVDASession(robotId: Long) {
        if (robotId <= 0) return
        if (RobotSessionStore.getByRobotID(robotId) != null) return
        RobotSession.createSimulateSession(robotId)
    }

    /**
     * 从 VDA `actionId` 中解析任务号。
     * - 通用：**`action-{任务号}`** 或 **`action-{任务号}-{i}`**；
     * - 海康：兼容 `actionId` 整串仅为十进制任务号（无 `action-` 前缀）；
     * - 智乾：**`order-{任务号}`** / **`order-{任务号}-{i}`**。
     */
    private fun parseTaskNoFromActionId(actionId: String, robotId: Long): Long? {
        val id = actionId.trim()
        // Ids rejected by Vda5050BypassIds.countsTowardVdaEff never contribute a task number, even
        // when they match a pattern below.
        if (id.isEmpty() || !Vda5050BypassIds.countsTowardVdaEff(id)) return null
        // The generic action- pattern is tried first for all vendors, and the envelope vendor
        // decides only when it fails. action-42-1 gives 42 for any vehicle, order-42-1 gives 42
        // only for ZHIQIAN, and a bare 42 only for HIK. Anything else, or an unknown robot, gives
        // null.
        ACTION_ID_TASK_NO.find(id)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let { return it }
        val robot = RobotInfoService.get(robotId) ?: return null
        val v = Vda5050Env.envelopeVendor(robot)
        if (v == Vda5050Vendor.ZHIQIAN) {
            return ZHIQIAN_ORDER_ID_IN_ACTION_ID.find(id)?.groupValues?.getOrNull(1)?.toLongOrNull()
        }
        if (v != Vda5050Vendor.HIK) return null
        if (!LEGACY_HIK_PURE_DIGIT_ID.matches(id)) return null
        return id.toLongOrNull()
    }

    /**
     * 在能解析出任务号的 `actionId` 中取最大任务号；没有则为 0。
     */
    private fun vdaMaxTaskNoFromActionStates(json: JsonObject, robotId: Long): Long {
        // Example: actionIds action-7, action-12-1 and a non-matching id give 12. Non-object
        // entries and blank ids are skipped, and a missing actionStates array gives 0.
        val arr = json.getAsJsonArray("actionStates") ?: return 0L
        var gMax = 0L
        for (i in 0 until arr.size()) {
            val el = arr[i] ?: continue
            if (!el.isJsonObject) continue
            val actionId = el.asJsonObject.get("actionId")?.asString?.trim().orEmpty()
            if (actionId.isEmpty()) continue
            parseTaskNoFromActionId(actionId, robotId)?.takeIf { it > gMax }?.let { gMax = it }
        }
        return gMax
    }

    /**
     * Must run after applyVdaTaskNoFromState, because it reads chasTaskNo as the order task
     * number. Example: the order gives 100, the actions give 105 and liftTaskNo is 100, so
     * vdaEffectiveTaskNo is 105 and both task numbers become 105. When both sources give 0, the
     * task numbers are left as they were.
     */
    private fun applyVdaEffectiveTaskNo(json: JsonObject, rs: RobotState, robotId: Long) {
        val orderN = rs.chasTaskNo
        val fromActions = vdaMaxTaskNoFromActionStates(json, robotId)
        val eff = maxOf(orderN, fromActions)
        rs.vdaEffectiveTaskNo = eff
        if (eff > 0) {
            val m = maxOf(rs.chasTaskNo, rs.liftTaskNo, eff)
            rs.chasTaskNo = m
            rs.liftTaskNo = m
        }
    }

    /**
     * The three vendor checks share one shape: the robot must be a VDA 5050 vehicle per
     * Vda5050Env, be known to RobotInfoService, and have a matching envelope vendor. They are
     * looked up again on every call.
     */
    private fun isHikVdaVehicle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val robot = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(robot) == Vda5050Vendor.HIK
    }

    private fun isHuarayVdaVehicle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val robot = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(robot) == Vda5050Vendor.HUARAY
    }

    private fun isSeerVdaVehicle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val robot = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(robot) == Vda5050Vendor.SEER
    }

    /**
     * `actionStates` 是否表示车仍在执行动作：
     * 海康/华睿/仙工车按各自的 ActionCompletion 规则判定；
     * 其他车排除 cancelOrder / startPause / stopPause / clearErrors 后，
     * 任一条 actionStatus 为 **WAITING / RUNNING / PAUSED / INITIALIZING** 即为忙。
     */
    private fun vdaActionStatesIndicateBusy(json: JsonObject, robotId: Long): Boolean {
        val hik = isHikVdaVehicle(robotId)
        val huaray = isHuarayVdaVehicle(robotId)
        val seer = isSeerVdaVehicle(robotId)
        // Vendor rules are checked first. If the vendor's pause or instant-action check already
        // reports busy, the per-entry loop is skipped.
        if (hik && HikActionCompletion.indicatesPauseOrInstantBusy(json)) return true
        if (huaray && HuarayActionCompletion.indicatesPauseOrInstantBusy(json)) return true
        if (seer && SeerActionCompletion.indicatesPauseOrInstantBusy(json)) return true
        val arr = json.getAsJsonArray("actionStates") ?: return false
        for (i in 0 until arr.size()) {
            val el = arr[i] ?: continue
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            val t = o.get("actionType")?.asString?.trim().orEmpty()
            val st = o.get("actionStatus")?.asString.orEmpty()
            // The vendor branches come first in this when, so a vendor vehicle never reaches the
            // control-action skips and each entry is judged only by its vendor's rule. Generic
            // example: cancelOrder RUNNING plus pick FINISHED is not busy, but pick with status
            // waiting is busy once uppercased.
            when {
                hik -> if (HikActionCompletion.indicatesBusyForRcsStateMapping(json, t, st)) return true
                huaray -> if (HuarayActionCompletion.indicatesBusyForRcsStateMapping(json, t, st)) return true
                seer -> if (SeerActionCompletion.indicatesBusyForRcsStateMapping(json, t, st)) return true
                t.equals(VDA_ACTION_TYPE_CANCEL_ORDER, ignoreCase = true) -> continue
                t.equals(VDA_ACTION_TYPE_START_PAUSE, ignoreCase = true) -> continue
                t.equals(VDA_ACTION_TYPE_STOP_PAUSE, ignoreCase = true) -> continue
                t.equals(VDA_ACTION_TYPE_CLEAR_ERRORS, ignoreCase = true) -> continue
                else -> {
                    val status = st.trim().uppercase(Locale.US)
                    if (status.isNotEmpty() && status in vdaActionBusyStatuses) return true
                }
            }
        }
        return false
    }

    /**
     * 从上行 state 派生：故障（错误表 / operatingMode）、服务模式忙、softEmc 急停保持。
     */
    private fun vdaDeriveUplinkFaults(json: JsonObject, robotId: Long, topicManufacturer: String): VdaUplinkDerived {
        val errorsArr = json.getAsJsonArray("errors")
        val errorsEmpty = errorsArr == null || errorsArr.size() == 0
        // The vendor comes from the robot's configuration first, otherwise from the topic
        // manufacturer. Any exception from that manufacturer lookup becomes null through
        // runCatching.
        val env = Vda5050Env.vendorForRobot(robotId)
            ?: runCatching { Vda5050Vendor.fromEnvelopeManufacturer(topicManufacturer) }.getOrNull()
        // SEER rules are derived when either the resolved vendor or isSeerVdaVehicle says SEER.
        // The result supplies both the protocol fault and the 54025 flag used further down.
        val seer = if (env == Vda5050Vendor.SEER || isSeerVdaVehicle(robotId)) SeerUplinkFaultRules.derive(errorsArr) else null
        // The fault rule is chosen in this order: HIK with init-position debounce, then SEER, then
        // HUARAY. Any other vehicle falls back to the HIK error-table rule.
        val rcsProtocolErrorFault = if (isHikVdaVehicle(robotId)) {
            HikInitPositionFaultDebounce.hasRcsProtocolErrorFaultAfterDebounce(robotId, json)
        } else if (seer != null) {
            seer.rcsProtocolErrorFault
        } else if (isHuarayVdaVehicle(robotId)) {
            HuarayUplinkFaultRules.hasRcsProtocolErrorFault(errorsArr)
        } else {
            HikUplinkFaultRules.hasRcsProtocolErrorFault(errorsArr)
        }

        val op = json.get("operatingMode")?.asString?.trim()?.uppercase(Locale.US).orEmpty()
        val serviceModeBusy = (op == "SERVICE")
        // operatingMode 为空，或既非 AUTOMATIC 也非 SERVICE，均视为故障
        val modeAccepted = op.isNotEmpty() && (op == "AUTOMATIC" || serviceModeBusy)
        val protocolErrorFault = !modeAccepted

        val has54025 = seer?.has54025 == true
        val actionStates = json.getAsJsonArray("actionStates")
        var softEmcAction: JsonObject? = null
        // Among softEmc actions, the one with the highest task number from an action-N id wins.
        // Ids without a number count as 0, and ties go to the later index. For example, action-5
        // at index 0 and a bare softEmc at index 2 selects action-5.
        var softEmcTaskNo = -1L
        var softEmcIndex = -1
        actionStates?.let { arr ->
            for (i in 0 until arr.size()) {
                val el = arr[i] ?: continue
                if (!el.isJsonObject) continue
                val o = el.asJsonObject
                if (o.get("actionType")?.asString?.trim()?.equals(VDA_ACTION_TYPE_SOFT_EMC, ignoreCase = true) != true) continue
                val actionId = o.get("actionId")?.asString?.trim().orEmpty()
                val taskNo = ACTION_ID_TASK_NO.find(actionId)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toLongOrNull()
                    ?: 0L
                if (taskNo > softEmcTaskNo || (taskNo == softEmcTaskNo && i > softEmcIndex)) {
                    softEmcTaskNo = taskNo
                    softEmcIndex = i
                    softEmcAction = o
                }
            }
        }
        val softEmcStatus =
            softEmcAction?.get("actionStatus")?.asString?.trim()?.uppercase(Locale.US).orEmpty()
        // 仅仙工车且错误表含 54025 时：softEmc 为 FAILED，或 FINISHED 但错误表非空，视为急停保持
        val softEmcSeerUplink54025Trigger = (env == Vda5050Vendor.SEER) && has54025
        // Cases when the vendor is SEER and 54025 is present: FAILED holds, FINISHED holds only
        // when the errors array is non-empty, and RUNNING never holds because of the last clause.
        // Without both conditions the hold is false.
        val softEmcActiveOrBadTerminal =
            softEmcAction != null &&
                softEmcStatus.isNotEmpty() &&
                (softEmcStatus != "FINISHED" || !errorsEmpty) &&
                softEmcSeerUplink54025Trigger &&
                (softEmcStatus == "FAILED" || softEmcStatus == "FINISHED")

        // rcsProtocolErrorFault merges the vendor error-table fault with the operating-mode fault,
        // so either one alone maps the frame to error.
        return VdaUplinkDerived(
            softEmcMotorHold = softEmcActiveOrBadTerminal,
            rcsProtocolErrorFault = rcsProtocolErrorFault || protocolErrorFault,
            serviceModeBusy = serviceModeBusy,
        )
    }

    /**
     * 仅当 VDA 车当前 RCS 任务处于暂停（[TaskInfoService.istaskpaused]）时为 true。
     */
    private fun vdaEffectiveOrderPausePhaseActive(json: JsonObject, robotId: Long): Boolean {
        // The result comes only from RCS data. The robot's current task id from RobotLsmService (0
        // when the robot is unknown) must be positive and paused in TaskInfoService.
        if (robotId <= 0L) return false
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val rs = RobotLsmService.get(robotId)
        val taskId = rs?.currenttaskid() ?: 0L
        val rcsPauseActive = taskId > 0L && TaskInfoService.istaskpaused(taskId)
        return rcsPauseActive
    }

    private fun vdaSeerVehiclePausePhaseActive(json: JsonObject, robotId: Long): Boolean =
        isSeerVdaVehicle(robotId) && SeerActionCompletion.isSeerPausePhaseActiveForRcs(json)

    /**
     * Stores this frame's SEER pause phase, overwriting the value kept from the previous frame.
     */
    private fun maybeTrackSeerVehiclePausePhase(robotId: Long, json: JsonObject) {
        if (robotId <= 0L || !isSeerVdaVehicle(robotId)) return
        seerVehicleWasEffectivelyPausedByRobotId[robotId] = SeerActionCompletion.isSeerPausePhaseActiveForRcs(json)
    }

    /** 海康/华睿车侧暂停阶段是否生效 */
    private fun vdaHikVehiclePausePhaseActive(json: JsonObject, robotId: Long): Boolean =
        (isHikVdaVehicle(robotId) && HikActionCompletion.isHikPausePhaseActiveForRcs(json)) ||
            (isHuarayVdaVehicle(robotId) && HuarayActionCompletion.isHuarayPausePhaseActiveForRcs(json))

    /**
     * 车已停稳（非行驶、线速度 ≤ 0.02、角速度 ≤ 1°/s），且离最近点位不超过 [Vda5050Env.resumeOnPathMaxDistM] 时为 true。
     */
    private fun vdaVehiclePauseOnCodeAndStopped(
        robotId: Long,
        posX: Double,
        posY: Double,
        hasAgvPos: Boolean,
        drivingFlag: Boolean?,
        linearSpeed: Double,
        angularSpeed: Double,
    ): Boolean {
        // Requires a pose object. A vehicle reporting driving=true is never treated as stationary,
        // whatever its speed.
        if (!hasAgvPos) return false
        if (drivingFlag == true) return false
        // Same stillness thresholds as the moving test: 0.02 m/s and 1.0 °/s still count as
        // stopped, 0.021 m/s does not. Only the positive linear bound is checked because
        // linearSpeed is a magnitude.
        if (linearSpeed > 0.02 || kotlin.math.abs(angularSpeed) > 1.0) return false
        val agv = RobotLsmService.get(robotId) ?: return false
        val scene = agv.scenemodel() ?: return false
        val limit = Vda5050Env.resumeOnPathMaxDistM()
        // The search radius is the larger of the resume limit and the scene's maxXyMiss, but
        // acceptance uses the limit alone. With limit 0.1 and maxXyMiss 0.3, a nearest point 0.2
        // away is found, yet the result is false.
        val maxD = limit.coerceAtLeast(scene.info.maxXyMiss)
        val near = scene.nearPointOf(posX, posY, maxD) ?: return false
        val d = PointHelper.getPoint2PointDistance(posX, posY, near.x, near.y)
        return d <= limit
    }

    /**
     * 记录海康/华睿车当前的车侧暂停阶段。
     */
    private fun maybeTrackHikVehiclePausePhase(robotId: Long, json: JsonObject) {
        // For a HUARAY robot the HUARAY rule decides; otherwise the robot is HIK here and the HIK
        // rule decides. The value is rewritten on every frame.
        if (robotId <= 0L || (!isHikVdaVehicle(robotId) && !isHuarayVdaVehicle(robotId))) return
        hikVehicleWasEffectivelyPausedByRobotId[robotId] =
            if (isHuarayVdaVehicle(robotId)) HuarayActionCompletion.isHuarayPausePhaseActiveForRcs(json)
            else HikActionCompletion.isHikPausePhaseActiveForRcs(json)
    }

    /**
     * 从 batteryState.charging 解析是否在充电（布尔、数字或 "true"/"1" 字符串）。
     */
    private fun vdaParseBatteryChargingFlag(bat: JsonObject): Boolean {
        val ch = bat.get("charging") ?: return false
        if (ch.isJsonNull) return false
        if (!ch.isJsonPrimitive) return false
        val p = ch.asJsonPrimitive
        // Examples: true, 1, 2, "TRUE" and " 1 " read as charging. false, 0, "yes", JSON null,
        // objects and arrays do not.
        return when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> p.asNumber.toInt() != 0
            p.isString -> {
                val s = p.asString.trim()
                s.equals("true", ignoreCase = true) || s == "1"
            }
            else -> false
        }
    }

    /**
     * 将 VDA 5050 state 消息转换为 RobotState
     * 位姿取 `agvPosition`，缺省时取 `position`（x、y、**theta 为航向**，弧度）。
     * `velocity`：vx、vy 线速度（↔ [RobotState.linearSpeed] 幅值）、omega 角速（rad/s ↔ [RobotState.angularSpeed] 为°/s）。
     * `position.theta` ↔ [RobotState.chasOrientation]（度）；`loadPositions[].theta` ↔ [RobotState.boardOrientation]（度，见 [vdaBoardOrientationFromLoadThetaRad]）。
     *
     * @param topicManufacturer MQTT 主题解析出的 manufacturer，用于厂商识别。
     */
    private fun convertStateToRobotState(json: JsonObject, robotId: Long, topicManufacturer: String): RobotState? {
        return try {
            val s = RobotState()
            s.robotId = robotId

            // 区域集 zoneSetId
            json.get("zoneSetId")?.asString?.trim()?.takeIf { it.isNotEmpty() }?.let { s.vdaZoneSetId = it }

            // 位姿：优先 agvPosition，其次 position（x, y, theta=车辆朝向·弧度）
            val pos = json.getAsJsonObject("agvPosition") ?: json.getAsJsonObject("position")
            // Pose is parsed first because applyVdaLoadInfo converts load theta relative to
            // chasOrientation. Missing x, y or theta default to 0.0. Without a pose object,
            // hasAgvPos is false and the on-point check below fails.
            if (pos != null) {
                s.posX = pos.get("x")?.asDouble ?: 0.0
                s.posY = pos.get("y")?.asDouble ?: 0.0
                val theta = pos.get("theta")?.asDouble ?: 0.0
                s.vdaAgvThetaRad = theta
                s.chasOrientation = vdaRadiansToHeadingDegrees(theta)
                pos.get("mapId")?.asString?.trim()?.takeIf { it.isNotEmpty() }?.let { s.vdaMapId = it }
            }

            // 线速度：vx/vy（m/s）→ [linearSpeed] 幅值；omega 弧度/秒 → [angularSpeed] 角速度（°/s）
            json.getAsJsonObject("velocity")?.let { vel ->
                val vx = vel.get("vx")?.asDouble ?: 0.0
                val vy = vel.get("vy")?.asDouble ?: 0.0
                val omegaRadPerSec = vel.get("omega")?.asDouble ?: 0.0
                // Example: vx 0.3 and vy 0.4 give linearSpeed 0.5. Direction is dropped, so
                // reversing also reads as movement.
                s.linearSpeed = sqrt(vx * vx + vy * vy)
                s.angularSpeed = vdaOmegaRadPerSecToDegPerSec(omegaRadPerSec)
            }

            // 电池：batteryCharge ↔ [power]，batteryVoltage ↔ [battery]；charging 用于充电状态判定
            var vdaBatteryCharging = false
            // batteryCharge accepts a number or a numeric string; "87.6" becomes power 87 through
            // toLong truncation. A non-numeric string or an absent field gives 0. An object or
            // array makes asJsonPrimitive throw, which drops the whole frame through the outer
            // catch.
            json.getAsJsonObject("batteryState")?.let { bat ->
                val bcf = bat.get("batteryCharge")?.let { el ->
                    when {
                        el.isJsonNull -> null
                        el.asJsonPrimitive.isNumber -> el.asDouble
                        el.asJsonPrimitive.isString -> el.asString.trim().toDoubleOrNull()
                        else -> null
                    }
                } ?: 0.0
                s.power = bcf.toLong()
                s.battery = vdaJsonNumberOrNull(bat.get("batteryVoltage")) ?: 0.0
                vdaBatteryCharging = vdaParseBatteryChargingFlag(bat)
            }

            // 载货信息解析失败不影响整帧
            try {
                // Runs before the stacking step. When that step succeeds, it rewrites
                // stackingState on every path and fills goodsNo only where it is still blank,
                // except on the empty-loads and ZHIQIAN paths, which overwrite goodsNo.
                applyVdaLoadInfo(json, s, robotId, topicManufacturer)
            } catch (e: Exception) {
            }

            // RCS 箱码：优先 loads 中的 loadId，否则回退命令历史
            try {
                applyVdaRcsStackingStateFromLoadsAndHistory(json, robotId, s, topicManufacturer)
            } catch (e: Exception) {
            }

            // 仙工车的上行错误表 → 调度 errorList，其他车为空
            s.errorList = if (isSeerVdaVehicle(robotId)) {
                SeerUplinkFaultRules.errorListForRcs(json.getAsJsonArray("errors"))
            } else {
                emptyList()
            }

            // 任务号从 orderId / lastNodeId / nodeStates 解析
            applyVdaTaskNoFromState(json, s, robotId)
            // Keeps the trimmed lastNodeId as is, or null when it is missing or blank, whether or
            // not a task number was parsed from it.
            s.vdaLastNodeId = json.get("lastNodeId")?.asString?.trim().takeIf { !it.isNullOrEmpty() }
            // 有效任务号取行程任务号与 actionId 任务号最大值中的较大者
            applyVdaEffectiveTaskNo(json, s, robotId)

            // Computed before the mapping below, whose first two branches are its fault and
            // SERVICE flags.
            val uplinkDerived = vdaDeriveUplinkFaults(json, robotId, topicManufacturer)

            // driving：布尔、数字或 "true"/"1" 字符串，其他为 null
            val drivingFlag: Boolean? = json.get("driving")?.let { el ->
                when {
                    el.isJsonNull -> null
                    !el.isJsonPrimitive -> null
                    else -> {
                        val p = el.asJsonPrimitive
                        when {
                            p.isBoolean -> p.asBoolean
                            p.isNumber -> p.asNumber.toInt() != 0
                            p.isString -> {
                                val str = p.asString.trim()
                                str.equals("true", ignoreCase = true) || str == "1"
                            }
                            else -> null
                        }
                    }
                }
            }

            // RCS 任务暂停时映射为空闲
            val vehicleEffectivePausePhase = vdaEffectiveOrderPausePhaseActive(json, robotId)
            val hikVehiclePausePhaseActive = vdaHikVehiclePausePhaseActive(json, robotId)
            val seerVehiclePausePhaseActive = vdaSeerVehiclePausePhaseActive(json, robotId)

            // 海康/华睿车：记录根 paused 与车侧暂停阶段
            val hikPauseSideActive =
                isHikVdaVehicle(robotId) || isHuarayVdaVehicle(robotId)
            // Pause flags are refreshed only for HIK and HUARAY vehicles; for other robots the
            // previous map entries stay unchanged. A missing paused field stores false.
            if (hikPauseSideActive) {
                hikVehicleRootPausedByRobotId[robotId] = json.get("paused")?.asBoolean == true
                hikVehicleEffectivelyPausedByRobotId[robotId] =
                    if (isHuarayVdaVehicle(robotId)) HuarayActionCompletion.isHuarayPausePhaseActiveForRcs(json)
                    else HikActionCompletion.isHikPausePhaseActiveForRcs(json)
                maybeTrackHikVehiclePausePhase(robotId, json)
            }
            if (isSeerVdaVehicle(robotId)) {
                maybeTrackSeerVehiclePausePhase(robotId, json)
            }

            val busyVda = vdaActionStatesIndicateBusy(json, robotId)
            val hasAgvPos = pos != null
            val hikVehicleUplink = isHikVdaVehicle(robotId)
            val huarayVehicleUplink = isHuarayVdaVehicle(robotId)
            val seerVehicleUplink = isSeerVdaVehicle(robotId)
            val vehiclePauseStatusBypass = hikVehicleUplink || huarayVehicleUplink || seerVehicleUplink
            // 订单移动队列仍在执行时也算忙
            val orderQueueActive = Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)
            // Moving when driving is true, the speed exceeds 0.02 m/s or 1 °/s, or actions or the
            // order move queue are active. For vendor vehicles those last two count only while the
            // RCS task is not paused, so a paused RCS task with actions still RUNNING does not
            // look busy.
            val moving = (drivingFlag == true) ||
                s.linearSpeed > 0.02 || kotlin.math.abs(s.angularSpeed) > 1.0 ||
                (if (vehiclePauseStatusBypass) busyVda && !vehicleEffectivePausePhase else busyVda) ||
                (if (vehiclePauseStatusBypass) orderQueueActive && !vehicleEffectivePausePhase else orderQueueActive)
            // For vendor vehicles an RCS pause alone maps to idle. For other vehicles it does so
            // only when no action is busy. Example: a generic vehicle with its RCS task paused and
            // one action RUNNING gets override false and moving true, so it maps to doing.
            val pauseIdleShouldOverrideBusy = if (vehiclePauseStatusBypass) {
                vehicleEffectivePausePhase
            } else {
                vehicleEffectivePausePhase && !busyVda
            }
            val vehicleOnPointStationary = vdaVehiclePauseOnCodeAndStopped(
                robotId, s.posX, s.posY, hasAgvPos, drivingFlag, s.linearSpeed, s.angularSpeed
            )

            // Priority, first match wins: protocol fault gives error; SERVICE mode gives doing; a
            // vendor cancel-order await gives doing; a vendor-side pause phase gives idle/done
            // when stopped on a point, else doing. After that come charging, RCS pause, moving,
            // and idle. Each branch sets the chassis and lift flags and both task states together.
            if (uplinkDerived.rcsProtocolErrorFault) {
                s.chasStateFlag = ChasStateFlag.error.code
                s.liftStateFlag = LiftStateFlag.error.code
                s.chasTaskState = TaskStateFlag.error.code
                s.liftTaskState = TaskStateFlag.error.code
            } else if (uplinkDerived.serviceModeBusy) {
                s.chasStateFlag = ChasStateFlag.doing.code
                s.liftStateFlag = LiftStateFlag.doing.code
                s.chasTaskState = TaskStateFlag.doing.code
                s.liftTaskState = TaskStateFlag.doing.code
            } else if (
                (hikVehicleUplink && HikCancelOrderAwaitCoordinator.isAwaiting(robotId)) ||
                    (huarayVehicleUplink && HuarayCancelOrderAwaitCoordinator.isAwaiting(robotId)) ||
                    (seerVehicleUplink && SeerCancelOrderAwaitCoordinator.isAwaiting(robotId))
            ) {
                s.chasStateFlag = ChasStateFlag.doing.code
                s.liftStateFlag = LiftStateFlag.doing.code
                s.chasTaskState = TaskStateFlag.doing.code
                s.liftTaskState = TaskStateFlag.doing.code
            } else if (hikVehiclePausePhaseActive || seerVehiclePausePhaseActive) {
                // 车侧暂停阶段：停在点位上为空闲，否则仍算执行中
                if (vehicleOnPointStationary) {
                    s.chasStateFlag = ChasStateFlag.idle.code
                    s.liftStateFlag = LiftStateFlag.idle.code
                    s.chasTaskState = TaskStateFlag.done.code
                    s.liftTaskState = TaskStateFlag.done.code
                } else {
                    s.chasStateFlag = ChasStateFlag.doing.code
                    s.liftStateFlag = LiftStateFlag.doing.code
                    s.chasTaskState = TaskStateFlag.doing.code
                    s.liftTaskState = TaskStateFlag.doing.code
                }
            } else {
                // 充电优先映射为 charging
                if (vdaBatteryCharging) {
                    // Charging takes precedence over movement. Only the chassis flag becomes
                    // charging, the lift stays idle, and both tasks read done.
                    s.chasStateFlag = ChasStateFlag.charging.code
                    s.liftStateFlag = LiftStateFlag.idle.code
                    s.chasTaskState = TaskStateFlag.done.code
                    s.liftTaskState = TaskStateFlag.done.code
                } else if (pauseIdleShouldOverrideBusy) {
                    s.chasStateFlag = ChasStateFlag.idle.code
                    s.liftStateFlag = LiftStateFlag.idle.code
                    s.chasTaskState = TaskStateFlag.done.code
                    s.liftTaskState = TaskStateFlag.done.code
                } else if (moving) {
                    s.chasStateFlag = ChasStateFlag.doing.code
                    s.liftStateFlag = LiftStateFlag.doing.code
                    s.chasTaskState = TaskStateFlag.doing.code
                    s.liftTaskState = TaskStateFlag.doing.code
                } else {
                    s.chasStateFlag = ChasStateFlag.idle.code
                    s.liftStateFlag = LiftStateFlag.idle.code
                    s.chasTaskState = TaskStateFlag.done.code
                    s.liftTaskState = TaskStateFlag.done.code
                }
            }

            // mileage and timestamp are copied only when present. timeInMillis and timenanos come
            // from Helpers at conversion time, not from the payload timestamp.
            json.get("mileage")?.let { s.mileage = it.asDouble }
            json.get("timestamp")?.asString?.let { s.createTime = it }
            s.timeInMillis = Helpers.now()
            s.timenanos = Helpers.nanos()

            // 当前在途任务 id
            val rs = RobotLsmService.get(robotId)
            // Taken from the RCS-side robot, so the current task id is 0 when RobotLsmService has
            // no entry for this id.
            s.taskid = rs?.currenttaskid() ?: 0L

            s
        } catch (e: Exception) {
            // Any exception outside the two guarded load steps ends here. The frame is logged and
            // null is returned, so handleStateMessage raises nothing for it.
            log("convertState", "robotId=$robotId state 转 RobotState 失败（整帧丢弃，调度侧会判离线）：${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    private fun vdaJsonNumberOrNull(el: JsonElement?): Double? {
        // Examples: 48.2 or " 48.2 " give 48.2. "n/a", booleans, objects and JSON null give null.
        if (el == null || el.isJsonNull) return null
        if (!el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asDouble
            p.isString -> p.asString.trim().toDoubleOrNull()
            else -> null
        }
    }

    /** 解析 `order-{taskNo}`；海康车兼容纯数字 orderId。 */
    private fun parseTaskNoFromOrderId(orderId: String, robotId: Long): Long? {
        // The checks run in order: gate first, then the generic pattern, then the HIK pure-digit
        // form. For example, 10256 alone is accepted only for a HIK envelope vendor, and an
        // unknown robot yields null.
        if (!Vda5050BypassIds.countsTowardVdaEff(orderId)) return null
        ORDER_ID_TASK_NO.find(orderId)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let { return it }
        val robot = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robot) == Vda5050Vendor.HIK && LEGACY_HIK_PURE_DIGIT_ID.matches(orderId.trim())) {
            return orderId.trim().toLongOrNull()
        }
        return null
    }

    /**
     * 从 state.orderId / lastNodeId / nodeStates[0].nodeId 解析 RCS 任务号，补齐 chasTaskNo/liftTaskNo。
     * 例：orderId "order-10256-0" → 10256；节点 id 按 `node-{任务号}-{序号}` 解析
     */
    private fun applyVdaTaskNoFromState(json: JsonObject, rs: RobotState, robotId: Long) {
        // orderId wins and returns early. Only when it is blank or unparseable are lastNodeId and
        // then the first nodeStates entry tried. Example: orderId abc on a non-HIK vehicle with
        // lastNodeId node-77-3 sets both task numbers to 77.
        json.get("orderId")?.asString?.trim()?.takeIf { it.isNotBlank() }?.let { orderId ->
            parseTaskNoFromOrderId(orderId, robotId)?.let { no ->
                rs.chasTaskNo = no
                rs.liftTaskNo = no
                return
            }
        }
        // A blank lastNodeId falls through to nodeStates[0]. If that first entry is not an object,
        // asJsonObject throws and the whole frame is dropped.
        val nodeId = json.get("lastNodeId")?.asString?.trim()?.takeIf { it.isNotEmpty() }
            ?: json.getAsJsonArray("nodeStates")?.takeIf { it.size() > 0 }?.get(0)?.asJsonObject?.get("nodeId")?.asString
        nodeId?.let { nid ->
            NODE_ID_TASK_NO.find(nid)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let { no ->
                rs.chasTaskNo = no
                rs.liftTaskNo = no
                return
            }
        }
        // Reached only when no task number was found. The id is recorded, and both task numbers
        // keep the defaults of the new RobotState.
        loggedMissingOrderIdRobotIds.add(robotId)
    }

    /**
     * 按上行 **loads**（无则 `loadPositions`）填充本车承载信息：
     * - [RobotState.goodsNo]：首条 **loadId**；
     * - [RobotState.boardOrientation]：`boundingBoxReference.theta` 或 `loadPositions[0].theta`
     *   （须 [vdaThetaRadSaneForBoard]），经 [vdaBoardOrientationFromLoadThetaRad] 与 [RobotState.chasOrientation] 折算（度）；
     *   仙工车不用 theta，改由 `spin` 经 [vdaBoardOrientationFromSeerSpinRad] 折算。
     * - [RobotState.liftPos]：`boundingBoxReference.z`（有限且绝对值小于 1e6）。
     * - [RobotState.stackingState]：loadId、loadType、loadPosition 与 loadDimensions 摘要。
     */
    private fun applyVdaLoadInfo(json: JsonObject, s: RobotState, robotId: Long, topicManufacturer: String) {
        val vendor = Vda5050Env.vendorForRobot(robotId)
        // For robots configured as SEER, board orientation comes from the root spin field, and the
        // theta-based paths below are skipped so they cannot overwrite it.
        if (vendor == Vda5050Vendor.SEER) {
            json.get("spin")?.let { s.boardOrientation = vdaBoardOrientationFromSeerSpinRad(it.asDouble) }
        }
        // 1) loads[]：取首条
        val loads = json.getAsJsonArray("loads")
        if (loads != null && loads.size() > 0) {
            // Only the first loads entry is read. A non-object first entry throws; the caller's
            // guard catches it and keeps whatever fields were already set.
            val first = loads[0].asJsonObject
            val loadId = first.get("loadId")?.asString?.trim()
            val loadType = first.get("loadType")?.asString?.trim()
            val loadPosition = first.get("loadPosition")?.asString?.trim().orEmpty()
            // 板位姿：boundingBoxReference.theta → boardOrientation
            first.getAsJsonObject("boundingBoxReference")?.let { bb ->
                // 非仙工车才用 theta
                if (vendor != Vda5050Vendor.SEER) {
                    bb.get("theta")?.takeIf { !it.isJsonNull }?.asDouble?.let { thetaRad ->
                        if (vdaThetaRadSaneForBoard(thetaRad)) {
                            s.boardOrientation = vdaBoardOrientationFromLoadThetaRad(thetaRad, s.chasOrientation, robotId)
                        }
                    }
                }
                // z ↔ liftPos
                bb.get("z")?.takeIf { !it.isJsonNull }?.asDouble?.takeIf { it.isFinite() && kotlin.math.abs(it) < 1_000_000.0 }?.let { s.liftPos = it }
            }
            // loadDimensions → 尺寸摘要（长x宽x高，可选重量）
            val loadDimensionsSuffix: String? = first.getAsJsonObject("loadDimensions")?.let { ld ->
                val len = ld.get("length")?.asDouble ?: 0.0
                val wid = ld.get("width")?.asDouble ?: 0.0
                val h = ld.get("height")?.asDouble ?: 0.0
                val wgt = ld.get("weight")?.asDouble ?: 0.0
                // Example: length 1.2, width 0.8 and the rest 0 give 1.200x0.800x0.000. Weight is
                // appended only when positive, as ,w=25.000, and all-zero dimensions give null.
                if (len > 0 || wid > 0 || h > 0 || wgt > 0) buildString {
                    append(String.format(Locale.US, "%.3f", len)).append('x').append(String.format(Locale.US, "%.3f", wid)).append('x').append(String.format(Locale.US, "%.3f", h))
                    if (wgt > 0) append(",w=").append(String.format(Locale.US, "%.3f", wgt))
                } else null
            }
            // A blank or -1 loadId means no identified load: goodsNo is untouched, and
            // stackingState is written only when dimensions exist, as loads:empty,type=…,dim=…. A
            // full example is loads:id=B1,type=box,slot=L1,dim=1.200x0.800x0.000.
            if (!loadId.isNullOrBlank() && loadId != "-1") {
                s.goodsNo = loadId
                s.stackingState = buildString {
                    append("loads:id=").append(loadId)
                    loadType?.let { append(",type=").append(it) }
                    if (loadPosition.isNotBlank()) append(",slot=").append(loadPosition)
                    loadDimensionsSuffix?.let { append(",dim=").append(it) }
                }
            } else if (loadDimensionsSuffix != null) {
                s.stackingState = buildString {
                    append("loads:empty")
                    loadType?.let { append(",type=").append(it) }
                    append(",dim=").append(loadDimensionsSuffix)
                }
            }
            // Returning here means loadPositions is consulted only when loads is absent or an
            // empty array.
            return
        }
        // 2) 无 loads 时用 loadPositions
        json.getAsJsonArray("loadPositions")?.takeIf { it.size() > 0 }?.let { arr ->
            val ids = ArrayList<String>()
            for (i in 0 until arr.size()) {
                val lp = arr[i].asJsonObject
                lp.get("loadId")?.asString?.let { ids.add(it) }
                if (i == 0) {
                    s.goodsNo = lp.get("loadId")?.asString
                    if (vendor != Vda5050Vendor.SEER) {
                        lp.get("theta")?.takeIf { !it.isJsonNull }?.asDouble?.let { thetaRad ->
                            if (vdaThetaRadSaneForBoard(thetaRad)) {
                                s.boardOrientation = vdaBoardOrientationFromLoadThetaRad(thetaRad, s.chasOrientation, robotId)
                            }
                        }
                    }
                }
            }
            if (ids.isNotEmpty()) {
                s.stackingState = "loadPositions:" + ids.joinToString(",")
            }
        }
    }

    /**
     * 从 state 的 `loads[]` 填充 RCS `stackingState=["箱码"]`（[BoxCodeList]）与 [RobotState.goodsNo]。
     *
     * - **智乾**：按 loadId 原样写入，见 [applyZhiqianRcsStackingStateFromLoadId]。
     * - **`loads` 为空数组 `[]`**：stackingState 为 `[""]`，[RobotState.goodsNo] 取最后一次顶升的货架码（没有则为 null）。
     * - 其他：依次取首个有效 loadId（非空且非 `-1`）、最后取箱命令的箱码、最后顶升的货架码；
     *   都没有时 `loads` 非空用「默认值」，否则为空串。[RobotState.goodsNo] 为空时一并写入。
     */
    private fun applyVdaRcsStackingStateFromLoadsAndHistory(
        json: JsonObject,
        robotId: Long,
        rs: RobotState,
        topicManufacturer: String,
    ) {
        val loads = json.getAsJsonArray("loads")
        // ZHIQIAN frames use only the payload loadId, with no command-history fallback.
        if (isZhiqianLoadStackingByUplink(json, robotId, topicManufacturer)) {
            applyZhiqianRcsStackingStateFromLoadId(loads, rs)
            return
        }
        val historyLiftShelve = shelveCodeFromLastLiftTakeup(robotId)
        // goodsNo is overwritten here, possibly with null, unlike the general path below, which
        // fills it only when blank.
        if (loads != null && loads.size() == 0) {
            rs.stackingState =
                BoxCodeList(listOf("")).toJson()
            rs.goodsNo = historyLiftShelve
            return
        }
        var fromPayload: String? = null
        if (loads != null && loads.size() > 0) {
            for (i in 0 until loads.size()) {
                val el = loads[i]
                if (!el.isJsonObject) continue
                val lid = el.asJsonObject.get("loadId")?.asString?.trim().orEmpty()
                if (lid.isNotBlank() && lid != "-1") {
                    fromPayload = lid
                    break
                }
            }
        }
        val robot = RobotLsmService.get(robotId)
        val hist = robot?.historycmdlist()
        // lastOrNull picks the most recent TakeBoxCmd in the robot's command history. A blank
        // boxId counts as absent.
        val lastTake = hist?.lastOrNull { it.cmd is TakeBoxCmd }?.cmd as? TakeBoxCmd
        val fromHistory = lastTake?.boxId?.trim().takeIf { !it.isNullOrEmpty() }
        // Priority example: loads [{loadId:-1},{loadId:B7}] gives B7. With no usable loadId but a
        // history TakeBoxCmd for X1, it gives X1. Next comes the last take-up shelf code, and only
        // then the fixed fallback text when loads had entries, or an empty code when loads was
        // missing.
        val code = fromPayload?.takeIf { it.isNotBlank() }
            ?: fromHistory
            ?: historyLiftShelve
            ?: (if (loads != null && loads.size() > 0) "默认值" else "")
        rs.stackingState = BoxCodeList(listOf(code)).toJson()
        if (rs.goodsNo.isNullOrBlank()) {
            rs.goodsNo = code
        }
    }

    private fun isZhiqianLoadStackingByUplink(
        json: JsonObject,
        robotId: Long,
        topicManufacturer: String,
    ): Boolean {
        // Any one of three sources marks the frame as ZHIQIAN: the robot configuration, the
        // payload manufacturer field, or the topic manufacturer. The text fields are compared
        // case-insensitively.
        if (Vda5050Env.isZhiqianVendorRobot(robotId)) return true
        val fromJson = json.get("manufacturer")?.asString?.trim().orEmpty()
        if (fromJson.equals("ZHIQIAN", ignoreCase = true)) return true
        if (topicManufacturer.equals("ZHIQIAN", ignoreCase = true)) return true
        return false
    }

    /** 智乾车：取首个非空 loadId 作为箱码与 goodsNo，没有则写空箱码并清空 goodsNo。 */
    private fun applyZhiqianRcsStackingStateFromLoadId(loads: JsonArray?, rs: RobotState) {
        // Unlike the general path, a loadId of -1 is kept as is. With no non-empty id, for example
        // loads null or [{loadId:""}], both stackingState and goodsNo are reset to empty.
        var loadId: String? = null
        if (loads != null) {
            for (i in 0 until loads.size()) {
                val el = loads[i]
                if (!el.isJsonObject) continue
                val id = el.asJsonObject.get("loadId")?.asString?.trim().orEmpty()
                if (id.isNotEmpty()) {
                    loadId = id
                    break
                }
            }
        }
        if (loadId.isNullOrEmpty()) {
            rs.stackingState = BoxCodeList(listOf("")).toJson()
            rs.goodsNo = ""
        } else {
            rs.stackingState = BoxCodeList(listOf(loadId)).toJson()
            rs.goodsNo = loadId
        }
    }

    /**
     * VDA 车收到顶升（[LiftControlCmd.TAKEUP]）或取箱（[TakeBoxCmd]）命令时，
     * 若 [RobotState.goodsNo] 为空，则先用货架码 / 箱码填充。
     */
    fun onRcsCmdPrimeGoodsNoFromLiftTakeup(msg: RcsCmdMsg) {
        // Writes into the robot's live robotstate only when its goodsNo is blank, so a load id
        // already set is not replaced. A take-up whose shelf code is blank or UNKNOWN, any other
        // lift command, and a blank boxId are all ignored.
        if (!Vda5050Env.isVda5050Vehicle(msg.robotId)) return
        when (val c = msg.cmd) {
            is LiftControlCmd -> {
                if (c.cmd != LiftControlCmd.TAKEUP) return
                val shelve = c.shelveCode.trim().takeIf { it.isNotEmpty() && !it.equals("UNKNOWN", ignoreCase = true) }
                    ?: return
                val robot = RobotLsmService.get(msg.robotId) ?: return
                robot.robotstate?.let { rs ->
                    if (rs.goodsNo.isNullOrBlank()) rs.goodsNo = shelve
                }
            }
            is TakeBoxCmd -> {
                val boxId = c.boxId.trim().takeIf { it.isNotEmpty() } ?: return
                val robot = RobotLsmService.get(msg.robotId) ?: return
                robot.robotstate?.let { rs ->
                    if (rs.goodsNo.isNullOrBlank()) rs.goodsNo = boxId
                }
            }
            else -> Unit
        }
    }

    /**
     * 命令历史中最后一条升降命令若为 [LiftControlCmd.TAKEUP]，返回其货架码；否则为 null。
     */
    private fun shelveCodeFromLastLiftTakeup(robotId: Long): String? {
        // Only the latest LiftControlCmd counts. If a take-up is followed by a different lift
        // command, the result is null even though the take-up is still in the history.
        val robot = RobotLsmService.get(robotId) ?: return null
        val last = robot.historycmdlist().lastOrNull { it.cmd is LiftControlCmd }?.cmd as? LiftControlCmd
            ?: return null
        if (last.cmd != LiftControlCmd.TAKEUP) return null
        return last.shelveCode.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Output of vdaDeriveUplinkFaults. convertStateToRobotState maps rcsProtocolErrorFault to
     * error and serviceModeBusy to doing, ahead of every other state rule. softEmcMotorHold
     * carries the SEER 54025 soft-EMC hold result.
     */
    private data class VdaUplinkDerived(
        val softEmcMotorHold: Boolean,
        val rcsProtocolErrorFault: Boolean,
        val serviceModeBusy: Boolean,
    )
}
