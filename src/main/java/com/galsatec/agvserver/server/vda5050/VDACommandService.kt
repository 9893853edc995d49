package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.BeforeRobotCommandEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.agvcmd.CancelMovingCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ErrorResetCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.RaiseAlarmCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ResetPositionCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SetStackCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SoftStopCmd
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.event.BeforeRcsMovePathReplannedEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskPausingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskResumingEvent
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.schedule.TaskSNService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.event.BeforeVdaCancelOrderEvent
import com.galsatec.agvserver.server.vda5050.event.BeforeVdaStartPauseEvent
import com.galsatec.agvserver.server.vda5050.event.BeforeVdaStopPauseEvent
import com.galsatec.agvserver.server.vda5050.hik.HikCancelCommandHandler
import com.galsatec.agvserver.server.vda5050.hik.HikChargeCommandHandler
import com.galsatec.agvserver.server.vda5050.hik.HikInitPositionCommandHandler
import com.galsatec.agvserver.server.vda5050.hik.HikInitPositionParams
import com.galsatec.agvserver.server.vda5050.hik.HikLiftCommandHandler
import com.galsatec.agvserver.server.vda5050.hik.HikMoveCommandHandler
import com.galsatec.agvserver.server.vda5050.hik.HikMoveOrderService
import com.galsatec.agvserver.server.vda5050.hik.HikPathSupport
import com.galsatec.agvserver.server.vda5050.hik.HikPickDropOrderService
import com.galsatec.agvserver.server.vda5050.hik.HikRotateCommandHandler
import com.galsatec.agvserver.server.vda5050.hik.HikVdaHooks
import com.galsatec.agvserver.server.vda5050.huaray.HuarayCancelCommandHandler
import com.galsatec.agvserver.server.vda5050.huaray.HuarayChargeCommandHandler
import com.galsatec.agvserver.server.vda5050.huaray.HuarayErrorResetCommandHandler
import com.galsatec.agvserver.server.vda5050.huaray.HuarayLiftCommandHandler
import com.galsatec.agvserver.server.vda5050.huaray.HuarayMoveCommandHandler
import com.galsatec.agvserver.server.vda5050.huaray.HuarayPathSupport
import com.galsatec.agvserver.server.vda5050.huaray.HuarayPickDropOrderService
import com.galsatec.agvserver.server.vda5050.huaray.HuarayRotateCommandHandler
import com.galsatec.agvserver.server.vda5050.huaray.HuarayVdaHooks
import com.galsatec.agvserver.server.vda5050.seer.SeerCancelCommandHandler
import com.galsatec.agvserver.server.vda5050.seer.SeerClearErrorCoordinator
import com.galsatec.agvserver.server.vda5050.seer.SeerLiftRevolveCommandHandler
import com.galsatec.agvserver.server.vda5050.seer.SeerLiftSupport
import com.galsatec.agvserver.server.vda5050.seer.SeerMotionPublishGate
import com.galsatec.agvserver.server.vda5050.seer.SeerMoveCommandHandler
import com.galsatec.agvserver.server.vda5050.seer.SeerMoveOrderService
import com.galsatec.agvserver.server.vda5050.seer.SeerPathSupport
import com.galsatec.agvserver.server.vda5050.seer.SeerPickDropOrderService
import com.galsatec.agvserver.server.vda5050.seer.SeerRotateCommandHandler
import com.galsatec.agvserver.server.vda5050.seer.SeerStaleUplinkOrderGate
import com.galsatec.agvserver.server.vda5050.seer.SeerTranslateSupport
import com.galsatec.agvserver.server.vda5050.seer.SeerVdaHooks
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianChargeCommandHandler
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianErrorResetCommandHandler
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianLiftRevolveCommandHandler
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianMoveCommandHandler
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianPathSupport
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianRotateCommandHandler
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianSetStackCommandHandler
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianTakePutCommandHandler
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianVdaHooks
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A single shared instance acts both as the Runnable that starts the VDA 5050 wiring and as the
 * home of every downlink helper, so all callers share its header counters.
 */
object VDACommandService : Runnable {

    /**
     * Flipped from false to true at most once by run(); nothing shown resets it, so "afterRun" is
     * raised at most once per process.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Maps a topic scope, normally the vehicle's topic without its last segment, to its own
     * running headerId sequence. Order and instantActions messages for one vehicle therefore draw
     * from the same counter.
     */
    private val headerIdByVehicle = ConcurrentHashMap<String, AtomicLong>()

    /**
     * These three topic parts are read from Vda5050Env once, when the object is first initialised.
     * Later changes to that configuration are not seen by code that uses these fields.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()
    private val topicInstantActionsSuffix = Vda5050Env.mqttTopicInstantActionsSuffix()

    /**
     * Maximum number of JSON characters kept in one Influx log entry; anything longer is cut by
     * truncateMqttBody.
     */
    private const val mqttDownlinkLogMax = 8000

    /**
     * Every log line from this object goes to InfluxTable.vda under this object's simple class
     * name, with the method name passed through Vda5050LogMethod.q using the "VDACommand." stem.
     */
    fun log(robotId: Long, method: String, msg: Any?) =
        InfluxLogger.log(InfluxTable.vda, robotId, this::class.java.simpleName, Vda5050LogMethod.q("VDACommand.", method), msg)

    /** 当前不写日志。 */
    fun logWithContext(robotId: Long, method: String, msg: Any?) {
    }

    /**
     * Raises a named event with this object as the source; run() uses it to announce "afterRun".
     */
    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)

    /**
     * Instant.toString gives an ISO-8601 UTC timestamp ending in Z, which fills the envelope's
     * timestamp field.
     */
    private fun vdaTimestamp(): String = Instant.now().toString()

    /**
     * Builds the full downlink topic for a vehicle from its RobotInfo, its serial number and the
     * last segment (order or instantActions suffix).
     */
    private fun vdaDownlinkTopic(robotInfo: RobotInfo, serialNumber: String, lastSegment: String): String =
        Vda5050Env.mqttTopic(robotInfo, serialNumber, lastSegment)

    /**
     * Picks the Influx method name from the topic's last segment. For example, stem "mqttDownlink"
     * on a topic ending in the order suffix gives "mqttDownlinkOrder"; the instantActions suffix
     * or the literal "instantAction" gives "mqttDownlinkInstantActions"; any other segment keeps
     * the bare stem.
     */
    private fun mqttInfluxMethodFromTopicSegment(topic: String, logStem: String): String =
        when (topic.substringAfterLast('/')) {
            topicOrderSuffix -> "${logStem}Order"
            topicInstantActionsSuffix, "instantAction" -> "${logStem}InstantActions"
            else -> logStem
        }

    /**
     * 记录已经通过 MQTT 发出去的下行 JSON（与日志字段 topic、json 一致），便于对照真实下发内容。
     */
    private fun logMqttDownlink(robotId: Long, topic: String, json: String) {
        // The JSON is truncated before it is logged, so very large orders do not produce oversized
        // Influx entries; the message that was actually published is not changed.
        val body = truncateMqttBody(json)
        val seg = topic.substringAfterLast('/')
        val hint =
            "已经往 MQTT 发给小车：车号=$robotId 消息类型=$seg（order=路径单 instantActions=即时动作）"
        val method = mqttInfluxMethodFromTopicSegment(topic, "mqttDownlink")
        log(robotId, method, "$hint | topic=$topic | json=$body")
    }

    /**
     * Only text longer than 8000 characters is cut. A 9500-character JSON becomes its first 8000
     * characters plus "... [truncated, len=9500]"; a JSON of exactly 8000 characters is logged
     * whole.
     */
    private fun truncateMqttBody(json: String): String =
        if (json.length > mqttDownlinkLogMax) {
            json.take(mqttDownlinkLogMax) + "... [truncated, len=${json.length}]"
        } else {
            json
        }

    /** 与 [logMqttDownlink] 相同载荷结构，用于说明「本应发给小车但因某原因未发 MQTT」 */
    private fun logMqttDownlinkBlocked(robotId: Long, topic: String, json: String, reason: String) {
        // Uses the same truncation and method-name scheme as logMqttDownlink, with the
        // "mqttDownlinkBlocked" stem, so blocked and sent payloads can be compared field by field.
        val body = truncateMqttBody(json)
        val seg = topic.substringAfterLast('/')
        val method = mqttInfluxMethodFromTopicSegment(topic, "mqttDownlinkBlocked")
        log(robotId, method, "本该发给小车但没发出去：车号=$robotId 类型=$seg 原因=$reason | topic=$topic | json=$body")
    }

    /** MQTT 发布返回 false 时记录。 */
    private fun logMqttPublishFailed(robotId: Long, topic: String, json: String, reason: String) {
        // Called only from publishVdaCommandJson when VDAConnectionService.publish returns false;
        // the reason text is the caller's failureLogContext.
        val body = truncateMqttBody(json)
        val seg = topic.substringAfterLast('/')
        val method = mqttInfluxMethodFromTopicSegment(topic, "mqttPublishFailed")
        log(robotId, method, "发给小车时 MQTT 报错：车号=$robotId 类型=$seg 错误=$reason | topic=$topic | json=$body")
    }

    /**
     * Builds a topic with "_" as a placeholder last segment and then strips that segment. What
     * remains is the vehicle's topic scope without order or instantActions, so both message kinds
     * map to one counter key.
     */
    private fun vdaHeaderIdKey(robotInfo: RobotInfo, serialNumber: String): String =
        Vda5050Env.mqttTopic(robotInfo, serialNumber, "_").substringBeforeLast('/')

    /**
     * Returns the next headerId for a topic scope, starting at 1 for a new scope. The map's
     * getOrPut keeps one AtomicLong per key, so concurrent callers on the same vehicle get
     * distinct increasing ids.
     */
    internal fun nextHeaderId(topic: String): Long {
        val key = topic.trim()
        // A blank topic always yields 1 and does not create or advance any counter.
        if (key.isEmpty()) return 1L
        val segments = key.split('/')
        // A topic with five or more segments loses its last segment. For example, "a/b/c/d/order"
        // and "a/b/c/d/instantActions" both map to "a/b/c/d". A shorter key, such as the
        // already-stripped scope from vdaHeaderIdKey, is used whole.
        val headerScopeKey = if (segments.size >= 5) segments.dropLast(1).joinToString("/") else key
        // The counter starts at 0 and incrementAndGet runs before the value is returned, so the
        // first id for a scope is 1, then 2, and so on.
        return headerIdByVehicle.getOrPut(headerScopeKey) { AtomicLong(0L) }.incrementAndGet()
    }

    /**
     * The lastSegment argument is ignored. The id always comes from the vehicle-level scope, so an
     * order and an instantActions message sent one after the other get consecutive headerIds.
     */
    internal fun nextHeaderId(robotInfo: RobotInfo, serialNumber: String, lastSegment: String): Long =
        nextHeaderId(vdaHeaderIdKey(robotInfo, serialNumber))

    /**
     * Common publish step for every payload built in this object: it publishes, logs the result to
     * Influx, and runs onPublished only after a successful publish.
     */
    internal fun publishVdaCommandJson(
        robotId: Long,
        topic: String,
        json: String,
        failureLogContext: String,
        onPublished: (() -> Unit)? = null,
    ): Boolean {
        val ok = VDAConnectionService.publish(topic, json, 1)
        if (ok) {
            logMqttDownlink(robotId, topic, json)
            // The callback runs after the downlink log entry has been written, and only when
            // publish returned true.
            onPublished?.invoke()
        } else {
            logMqttPublishFailed(robotId, topic, json, failureLogContext)
        }
        return ok
    }

    /**
     * VDA 小车手控发车门闸。
     * 返回 null 表示可下发 MQTT；否则为不可下发原因（未连接 MQTT / 机器人状态门闸等）。
     */
    @JvmStatic
    fun evaluateManualDispatch(robotId: Long, cmd: IRcsCmd): String? {
        // Vehicles not flagged as VDA 5050 get null, which means "no objection from this check";
        // their commands are not judged here.
        if (!isVDA5050Vehicle(robotId)) return null
        // Rejects any command type outside the set accepted by isVdaSupportedCmd, before
        // connection or robot lookups are attempted.
        if (!isVdaSupportedCmd(cmd)) {
            return "这辆 VDA 车还不支持这种手控指令：${cmd::class.java.simpleName}（prefix=${cmd.prefix}）"
        }
        if (!VDAConnectionService.isConnected()) {
            return "和 MQTT 没连上，指令发不到小车"
        }
        // The RobotLsm entry is required here because the motion gate on the next line reads its
        // live robot state.
        val robot = RobotLsmService.get(robotId) ?: run {
            return "未找到对应小车 robotId=$robotId（RCS RobotLsm 无此车或未加载）"
        }
        // For forward, backward, rotate and lift-control commands this returns the gate's refusal
        // text; for any other supported command the gate returns null and the checks continue.
        vdaGateFlagsAllowMotionReason(robot, cmd)?.let { return it }
        RobotInfoService.get(robotId) ?: run {
            return "未找到对应小车 robotId=$robotId（RCS RobotInfo/agv_robot 无档案，无法与 MQTT topic 序列号对齐）"
        }
        // Checks that depend on the command's own content, applied after every connection and
        // robot check has passed.
        when (cmd) {
            is LiftRevolveCmd, is TakeBoxCmd, is ReleaseBoxCmd -> {
                return "VDA 车取放/举升请用手控 lift-control（0 放下 / 1 抬起），不再映射 ${cmd.prefix}"
            }
            is SetStackCmd -> {
                // set-stack is allowed only when Vda5050Env marks the robot as the ZHIQIAN vendor;
                // every other vendor gets this refusal text.
                if (!Vda5050Env.isZhiqianVendorRobot(robotId)) {
                    return "这辆 VDA 车还不支持 set-stack（仅智千映射 setStack）"
                }
            }
            is LiftControlCmd -> {
                // Only the TAKEUP and PUTDOWN values pass; any other Cmd value is refused, and the
                // refusal text shows the value that was received.
                if (cmd.cmd != LiftControlCmd.TAKEUP && cmd.cmd != LiftControlCmd.PUTDOWN) {
                    return "VDA 下 lift-control Cmd 须为 0（放下）或 1（抬起），当前=${cmd.cmd}"
                }
            }
            else -> Unit
        }
        return null
    }

    /** VDA 能映射到 MQTT 的手控指令前缀。 */
    @JvmStatic
    fun vdaSupportedManualCmdCodes(): Set<String> {
        // Mixes literal prefixes with the PREFIX constants of the command classes. Because the
        // result is a Set, a constant equal to one of the literals collapses into a single entry.
        val codes = mutableSetOf(
            "chas-forward",
            "chas-backward",
            ChasRotateCmd.PREFIX,
            LiftControlCmd.PREFIX,
            SoftStopCmd.PREFIX,
            ChargeControlCmd.PREFIX,
            CancelMovingCmd.PREFIX,
            "reset-position",
            SetStackCmd.PREFIX,
        )
        // ErrorResetCmd.PREFIX is added after construction, so the returned set is mutable and
        // contains it alongside the listed codes.
        codes.add(ErrorResetCmd.PREFIX)
        return codes
    }

    /**
     * Exposed as a JVM static method so Java callers can test the VDA 5050 flag without going
     * through the object instance.
     */
    @JvmStatic
    fun isVda5050VehicleForMagic(robotId: Long): Boolean = isVDA5050Vehicle(robotId)

    /**
     * Used by evaluateManualDispatch only. A command class not listed here is refused for manual
     * dispatch on VDA 5050 vehicles, even if handleRcsCmd has a branch for it.
     */
    private fun isVdaSupportedCmd(cmd: IRcsCmd): Boolean = when (cmd) {
        is ChasForwardCmd -> true
        is ChasBackwardCmd -> true
        is ChasRotateCmd -> true
        is ChargeControlCmd -> true
        is LiftControlCmd -> true
        is SoftStopCmd -> true
        is ErrorResetCmd -> true
        is CancelMovingCmd -> true
        is ResetPositionCmd -> true
        is SetStackCmd -> true
        else -> false
    }

    /**
     * Entry point of the Runnable. When the VDA 5050 RCS flag is off it logs a warning and exits
     * without touching runflag, so a later run() call after the flag is turned on can still start.
     */
    override fun run() {
        if (!RCSEnv.RCS_ENABLED_VDA5050) {
            log(0,"run", "WARNING RCS_ENABLED_VDA5050=false")
            return
        }

        // compareAndSet makes concurrent or repeated calls raise "afterRun" only once.
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    /**
     * Registers the vendor hook sets and this object's own event-bus handlers. Nothing in this
     * method guards against a second call, so a repeat call would register every handler again.
     */
    fun afterRunThen_100_toHookEvents() {
        Vda5050ChargeControls.registerHooks()
        HikVdaHooks.registerHooks()
        SeerVdaHooks.registerHooks()
        ZhiqianVdaHooks.registerHooks()
        HuarayVdaHooks.registerHooks()
        // Task-number assignment is hooked with priority -20.0, so it takes part in
        // BeforeRobotCommandEvent handling at that position in the event bus's priority order.
        EventBusService.hook(BeforeRobotCommandEvent::class, -20.0,
            this::onBeforeRobotCommandAssignTaskNo
        )
        // Any exception thrown while translating an RCS command is caught and logged against the
        // robot, so a single bad command does not propagate out of the event bus handler.
        EventBusService.hook(RcsCmdMsg::class) { msg ->
            try {
                handleRcsCmd(msg)
            } catch (e: Exception) {
                log(msg.robotId, "toHookEvents", "处理RCS指令异常：${e.message}")
            }
        }
        // A path replan sends a cancel only for vehicles whose envelope vendor is none of HIK,
        // SEER, ZHIQIAN or HUARAY. If RobotInfo is missing, the vendor is null and the cancel is
        // still requested.
        EventBusService.hook(BeforeRcsMovePathReplannedEvent::class) { e ->
            if (!isVDA5050Vehicle(e.robot.robotId)) return@hook
            val vendor = RobotInfoService.get(e.robot.robotId)?.let { Vda5050Env.envelopeVendor(it) }
            if (vendor == Vda5050Vendor.HIK || vendor == Vda5050Vendor.SEER ||
                vendor == Vda5050Vendor.ZHIQIAN || vendor == Vda5050Vendor.HUARAY
            ) return@hook
            // inccmdno draws a fresh command number from the robot for the cancel request.
            requestVdaCancelOrder(e.robot.robotId, e.robot.inccmdno())
        }
        // Pause and resume map to startPause and stopPause requests unless the vehicle is
        // configured to skip pause/resume MQTT. Each mapped request consumes a command number.
        EventBusService.hook(BeforeTaskPausingEvent::class) { e ->
            if (!isVDA5050Vehicle(e.robot.robotId)) return@hook
            if (Vda5050Env.skipsPauseResumeMqtt(e.robot.robotId)) return@hook
            requestVdaStartPause(e.robot.robotId, e.robot.inccmdno())
        }
        EventBusService.hook(BeforeTaskResumingEvent::class) { e ->
            if (!isVDA5050Vehicle(e.robot.robotId)) return@hook
            if (Vda5050Env.skipsPauseResumeMqtt(e.robot.robotId)) return@hook
            requestVdaStopPause(e.robot.robotId, e.robot.inccmdno())
        }
    }

    /** 非 VDA 车则不写；为逐车线性指令分配任务号。 */
    fun onBeforeRobotCommandAssignTaskNo(e: BeforeRobotCommandEvent) {
        // Task numbers are assigned only for VDA 5050 vehicles and only for commands that
        // Vda5050TaskNo treats as per-robot linear commands; all others pass through untouched.
        if (!isVDA5050Vehicle(e.robot.robotId)) return
        if (!Vda5050TaskNo.isPerRobotLinearCmd(e.cmd)) return
        Vda5050TaskNo.assignPerRobotTaskNoIfNeeded(e.robot, e.cmd)
    }

    /**
     * 发送继续平移的即时动作。
     * 传入 `actionIdOverride` 时沿用该 actionId，且不占指令号（返回 0）。
     */
    fun sendResumeTranslateInstant(
        robotId: Long,
        targetX: Double,
        targetY: Double,
        nodeId: String?,
        actionDescription: String = "resumeTranslate",
        actionIdOverride: String? = null
    ): Long? {
        // Returns null when nothing was sent. That happens when the vehicle is not flagged, MQTT
        // is down, RobotInfo is missing, the parameters cannot be built, or the publish fails. On
        // success it returns the task number used.
        if (!isVDA5050Vehicle(robotId)) return null
        if (!VDAConnectionService.isConnected()) return null

        val robotInfo = RobotInfoService.get(robotId) ?: return null
        val serialNumber = getVDASerialNumber(robotInfo)
        // The Seer vx/vy parameter form is used when the robot is a SEER vendor robot, or when the
        // global translate mode is "seer_vxvy" for any vendor.
        val seerFormat = Vda5050Env.isSeerVendorRobot(robotId) ||
            Vda5050Env.translateInstantParamsMode() == "seer_vxvy"

        // Parameter layout by mode. For example, mode "both" with target (12.5, 3.0) and nodeId
        // "N7" gives [x=12.5, y=3.0, nodeId=N7]; with nodeId null it gives only x and y. Any
        // unrecognised mode falls back to x and y only.
        val paramArray = when {
            seerFormat ->
                SeerTranslateSupport.buildVxVyDistModeParams(robotId, targetX, targetY) ?: return null

            // In "node_only" mode a null nodeId aborts the send, and the method returns null
            // before any command number or headerId is consumed.
            Vda5050Env.translateInstantParamsMode() == "node_only" -> {
                val nid = nodeId ?: return null
                JsonArray().apply {
                    add(JsonObject().apply { addProperty("key", "nodeId"); addProperty("value", nid) })
                }
            }

            Vda5050Env.translateInstantParamsMode() == "both" -> JsonArray().apply {
                add(JsonObject().apply { addProperty("key", "x"); addProperty("value", targetX) })
                add(JsonObject().apply { addProperty("key", "y"); addProperty("value", targetY) })
                if (nodeId != null) {
                    add(JsonObject().apply { addProperty("key", "nodeId"); addProperty("value", nodeId) })
                }
            }

            else -> JsonArray().apply {
                add(JsonObject().apply { addProperty("key", "x"); addProperty("value", targetX) })
                add(JsonObject().apply { addProperty("key", "y"); addProperty("value", targetY) })
            }
        }

        // A blank override such as "  " is treated as no override, so a normal task number and
        // actionId are generated instead.
        val forcedActionId = actionIdOverride?.trim()?.takeIf { it.isNotEmpty() }
        // With an override no command number is drawn and 0 is returned on success. Otherwise the
        // robot's inccmdno is used, falling back to the global TaskSNService counter when the
        // robot is not in RobotLsm.
        val taskNo = if (forcedActionId != null) {
            0L
        } else {
            RobotLsmService.get(robotId)?.inccmdno() ?: TaskSNService.inc()
        }
        // Generated ids take the form "action-<taskNo>"; for example task number 42 gives
        // "action-42".
        val actionId = forcedActionId ?: "action-$taskNo"
        // The headerId is drawn before publishing, so a failed publish still advances the
        // vehicle's header counter; the command number drawn above is also already spent.
        val headerId =
            nextHeaderId(robotInfo, serialNumber, Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo))
        val logDesc = actionDescription.trim().ifEmpty { "resumeTranslate" }
        // The MQTT payload carries the Seer default description in Seer format. The caller's
        // description, with blank defaulting to "resumeTranslate", is still used for the failure
        // log.
        val mqttDesc = if (seerFormat) {
            SeerTranslateSupport.defaultActionDescription()
        } else {
            logDesc
        }
        val instantMsg = JsonObject().apply {
            putVdaEnvelopeHeader(headerId, robotInfo, serialNumber)
            add("actions", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("actionType", Vda5050Env.translateInstantActionType())
                    addProperty("actionId", actionId)
                    addProperty("blockingType", "HARD")
                    addProperty("actionDescription", mqttDesc)
                    add("actionParameters", paramArray)
                })
            })
        }

        // The topic uses the instantActions suffix cached on this object, whereas the headerId
        // call above reads the per-robot suffix; the header counter key ignores that segment
        // either way.
        val topic = vdaDownlinkTopic(robotInfo, serialNumber, topicInstantActionsSuffix)
        val json = GsonLib.toJson(instantMsg)
        val ok = publishVdaCommandJson(robotId, topic, json, logDesc)
        // Callers can tell success from failure only by null versus non-null; a success with an
        // override returns 0.
        return if (ok) taskNo else null
    }

    /**
     * Translates one RcsCmdMsg from the event bus into vendor-specific MQTT traffic, or logs why
     * it was not sent.
     */
    private fun handleRcsCmd(msg: RcsCmdMsg) {
        if (!isVDA5050Vehicle(msg.robotId)) return
        // Chassis forward, backward, rotate and reset-position commands are ignored by this
        // handler; nothing is published or logged for them here.
        when (msg.cmd) {
            is ChasForwardCmd, is ChasBackwardCmd, is ChasRotateCmd, is ResetPositionCmd -> return
            else -> Unit
        }

        // When MQTT is down, a preview payload is built, if the vendor supports one, and logged as
        // blocked, so the log shows what the vehicle would have received.
        if (!VDAConnectionService.isConnected()) {
            logDownlinkBlockedIfPreviewAvailable(msg.robotId, msg.cmd, "MQTT 没连上，这条指令先不下发")
            return
        }

        val robot = RobotLsmService.get(msg.robotId) ?: return
        // A refusal from the motion gate is logged with a preview in the same way as a
        // disconnected link, and the command is then dropped.
        vdaGateFlagsAllowMotionReason(robot, msg.cmd)?.let { reason ->
            logDownlinkBlockedIfPreviewAvailable(msg.robotId, msg.cmd, reason)
            return
        }
        val robotInfo = RobotInfoService.get(msg.robotId) ?: return
        val serialNumber = getVDASerialNumber(robotInfo)

        // Per-command dispatch. Most branches pick a vendor-specific handler; commands not listed
        // fall into the final else and are not converted.
        when (msg.cmd) {
            is ChargeControlCmd -> Vda5050ChargeControls.handleChargeControlCmd(msg, msg.cmd, serialNumber)
            is LiftRevolveCmd -> {
                when (Vda5050Env.envelopeVendor(robotInfo)) {
                    // Lift-revolve commands for these four vendors return without publishing or
                    // logging anything.
                    Vda5050Vendor.HIK, Vda5050Vendor.SEER, Vda5050Vendor.ZHIQIAN, Vda5050Vendor.HUARAY -> return
                    else -> logIgnoredLegacyPickDropForVda(msg.robotId, msg.cmd)
                }
            }
            is SetStackCmd -> {
                if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.ZHIQIAN) {
                    ZhiqianSetStackCommandHandler.tryPublish(msg.robotId, msg.cmd)
                } else {
                    log(msg.robotId, "SetStack", "仅智千映射 setStack，当前厂商=${Vda5050Env.envelopeVendor(robotInfo)}，不下发 MQTT")
                }
            }
            is TakeBoxCmd -> {
                when (Vda5050Env.envelopeVendor(robotInfo)) {
                    // For SEER, take-box reuses the lift-control path with overrides taken from
                    // the box: the load id comes from boxId, the end height from shelvePositionZ,
                    // and the scan mode from the command.
                    Vda5050Vendor.SEER -> tryPublishLiftControlOrder(
                        msg.robotId,
                        robotInfo,
                        msg.cmd.taskNo,
                        serialNumber,
                        isPick = true,
                        logContext = "take-box/pick",
                        overrideLoadId = SeerLiftSupport.loadIdFromBoxId(msg.cmd.boxId),
                        overrideEndHeightM = SeerLiftSupport.endHeightMForShelvePositionZ(msg.cmd.shelvePositionZ),
                        overrideScanMode = msg.cmd.scanMode,
                    )
                    Vda5050Vendor.ZHIQIAN -> ZhiqianTakePutCommandHandler.tryPublishFromTakeBox(msg.robotId, msg.cmd)
                    else -> logIgnoredLegacyPickDropForVda(msg.robotId, msg.cmd)
                }
            }
            is ReleaseBoxCmd -> {
                when (Vda5050Env.envelopeVendor(robotInfo)) {
                    Vda5050Vendor.SEER -> tryPublishLiftControlOrder(
                        msg.robotId,
                        robotInfo,
                        msg.cmd.taskNo,
                        serialNumber,
                        isPick = false,
                        logContext = "release-box/drop",
                        overrideLoadId = SeerLiftSupport.loadIdFromBoxId(msg.cmd.boxId),
                        overrideEndHeightM = SeerLiftSupport.endHeightMForShelvePositionZ(msg.cmd.shelvePositionZ),
                    )
                    Vda5050Vendor.ZHIQIAN -> ZhiqianTakePutCommandHandler.tryPublishFromReleaseBox(msg.robotId, msg.cmd)
                    else -> logIgnoredLegacyPickDropForVda(msg.robotId, msg.cmd)
                }
            }
            is PickBoxCmd -> {
                if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.ZHIQIAN) {
                    ZhiqianTakePutCommandHandler.tryPublishFromPickBox(msg.robotId, msg.cmd)
                } else {
                    logIgnoredLegacyPickDropForVda(msg.robotId, msg.cmd)
                }
            }
            is StoreBoxCmd -> {
                if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.ZHIQIAN) {
                    ZhiqianTakePutCommandHandler.tryPublishFromStoreBox(msg.robotId, msg.cmd)
                } else {
                    logIgnoredLegacyPickDropForVda(msg.robotId, msg.cmd)
                }
            }
            is SoftStopCmd -> {
                // Only option 0 starts the soft-stop relocate flow; any other option value is only
                // logged, and no stopPause is sent.
                if (msg.cmd.option == 0) {
                    Vda5050SoftStopRelocateCoordinator.onSoftStop(msg.robotId, msg.cmd.taskNo)
                } else {
                    log(msg.robotId, "SoftStop", "SoftStop 恢复(非0)：不发 stopPause（已取消 pause 映射）")
                }
            }
            is CancelMovingCmd -> {
                requestVdaCancelOrder(msg.robotId, msg.cmd.taskNo)
            }
            is LiftControlCmd -> {
                // Lift control for HIK, ZHIQIAN and HUARAY stops here, so only SEER and any other
                // vendor continue to tryPublishLiftControlOrder.
                if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.HIK
                    || Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.ZHIQIAN
                    || Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.HUARAY
                ) return
                val isPick = msg.cmd.cmd == LiftControlCmd.TAKEUP
                tryPublishLiftControlOrder(
                    msg.robotId,
                    robotInfo,
                    msg.cmd.taskNo,
                    serialNumber,
                    isPick,
                    logContext = "lift-control/${if (isPick) "pick" else "drop"}",
                    liftCmd = msg.cmd,
                )
            }
            is ErrorResetCmd -> {
                // Error reset differs by vendor: HIK sends a cancelOrder, SEER goes through its
                // clear-error coordinator, ZHIQIAN and HUARAY use their own handlers, and any
                // other vendor gets a plain clearErrors instant action.
                when (Vda5050Env.envelopeVendor(robotInfo)) {
                    Vda5050Vendor.HIK -> requestVdaCancelOrder(msg.robotId, msg.cmd.taskNo, reason = "error-reset→cancelOrder")
                    Vda5050Vendor.SEER -> SeerClearErrorCoordinator.request(
                        msg.robotId,
                        "error-reset→cancelOrder→clearErrors",
                    )
                    Vda5050Vendor.ZHIQIAN -> ZhiqianErrorResetCommandHandler.tryPublish(msg.robotId, msg.cmd.taskNo)
                    Vda5050Vendor.HUARAY -> HuarayErrorResetCommandHandler.tryPublish(msg.robotId, msg.cmd.taskNo)
                    else -> convertAndSendClearErrorsInstantAction(msg.robotId, msg.cmd, serialNumber)
                }
            }
            is RaiseAlarmCmd -> {
                // 报警指令不下发 MQTT
                return
            }
            else -> {
                // 其他指令不转换
                return
            }
        }
    }

    /**
     * Sends a named instant control by string. Only clearErrors/clearError, startPause and
     * cancelOrder lead anywhere; any other value returns without sending.
     */
    fun trySendInstantControl(robotId: Long, actionType: String) {
        if (!isVDA5050Vehicle(robotId)) return
        if (!VDAConnectionService.isConnected()) return

        val robotInfo = RobotInfoService.get(robotId) ?: return
        // For startPause and stopPause the deprecation line is always logged. stopPause always
        // returns here, and startPause continues only when the vehicle is not configured to skip
        // pause/resume MQTT.
        when (actionType) {
            "startPause", "stopPause" -> {
                log(robotId, "trySendInstantControl", "${actionType}：海康/仙工/智千已废弃，跳过（不占指令号）")
                if (Vda5050Env.skipsPauseResumeMqtt(robotId)) return
                if (actionType == "stopPause") return
            }
        }

        // clearErrors and clearError fall through to the vendor switch below. startPause and
        // cancelOrder are handled and return immediately.
        when (actionType) {
            "clearErrors", "clearError" -> Unit
            "startPause" -> {
                val startPauseNo = RobotLsmService.get(robotId)?.inccmdno() ?: TaskSNService.inc()
                requestVdaStartPause(robotId, startPauseNo)
                return
            }
            "cancelOrder" -> {
                requestVdaInternalCancelOrder(robotId, "trySendInstantControl→cancelOrder")
                return
            }
            else -> return
        }

        // Vendor-specific clear-error flow. ZHIQIAN and HUARAY draw a fresh command number from
        // the robot, or from TaskSNService when the robot is not in RobotLsm.
        when (Vda5050Env.envelopeVendor(robotInfo)) {
            Vda5050Vendor.HIK -> requestVdaInternalCancelOrder(robotId, "clearErrors→cancelOrder")
            Vda5050Vendor.SEER -> SeerClearErrorCoordinator.request(
                robotId,
                "clearErrors→cancelOrder→clearErrors",
            )
            Vda5050Vendor.ZHIQIAN -> {
                val taskNo = RobotLsmService.get(robotId)?.inccmdno() ?: TaskSNService.inc()
                ZhiqianErrorResetCommandHandler.tryPublish(robotId, taskNo)
            }
            Vda5050Vendor.HUARAY -> {
                val taskNo = RobotLsmService.get(robotId)?.inccmdno() ?: TaskSNService.inc()
                HuarayErrorResetCommandHandler.tryPublish(robotId, taskNo)
            }
            else -> Unit
        }
    }

    /**
     * 统一取消订单入口（业务侧/指令栈可调用）：发布 BeforeVdaCancelOrderEvent。
     */
    fun requestVdaCancelOrder(robotId: Long, taskNo: Long, reason: String = "cancelOrder", actionId: String? = null) {
        // No MQTT is written here. The cancel is expressed as a BeforeVdaCancelOrderEvent, and the
        // event's subscribers decide what to publish. Non-VDA vehicles and robots missing from
        // RobotLsm are dropped silently.
        if (!isVDA5050Vehicle(robotId)) return
        val robot = RobotLsmService.get(robotId) ?: return
        EventBusService.raise(
            BeforeVdaCancelOrderEvent(
                robot = robot,
                taskNo = taskNo,
                reason = reason,
                actionId = actionId,
            )
        )
    }

    /**
     * Internal cancels carry task number 0 and an actionId taken from Vda5050BypassIds, instead of
     * a command number, and the actionId is logged before the event is raised.
     */
    fun requestVdaInternalCancelOrder(robotId: Long, reason: String) {
        if (!isVDA5050Vehicle(robotId)) return
        val robot = RobotLsmService.get(robotId) ?: return
        val actionId = Vda5050BypassIds.nextCancelActionId(robotId)
        log(robotId, "VDACancel", "内部 cancelOrder actionId=$actionId（$reason）")
        EventBusService.raise(
            BeforeVdaCancelOrderEvent(
                robot = robot,
                taskNo = 0L,
                reason = reason,
                actionId = actionId,
            )
        )
    }

    /** 海康 initPosition。 */
    fun requestHikInitPosition(robotId: Long, params: HikInitPositionParams, taskNo: Long? = null): Boolean =
        if (!isVDA5050Vehicle(robotId)) false
        else HikInitPositionCommandHandler.tryPublish(robotId, params, taskNo)

    /**
     * 统一暂停入口（业务侧/指令栈可调用）：发布 BeforeVdaStartPauseEvent。
     */
    fun requestVdaStartPause(robotId: Long, taskNo: Long) {
        // The skip check comes before the robot lookup, so skipped vehicles only get a log line
        // and no event is raised.
        if (!isVDA5050Vehicle(robotId)) return
        if (Vda5050Env.skipsPauseResumeMqtt(robotId)) {
            log(robotId, "requestVdaStartPause", "海康/仙工/智千已废弃 startPause，跳过")
            return
        }
        val robot = RobotLsmService.get(robotId) ?: return
        EventBusService.raise(BeforeVdaStartPauseEvent(robot = robot, taskNo = taskNo))
    }

    /** 未传 taskNo 时取新指令号。 */
    fun requestVdaStopPause(robotId: Long, taskNo: Long? = null) {
        if (!isVDA5050Vehicle(robotId)) return
        if (Vda5050Env.skipsPauseResumeMqtt(robotId)) {
            log(robotId, "requestVdaStopPause", "海康/仙工/智千已废弃 stopPause，跳过")
            return
        }
        val robot = RobotLsmService.get(robotId) ?: return
        // A command number is drawn only when the caller passed none, and only after the skip and
        // robot checks have passed.
        val commandTaskNo = taskNo ?: robot.inccmdno()
        EventBusService.raise(BeforeVdaStopPauseEvent(robot = robot, taskNo = commandTaskNo))
    }

    /**
     * Lets other code in the module build the same instantActions topic that this object publishes
     * on.
     */
    internal fun vdaInstantActionsTopic(robotInfo: RobotInfo, serialNumber: String): String =
        vdaDownlinkTopic(robotInfo, serialNumber, topicInstantActionsSuffix)

    /**
     * Public-in-module wrapper around the private header extension, so vendor payload builders can
     * stamp the same five envelope fields.
     */
    internal fun putVdaEnvelopeHeaderForVendor(root: JsonObject, headerId: Long, robotInfo: RobotInfo, serialNumber: String) {
        root.putVdaEnvelopeHeader(headerId, robotInfo, serialNumber)
    }

    /**
     * 与 [evaluateManualDispatch] 中机器人侧门闸一致；返回 null 表示允许移动类指令，否则为给前端/指令栈的错误文案。
     */
    internal fun vdaGateFlagsAllowMotionReason(robot: SmartAgv2403, cmd: IRcsCmd): String? {
        // Only chassis forward, backward, rotate and lift-control commands are gated; every other
        // command type is allowed without reading robot state. Only the command's type is
        // examined, never its fields.
        if (cmd !is ChasForwardCmd && cmd !is ChasBackwardCmd && cmd !is ChasRotateCmd && cmd !is LiftControlCmd) {
            return null
        }
        // Checks run in a fixed order: state missing, not available, error, busy, paused. The
        // first match decides the text, so a robot that is both in error and busy is reported as
        // in error.
        val rs = robot.robotstate
            ?: return "还没读到这辆车的实时状态，移动类指令先不发"
        val inst = robot.robotId
        if (rs.notavaiable()) {
            return "小车当前不可用（底盘标志=${rs.chasStateFlag} 货叉标志=${rs.liftStateFlag}）"
        }
        if (rs.error()) {
            return "小车报故障（底盘标志=${rs.chasStateFlag} 货叉标志=${rs.liftStateFlag}）"
        }
        if (rs.doing()) {
            return "小车正忙（底盘标志=${rs.chasStateFlag} 货叉标志=${rs.liftStateFlag}）"
        }
        // The pause check asks VDAStateService whether the vehicle is effectively paused, and
        // applies only when the robot is flagged as a VDA 5050 vehicle.
        if (Vda5050Env.isVda5050Vehicle(inst) && VDAStateService.isHikVehicleEffectivelyPaused(inst)) {
            return "车端仍处于暂停态，请先解除暂停（stopPause）"
        }
        return null
    }

    private fun isVDA5050Vehicle(robotId: Long): Boolean =
        Vda5050Env.isVda5050Vehicle(robotId)

    /**
     * The serial number is the trimmed robotSn; a null robotSn gives an empty string, which then
     * flows into topics and envelope headers unchanged.
     */
    internal fun getVdaSerialNumber(robotInfo: RobotInfo): String =
        robotInfo.robotSn?.trim().orEmpty()

    private fun getVDASerialNumber(robotInfo: RobotInfo): String = getVdaSerialNumber(robotInfo)

    /**
     * Log-only variant: a robot with no RobotInfo or a blank serial shows as "unknown(robotId=7)"
     * for robot 7, instead of an empty string.
     */
    internal fun serialNumberForLog(robotId: Long): String {
        val info = RobotInfoService.get(robotId)
        val sn = info?.robotSn?.trim().orEmpty()
        return if (sn.isNotEmpty()) sn else "unknown(robotId=$robotId)"
    }

    private fun logIgnoredLegacyPickDropForVda(robotId: Long, cmd: IRcsCmd) {
    }

    /**
     * Writes the five envelope fields in this order: headerId, timestamp, version, manufacturer,
     * serialNumber. Version and manufacturer come from per-robot Vda5050Env settings.
     */
    private fun JsonObject.putVdaEnvelopeHeader(headerId: Long, robotInfo: RobotInfo, serialNumber: String) {
        addProperty("headerId", headerId)
        addProperty("timestamp", vdaTimestamp())
        addProperty("version", Vda5050Env.protocolVersion(robotInfo))
        addProperty("manufacturer", Vda5050Env.envelopeManufacturer(robotInfo))
        addProperty("serialNumber", serialNumber)
    }

    /**
     * Sends a single-point move through the handler for the robot's vendor. It returns without
     * publishing when RobotInfo is missing, and gives the caller no success result.
     */
    internal fun publishSinglePointMoveOrder(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String
    ) {
        val robotInfo = RobotInfoService.get(robotId) ?: return
        when (Vda5050Env.envelopeVendor(robotInfo)) {
            Vda5050Vendor.HIK ->
                HikMoveCommandHandler.publishMoveOrder(robotId, taskNo, dstX, dstY, speedCapMps, serialNumber)
            Vda5050Vendor.SEER ->
                SeerMoveCommandHandler.publishMoveOrder(robotId, taskNo, dstX, dstY, speedCapMps, serialNumber)
            Vda5050Vendor.ZHIQIAN ->
                ZhiqianMoveCommandHandler.publishMoveOrder(robotId, taskNo, dstX, dstY, speedCapMps, serialNumber)
            Vda5050Vendor.HUARAY ->
                HuarayMoveCommandHandler.publishMoveOrder(robotId, taskNo, dstX, dstY, speedCapMps, serialNumber)
        }
    }

    /**
     * Builds the pick/drop payload that would be sent, for logging only. It returns a (topic,
     * json) pair, or null when the vendor has no preview or a required load id is missing.
     */
    private fun pickDropPreviewOrderJson(
        robotInfo: RobotInfo,
        serialNumber: String,
        taskNo: Long,
        nodeId: String,
        point: PointModel,
        isPick: Boolean,
        previewHeaderId: Long,
        liftCmd: LiftControlCmd? = null,
        overrideScanMode: Int? = null,
        overrideEndHeightM: Double? = null,
        overrideLoadId: String? = null,
    ): Pair<String, String>? {
        // sceneId falls back to 0 when the robot, its scene model or its info is missing.
        val robot = RobotLsmService.get(robotInfo.robotId)
        val sceneId = robot?.scenemodel()?.info?.sceneId ?: 0L
        val goodsNo = RobotLsmService.get(robotInfo.robotId)?.robotstate?.goodsNo
        return when (Vda5050Env.envelopeVendor(robotInfo)) {
            Vda5050Vendor.HIK -> {
                val loadId = Vda5050LoadId.fromLiftControlOrGoods(liftCmd, goodsNo)
                if (loadId.isNullOrEmpty()) null else HikPickDropOrderService.buildPickDropOrderPayload(
                    robotInfo,
                    taskNo,
                    serialNumber,
                    previewHeaderId,
                    nodeId,
                    point,
                    isPick,
                    loadId,
                    topicPrefix,
                    topicOrderSuffix,
                    sceneId,
                )
            }
            Vda5050Vendor.SEER -> buildSeerPickDropPreviewOrNull(
                robotInfo = robotInfo,
                serialNumber = serialNumber,
                taskNo = taskNo,
                nodeId = nodeId,
                isPick = isPick,
                previewHeaderId = previewHeaderId,
                liftCmd = liftCmd,
                overrideScanMode = overrideScanMode,
                overrideEndHeightM = overrideEndHeightM,
                overrideLoadId = overrideLoadId,
                goodsNo = goodsNo,
            )
            // ZHIQIAN has no lift-control pick/drop preview here, so blocked lift commands for it
            // log nothing.
            Vda5050Vendor.ZHIQIAN -> null
            Vda5050Vendor.HUARAY -> {
                val loadId = Vda5050LoadId.fromLiftControlOrGoods(liftCmd, goodsNo)
                if (loadId.isNullOrEmpty()) null else HuarayPickDropOrderService.buildPickDropOrderPayload(
                    robotInfo,
                    taskNo,
                    serialNumber,
                    previewHeaderId,
                    nodeId,
                    point,
                    isPick,
                    loadId,
                    topicPrefix,
                    topicOrderSuffix,
                    sceneId,
                )
            }
        }
    }

    /**
     * Mirrors the SEER branch of convertAndSendLiftControlOrder, so a blocked SEER command logs
     * the same message shape that a real send would use.
     */
    private fun buildSeerPickDropPreviewOrNull(
        robotInfo: RobotInfo,
        serialNumber: String,
        taskNo: Long,
        nodeId: String,
        isPick: Boolean,
        previewHeaderId: Long,
        liftCmd: LiftControlCmd?,
        overrideScanMode: Int?,
        overrideEndHeightM: Double?,
        overrideLoadId: String?,
        goodsNo: String?,
    ): Pair<String, String>? {
        // Explicit overrides win; otherwise the end height and load id come from SeerLiftSupport
        // defaults for a pick or drop, and the load id may also come from the robot's goodsNo.
        val endHeightM = overrideEndHeightM ?: SeerLiftSupport.endHeightMForLiftControlAction(isPick)
        val loadId = overrideLoadId ?: SeerLiftSupport.loadIdForLiftControlOrNull(liftCmd, goodsNo)
        // PGV mode can apply only to picks; a drop never uses PGV, whatever the command or scan
        // mode says.
        val usePgv = isPick && SeerLiftSupport.usePgvForPick(liftCmd, overrideScanMode)
        // A PGV pick needs a load id, so without one there is no preview. A non-PGV pick or a drop
        // may proceed with a null load id.
        if (usePgv && loadId.isNullOrEmpty()) return null
        // A non-PGV pick becomes an instantActions message without node or load; a drop or a PGV
        // pick becomes an order on the current node.
        return if (isPick && !usePgv) {
            SeerPickDropOrderService.buildPickInstantPayload(
                robotInfo = robotInfo,
                taskNo = taskNo,
                serialNumber = serialNumber,
                headerId = previewHeaderId,
                endHeightM = endHeightM,
                topicPrefix = topicPrefix,
                topicInstantActionsSuffix = topicInstantActionsSuffix,
            )
        } else {
            SeerPickDropOrderService.buildPickDropOrderPayload(
                robotInfo = robotInfo,
                taskNo = taskNo,
                serialNumber = serialNumber,
                headerId = previewHeaderId,
                nodeId = nodeId,
                isPick = isPick,
                endHeightM = endHeightM,
                loadId = loadId,
                usePgv = usePgv,
                topicPrefix = topicPrefix,
                topicOrderSuffix = topicOrderSuffix,
            )
        }
    }

    /**
     * Logs what would have been published when a command is held back. It does nothing when
     * RobotInfo is missing or no preview can be built for the command and vendor.
     */
    internal fun logDownlinkBlockedIfPreviewAvailable(robotId: Long, cmd: IRcsCmd, reason: String) {
        val robotInfo = RobotInfoService.get(robotId) ?: return
        val serialNumber = getVdaSerialNumber(robotInfo)
        // Previews use headerId 0 rather than nextHeaderId, so logging a blocked command never
        // advances the vehicle's real header counter.
        val previewHeaderId = 0L
        // Preview builders by command type. Forward and backward differ only in the
        // backward-travel flag, and soft stop with a non-zero option has no preview.
        val preview = when (cmd) {
            is ChasForwardCmd -> buildMovePreviewOrNull(
                robotInfo,
                robotId,
                cmd.taskNo,
                cmd.dstX,
                cmd.dstY,
                cmd.speed,
                serialNumber,
                previewHeaderId,
                false,
                cmd.mode,
            )
            is ChasBackwardCmd -> buildMovePreviewOrNull(
                robotInfo,
                robotId,
                cmd.taskNo,
                cmd.dstX,
                cmd.dstY,
                cmd.speed,
                serialNumber,
                previewHeaderId,
                true,
                cmd.mode,
            )
            is ChasRotateCmd -> when (Vda5050Env.envelopeVendor(robotInfo)) {
                Vda5050Vendor.HIK -> HikRotateCommandHandler.buildRotatePreviewOrNull(robotId, cmd, previewHeaderId)
                Vda5050Vendor.SEER -> SeerRotateCommandHandler.buildRotatePreviewOrNull(robotId, cmd, previewHeaderId)
                Vda5050Vendor.ZHIQIAN -> ZhiqianRotateCommandHandler.buildRotatePreviewOrNull(robotId, cmd, previewHeaderId)
                Vda5050Vendor.HUARAY -> HuarayRotateCommandHandler.buildRotatePreviewOrNull(robotId, cmd, previewHeaderId)
            }
            is ResetPositionCmd -> if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.HIK)
                HikInitPositionCommandHandler.buildPreviewOrNull(robotId, cmd, previewHeaderId)
            else null
            is ChargeControlCmd -> when (Vda5050Env.envelopeVendor(robotInfo)) {
                Vda5050Vendor.HIK -> HikChargeCommandHandler.buildChargePreviewOrNull(robotId, cmd, previewHeaderId)
                Vda5050Vendor.ZHIQIAN -> ZhiqianChargeCommandHandler.buildChargePreviewOrNull(robotId, cmd, previewHeaderId)
                Vda5050Vendor.HUARAY -> HuarayChargeCommandHandler.buildChargePreviewOrNull(robotId, cmd, previewHeaderId)
                else -> null
            }
            is LiftControlCmd -> {
                val robot = RobotLsmService.get(robotId)
                val pos = robot?.pos()
                val nodeId = pos?.let { vdaNodeIdForPointOrNull(robotInfo, it) }
                // A lift-control preview needs the robot, its current position and a node id for
                // that position; if any is missing, nothing is logged.
                if (robot != null && pos != null && nodeId != null) {
                    pickDropPreviewOrderJson(
                        robotInfo,
                        serialNumber,
                        cmd.taskNo,
                        nodeId,
                        pos,
                        cmd.cmd == LiftControlCmd.TAKEUP,
                        previewHeaderId,
                        liftCmd = cmd,
                    )
                } else null
            }
            is LiftRevolveCmd -> when (Vda5050Env.envelopeVendor(robotInfo)) {
                Vda5050Vendor.SEER -> SeerLiftRevolveCommandHandler.buildRotateLoadPreviewOrNull(robotId, cmd, previewHeaderId)
                Vda5050Vendor.ZHIQIAN -> ZhiqianLiftRevolveCommandHandler.buildPreviewOrNull(robotId, cmd, previewHeaderId)
                else -> null
            }
            is SetStackCmd -> if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.ZHIQIAN)
                ZhiqianSetStackCommandHandler.buildPreviewOrNull(robotId, cmd, previewHeaderId)
            else null
            is TakeBoxCmd, is ReleaseBoxCmd, is PickBoxCmd, is StoreBoxCmd ->
                if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.ZHIQIAN)
                    ZhiqianTakePutCommandHandler.buildPreviewOrNull(robotId, cmd, previewHeaderId)
                else null
            is SoftStopCmd -> if (cmd.option == 0) {
                when (Vda5050Env.envelopeVendor(robotInfo)) {
                    Vda5050Vendor.HIK -> HikCancelCommandHandler.buildCancelPreviewOrNull(robotId, cmd.taskNo, previewHeaderId)
                    Vda5050Vendor.SEER -> SeerCancelCommandHandler.buildCancelPreviewOrNull(robotId, cmd.taskNo, previewHeaderId)
                    Vda5050Vendor.HUARAY -> HuarayCancelCommandHandler.buildCancelPreviewOrNull(robotId, cmd.taskNo, previewHeaderId)
                    else -> null
                }
            } else null
            is ErrorResetCmd -> when (Vda5050Env.envelopeVendor(robotInfo)) {
                Vda5050Vendor.HIK -> HikCancelCommandHandler.buildCancelPreviewOrNull(robotId, cmd.taskNo, previewHeaderId)
                Vda5050Vendor.SEER -> SeerCancelCommandHandler.buildCancelPreviewOrNull(robotId, cmd.taskNo, previewHeaderId)
                Vda5050Vendor.ZHIQIAN -> ZhiqianErrorResetCommandHandler.buildPreviewOrNull(robotId, cmd, previewHeaderId)
                Vda5050Vendor.HUARAY -> HuarayErrorResetCommandHandler.buildPreviewOrNull(robotId, cmd.taskNo, previewHeaderId)
                else -> null
            }
            is CancelMovingCmd -> when (Vda5050Env.envelopeVendor(robotInfo)) {
                Vda5050Vendor.HIK -> HikCancelCommandHandler.buildCancelPreviewOrNull(robotId, cmd.taskNo, previewHeaderId)
                Vda5050Vendor.SEER -> SeerCancelCommandHandler.buildCancelPreviewOrNull(robotId, cmd.taskNo, previewHeaderId)
                // 智千不单建 cancelMoving 预览。
                Vda5050Vendor.ZHIQIAN -> null
                Vda5050Vendor.HUARAY -> HuarayCancelCommandHandler.buildCancelPreviewOrNull(robotId, cmd.taskNo, previewHeaderId)
            }
            else -> null
        } ?: return
        // Reached only when some builder returned a (topic, json) pair; the pair is logged exactly
        // as it would have been published.
        val (topic, json) = preview
        logMqttDownlinkBlocked(robotId, topic, json, reason)
    }

    /**
     * Picks the move-order payload builder for the vendor. The radar mode is passed only to the
     * HIK builder; the other vendors receive just the backward-travel flag.
     */
    private fun buildMovePreviewOrNull(
        robotInfo: RobotInfo,
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        headerId: Long,
        backwardTravel: Boolean = false,
        radarMode: Int = 1,
    ): Pair<String, String>? = when (Vda5050Env.envelopeVendor(robotInfo)) {
        Vda5050Vendor.HIK ->
            HikMoveCommandHandler.buildMoveOrderPayloadOrNull(
                robotId,
                taskNo,
                dstX,
                dstY,
                speedCapMps,
                serialNumber,
                headerId,
                backwardTravel,
                radarMode,
            )
        Vda5050Vendor.SEER ->
            SeerMoveCommandHandler.buildMoveOrderPayloadOrNull(
                robotId,
                taskNo,
                dstX,
                dstY,
                speedCapMps,
                serialNumber,
                headerId,
                backwardTravel,
            )
        Vda5050Vendor.ZHIQIAN ->
            ZhiqianMoveCommandHandler.buildMoveOrderPayloadOrNull(
                robotId,
                taskNo,
                dstX,
                dstY,
                speedCapMps,
                serialNumber,
                headerId,
                backwardTravel,
            )
        Vda5050Vendor.HUARAY ->
            HuarayMoveCommandHandler.buildMoveOrderPayloadOrNull(
                robotId,
                taskNo,
                dstX,
                dstY,
                speedCapMps,
                serialNumber,
                headerId,
                backwardTravel,
            )
    }

    /**
     * Maps the robot's current position to a node id through the vendor's path support; null means
     * the position has no node in that vendor's map.
     */
    private fun vdaNodeIdForPointOrNull(robotInfo: RobotInfo, p: PointModel): String? =
        when (Vda5050Env.envelopeVendor(robotInfo)) {
            Vda5050Vendor.HIK -> HikPathSupport.nodeIdForPointOrNull(p)
            Vda5050Vendor.SEER -> SeerPathSupport.nodeIdForPointOrNull(p)
            Vda5050Vendor.ZHIQIAN -> ZhiqianPathSupport.nodeIdForPointOrNull(p)
            Vda5050Vendor.HUARAY -> HuarayPathSupport.nodeIdForPointOrNull(p)
        }

    /** 发 MQTT；日志与 topic、json 一致。Hik/华睿走专用 LiftHandler。 */
    internal fun tryPublishLiftControlOrder(
        robotId: Long,
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        isPick: Boolean,
        logContext: String,
        onPublished: (() -> Unit)? = null,
        liftCmd: LiftControlCmd? = null,
        overrideLoadId: String? = null,
        overrideEndHeightM: Double? = null,
        overrideScanMode: Int? = null,
    ): Boolean {
        // HIK and HUARAY return here through their own lift handlers, with the shelve code or an
        // empty string. They skip the connection and gate checks below, and the override arguments
        // are not passed on.
        if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.HIK) {
            return HikLiftCommandHandler.tryPublishLiftOrder(
                robotId,
                robotInfo,
                taskNo,
                isPick,
                liftCmd?.shelveCode.orEmpty(),
            )
        }
        if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.HUARAY) {
            return HuarayLiftCommandHandler.tryPublishLiftOrder(
                robotId,
                robotInfo,
                taskNo,
                isPick,
                liftCmd?.shelveCode.orEmpty(),
            )
        }
        // For other vendors the method returns false, without logging, when MQTT is down or the
        // robot is missing from RobotLsm.
        if (!VDAConnectionService.isConnected()) return false
        val robot = RobotLsmService.get(robotId) ?: return false
        // A LiftControlCmd is built only to trigger the motion gate, which looks at the command's
        // type alone. Any refusal makes the method return false, again without logging.
        vdaGateFlagsAllowMotionReason(robot, LiftControlCmd(if (isPick) LiftControlCmd.TAKEUP else LiftControlCmd.PUTDOWN, 0, ""))
            ?.let { return false }

        // SEER publishing is deferred through gates: publishNow is passed to them as a callback
        // instead of being called directly.
        if (Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.SEER) {
            // The order path is used for drops and for PGV picks. These first pass the
            // stale-uplink gate and then the motion gate; a non-PGV pick goes straight to the
            // motion gate.
            val usesOrder = !isPick || SeerLiftSupport.usePgvForPick(liftCmd, overrideScanMode)
            fun publishNow() {
                convertAndSendLiftControlOrder(
                    robotId = robotId,
                    robotInfo = robotInfo,
                    taskNo = taskNo,
                    serialNumber = serialNumber,
                    isPick = isPick,
                    logContext = logContext,
                    onPublished = onPublished,
                    liftCmd = liftCmd,
                    overrideLoadId = overrideLoadId,
                    overrideEndHeightM = overrideEndHeightM,
                    overrideScanMode = overrideScanMode,
                )
            }
            if (usesOrder) {
                SeerStaleUplinkOrderGate.ensureClearBeforeNewOrder(robotId, taskNo, logContext) {
                    SeerMotionPublishGate.ensureReadyForMotion(robotId, taskNo, logContext, onReady = ::publishNow)
                }
            } else {
                SeerMotionPublishGate.ensureReadyForMotion(robotId, taskNo, logContext, onReady = ::publishNow)
            }
            // For SEER, true means the request was handed to the gates; whatever
            // convertAndSendLiftControlOrder returns when the gate calls publishNow is discarded.
            return true
        }

        // Any other vendor goes straight to the converter, whose vendor switch returns false for
        // everything except HIK and SEER.
        return convertAndSendLiftControlOrder(
            robotId = robotId,
            robotInfo = robotInfo,
            taskNo = taskNo,
            serialNumber = serialNumber,
            isPick = isPick,
            logContext = logContext,
            onPublished = onPublished,
            liftCmd = liftCmd,
            overrideLoadId = overrideLoadId,
            overrideEndHeightM = overrideEndHeightM,
            overrideScanMode = overrideScanMode,
        )
    }

    /**
     * Builds and publishes the pick/drop message. Every failure, including a thrown exception, is
     * reported as false, so callers see only success or failure and no reason.
     */
    private fun convertAndSendLiftControlOrder(
        robotId: Long,
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        isPick: Boolean,
        logContext: String,
        onPublished: (() -> Unit)? = null,
        liftCmd: LiftControlCmd? = null,
        overrideLoadId: String? = null,
        overrideEndHeightM: Double? = null,
        overrideScanMode: Int? = null,
    ): Boolean { return try {
        // Without the robot, its position or a vendor node id for that position, nothing is built
        // and false is returned.
        val robot = RobotLsmService.get(robotId) ?: return false
        val pos = robot.pos() ?: return false
        val nodeId = vdaNodeIdForPointOrNull(robotInfo, pos)
            ?: return false
        val sceneId = robot.scenemodel()?.info?.sceneId ?: 0L
        val goodsNo = robot.robotstate?.goodsNo
        val vendor = Vda5050Env.envelopeVendor(robotInfo)
        // An explicit load id wins; otherwise it comes from the lift command or the robot's
        // current goodsNo.
        val loadId = overrideLoadId
            ?: Vda5050LoadId.fromLiftControlOrGoods(liftCmd, goodsNo)
        val seerEndHeightM = overrideEndHeightM ?: SeerLiftSupport.endHeightMForLiftControlAction(isPick)
        val seerUsePgv = vendor == Vda5050Vendor.SEER && isPick &&
            SeerLiftSupport.usePgvForPick(liftCmd, overrideScanMode)
        // HIK and any other vendor require a non-empty load id. SEER requires one only for a PGV
        // pick, so a SEER drop or a non-PGV pick may run with a null load id.
        when (vendor) {
            Vda5050Vendor.HIK -> if (loadId.isNullOrEmpty()) return false
            Vda5050Vendor.SEER -> if (seerUsePgv && loadId.isNullOrEmpty()) return false
            else -> if (loadId.isNullOrEmpty()) return false
        }
        // Each branch yields the topic, the JSON and a tag for the failure log, and each draws a
        // fresh headerId from the vehicle's shared counter before publishing.
        val (topic, json, downlinkTag) = when (vendor) {
            Vda5050Vendor.HIK -> {
                val headerId = nextHeaderId(robotInfo, serialNumber, topicOrderSuffix)
                val (t, j) = HikPickDropOrderService.buildPickDropOrderPayload(
                    robotInfo = robotInfo,
                    taskNo = taskNo,
                    serialNumber = serialNumber,
                    headerId = headerId,
                    nodeId = nodeId,
                    point = pos,
                    isPick = isPick,
                    loadId = loadId!!,
                    topicPrefix = topicPrefix,
                    topicOrderSuffix = topicOrderSuffix,
                    sceneId = sceneId,
                )
                Triple(t, j, "$logContext orderId=${HikMoveOrderService.orderIdForTaskNo(taskNo)}")
            }
            Vda5050Vendor.SEER -> {
                // A non-PGV SEER pick is sent as an instantActions message with the end height
                // only; every other SEER case becomes an order on the current node.
                if (isPick && !seerUsePgv) {
                    val headerId = nextHeaderId(robotInfo, serialNumber, topicInstantActionsSuffix)
                    val (t, j) = SeerPickDropOrderService.buildPickInstantPayload(
                        robotInfo = robotInfo,
                        taskNo = taskNo,
                        serialNumber = serialNumber,
                        headerId = headerId,
                        endHeightM = seerEndHeightM,
                        topicPrefix = topicPrefix,
                        topicInstantActionsSuffix = topicInstantActionsSuffix,
                    )
                    Triple(t, j, "$logContext instantActions pick")
                } else {
                    val headerId = nextHeaderId(robotInfo, serialNumber, topicOrderSuffix)
                    val (t, j) = SeerPickDropOrderService.buildPickDropOrderPayload(
                        robotInfo = robotInfo,
                        taskNo = taskNo,
                        serialNumber = serialNumber,
                        headerId = headerId,
                        nodeId = nodeId,
                        isPick = isPick,
                        endHeightM = seerEndHeightM,
                        loadId = loadId,
                        usePgv = seerUsePgv,
                        topicPrefix = topicPrefix,
                        topicOrderSuffix = topicOrderSuffix,
                    )
                    Triple(t, j, "$logContext orderId=${SeerMoveOrderService.orderIdForTaskNo(taskNo)}")
                }
            }
            else -> return false
        }
        // For SEER order-type messages the order id is marked on the motion gate before the
        // publish call, and the publish result is checked only afterwards.
        if (vendor == Vda5050Vendor.SEER && (!isPick || seerUsePgv)) {
            SeerMotionPublishGate.markOrderPublished(robotId, SeerMoveOrderService.orderIdForTaskNo(taskNo))
        }
        val published = publishVdaCommandJson(
            robotId = robotId,
            topic = topic,
            json = json,
            failureLogContext = downlinkTag,
            onPublished = onPublished,
        )
        // If that SEER order failed to publish, clearPending is called with a failure note naming
        // the order id, undoing the mark made before the publish.
        if (vendor == Vda5050Vendor.SEER && !published && (!isPick || seerUsePgv)) {
            SeerMotionPublishGate.clearPending(
                robotId,
                "pick/drop MQTT 写入失败 ${SeerMoveOrderService.orderIdForTaskNo(taskNo)}",
            )
        }
        published
    } catch (e: Exception) {
        // Any exception thrown while building or publishing is swallowed and reported as false.
        false
    } }

    /**
     * One clearErrors action with HARD blocking and no parameters; its actionId is
     * "action-<taskNo>", for example "action-57" for task 57.
     */
    private fun clearErrorsInstantJson(headerId: Long, robotInfo: RobotInfo, taskNo: Long, serialNumber: String): JsonObject =
        JsonObject().apply {
            putVdaEnvelopeHeader(headerId, robotInfo, serialNumber)
            add("actions", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("actionType", "clearErrors")
                    addProperty("actionId", "action-$taskNo")
                    addProperty("blockingType", "HARD")
                    addProperty("actionDescription", "clearErrors")
                    add("actionParameters", JsonArray())
                })
            })
        }

    /**
     * Fallback error reset for vendors without their own flow: the command's own task number is
     * used, and the result of publishClearErrorsInstant is ignored.
     */
    private fun convertAndSendClearErrorsInstantAction(robotId: Long, cmd: ErrorResetCmd, serialNumber: String) {
        publishClearErrorsInstant(robotId, cmd.taskNo, serialNumber)
    }

    /**
     * Publishes a standalone clearErrors instant action. It returns false when RobotInfo is
     * missing, when no task number is given and the robot is not in RobotLsm, when the publish
     * fails, or when anything throws.
     */
    fun publishClearErrorsInstant(robotId: Long, taskNo: Long? = null, serialNumberOverride: String? = null): Boolean { return try {
        val robotInfo = RobotInfoService.get(robotId) ?: return false
        val serialNumber = serialNumberOverride ?: getVDASerialNumber(robotInfo)
        // A caller-supplied task number is used as is; otherwise one is drawn from the robot,
        // which also consumes that number.
        val orderTaskNo = taskNo ?: RobotLsmService.get(robotId)?.inccmdno() ?: return false
        val headerId = nextHeaderId(robotInfo, serialNumber, topicInstantActionsSuffix)
        val instantMsg = clearErrorsInstantJson(headerId, robotInfo, orderTaskNo, serialNumber)
        val topic = vdaDownlinkTopic(robotInfo, serialNumber, topicInstantActionsSuffix)
        val json = GsonLib.toJson(instantMsg)
        publishVdaCommandJson(robotId, topic, json, "clearErrors")
    } catch (e: Exception) {
        false
    } }

    /**
     * VDA 调度侧错误复位：海康/仙工/智千/华睿按各自流程处理；其他车型下发 clearErrors + softEmc 释放。
     *
     * @return 成功为 null；失败为原因说明
     */
    fun vdaErrorRecoveryStopPauseThenClearErrorsOrReason(robotId: Long): String? {
        // Returns null both for success and for vehicles not flagged as VDA 5050, so callers
        // cannot tell those two cases apart from the result.
        if (!isVDA5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId)
            ?: return "未找到对应小车 robotId=$robotId（RCS RobotInfo/agv_robot，无法与 MQTT 序列号对齐）"
        // HIK, SEER, ZHIQIAN and HUARAY skip this block and go on to the shared checks below; any
        // other vendor is handled completely inside this branch.
        when (Vda5050Env.envelopeVendor(robotInfo)) {
            Vda5050Vendor.HIK, Vda5050Vendor.SEER, Vda5050Vendor.ZHIQIAN, Vda5050Vendor.HUARAY -> Unit
            else -> {
                if (!VDAConnectionService.isConnected()) return "和 MQTT 没连上，指令发不到小车"
                val robot = RobotLsmService.get(robotId)
                    ?: return "未找到对应小车 robotId=$robotId（RCS RobotLsm）"
                if (!robot.isOnline()) return "机器人不在线"
                val serialNumber = getVDASerialNumber(robotInfo)
                // Two command numbers are drawn in order, the clear first and the release second.
                // If the counter yields 101 and then 102, the actions become "action-101" and
                // "action-102". Both are drawn before publishing, so they are spent even if the
                // publish fails.
                val clearTaskNo = robot.inccmdno()
                val releaseTaskNo = robot.inccmdno()
                // Both actions travel in one instantActions message, clearErrors first and then
                // softEmc with softEmc=false. A thrown exception counts as a failed publish.
                val published = try {
                    val headerId = nextHeaderId(robotInfo, serialNumber, topicInstantActionsSuffix)
                    val instantMsg = JsonObject().apply {
                        putVdaEnvelopeHeader(headerId, robotInfo, serialNumber)
                        add("actions", JsonArray().apply {
                            add(JsonObject().apply {
                                addProperty("actionType", "clearErrors")
                                addProperty("actionId", "action-$clearTaskNo")
                                addProperty("blockingType", "HARD")
                                addProperty("actionDescription", "clearErrors")
                                add("actionParameters", JsonArray())
                            })
                            // The release action sets softEmc to false, with "softEmcRelease" as
                            // its description.
                            add(JsonObject().apply {
                                addProperty("actionType", "softEmc")
                                addProperty("actionId", "action-$releaseTaskNo")
                                addProperty("blockingType", "HARD")
                                addProperty("actionDescription", "softEmcRelease")
                                add("actionParameters", JsonArray().apply {
                                    add(
                                        JsonObject().apply {
                                            addProperty("key", "softEmc")
                                            addProperty("value", false)
                                        },
                                    )
                                })
                            })
                        })
                    }
                    val topic = vdaDownlinkTopic(robotInfo, serialNumber, topicInstantActionsSuffix)
                    val json = GsonLib.toJson(instantMsg)
                    publishVdaCommandJson(robotId, topic, json, "sceneMonitorErrorResetClearErrorsSoftEmc")
                } catch (e: Exception) {
                    false
                }
                // Success here means only that the single MQTT message was written; nothing in
                // this method waits for the vehicle to confirm.
                return if (published) {
                    null
                } else {
                    "调度错误复位（clearErrors + softEmc 释放）未成功写入 MQTT"
                }
            }
        }
        // The four listed vendors get the same connection, lookup and online checks as the generic
        // path before their vendor-specific reset is started.
        if (!VDAConnectionService.isConnected()) return "和 MQTT 没连上，指令发不到小车"
        val robot = RobotLsmService.get(robotId)
            ?: return "未找到对应小车 robotId=$robotId（RCS RobotLsm）"
        if (!robot.isOnline()) return "机器人不在线"
        // ZHIQIAN and HUARAY draw a fresh command number for their reset. The results of their
        // tryPublish calls are not inspected, so a failed publish still leads to a null return.
        when (Vda5050Env.envelopeVendor(robotInfo)) {
            Vda5050Vendor.HIK -> requestVdaInternalCancelOrder(robotId, "scene_monitor error-reset→cancelOrder")
            Vda5050Vendor.SEER -> SeerClearErrorCoordinator.request(
                robotId,
                "scene_monitor error-reset→cancelOrder→clearErrors",
            )
            Vda5050Vendor.ZHIQIAN -> ZhiqianErrorResetCommandHandler.tryPublish(robotId, robot.inccmdno())
            Vda5050Vendor.HUARAY -> HuarayErrorResetCommandHandler.tryPublish(robotId, robot.inccmdno())
            else -> Unit
        }
        // Null here means only that the vendor-specific reset was requested or handed off, not
        // that any message reached the vehicle.
        return null
    }

}
