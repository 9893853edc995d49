/*
 * Runs the automatic charging cycle for each AGV: it decides when an idle or low-battery robot
 * should charge, binds a free charging zone, creates a charging task, drives the robot there,
 * starts charging, and later decides when to stop charging. run() hooks the event bus, and the
 * work is then chained through named events passed to EventHelper.raise ("afterdispatch",
 * "beforetaskbinding", "afterpowerlow", "afterbindingzone", "beforeMoving"). The handler names
 * here begin with those event names. State is kept per robot, either in the robot's context beans
 * (lift log, idle detect log, start power, last check time) or in the detect, start and stop logs.
 * Two caches are shared across robots: one for sorted zone paths and one for scene-wide check
 * timestamps. The zone pool for the scene's charging areas is bound when a zone is chosen, bound
 * again with the task id, and freed on arrival, when the task ends, or when a battery replacing
 * task ends.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.agvserver.server.alertcenter.planning.AgvPoseInvalidHelper
import com.galsatec.agvserver.server.chargeaudit.ChargeAuditService
import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.constant.RCSOptions
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.dutystate.CancelDutyRequest
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.BeforeAutoChargingEvent
import com.galsatec.agvserver.server.event.QueryTaskBindingEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.maintenance.MaintenanceModeService
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.event.BeforeAutoChargingEndTaskEvent
import com.galsatec.agvserver.server.rcs.event.BeforeAutoChargingResetLiftEvent
import com.galsatec.agvserver.server.rcs.event.BeforeAutoChargingStartEvent
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotHelper
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.zonepool.ZonePoolingService
import com.galsatec.agvserver.server.staticrules.rules.Rule67CharingAreaBinding
import com.galsatec.agvserver.server.staticrules.rules.Rule68ChargingConfig
import com.galsatec.agvserver.server.staticrules.rules.Rule75LiftBeforeParking
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Tuple2
import com.galsatec.common.strings.DoubleExtension
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 自动充电调度器
 *
 * 设计目标：
 * 1. 当 AGV 没有任务时，自动检测电量，低电量自动触发充电
 * 2. 监听任务结束、低电量等事件场景
 * 3. 绑定充电区域资源，创建充电任务并调度车辆执行
 * 4. 正常移动到充电点并触发充电状态
 * 5. 定期检测充电是否完成，自主结束充电任务
 */
object AutoChargingExecutor : Runnable {
    /**
     * Alert codes passed in LiveAlertMsg so each reason for stopping a charge (yielding the pole,
     * yielding to a friend, many waiting tasks) can be told apart.
     */
    private const val ALERT_YIELD_POLE = 1
    private const val ALERT_YIELD_FRIEND = 2
    private const val ALERT_MANY_TASKS = 3

    /**
     * Writes one row to the robot Influx table, tagged with this object's simple name and the
     * calling method's label.
     */
    private fun info(robotId: Long, method: String, msg: Any? = "called") =
            InfluxLogger.log(InfluxTable.robot, robotId, this::class.simpleName!!, method, msg)

    /**
     * Sends an event name and its arguments to EventHelper with this object as the source; the
     * afterdispatch, afterpowerlow, afterbindingzone and beforeMoving steps below are started
     * through this call.
     */
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * Guards run() so the bus hooks are registered only once, even if run() is called again or
     * from several threads.
     */
    private val runflag = AtomicBoolean()

    /**
     * 使用本服务前运行一次，绑定到事件总线
     */
    override fun run() {
        // compareAndSet lets only the first caller go on; every later call returns without adding
        // duplicate hooks.
        if (!runflag.compareAndSet(false, true)) return

        // Each dispatch loop tick becomes an "afterdispatch" event for the robot, which drives the
        // periodic try-moving, start, end-task, end-charging, idle-charge and reset-idle checks.
        EventBusService.hook(DefaultEventLoop::class) {
            raise("afterdispatch", it.robot)
        }

        EventBusService.hook(QueryTaskBindingEvent::class) {
            raise("beforetaskbinding", it)
        }

        EventBusService.hook(TaskEndEvent::class, this::handletaskendevent)
    }

    /**
     * Frees the robot's charging zone binding when a battery replacing task ends; tasks of every
     * other model are ignored.
     */
    fun handletaskendevent(e: TaskEndEvent) {
        val robot = e.robot
        val task = e.task
        if (task.modelCode != TaskModelCode.batteryreplacing.code) return
        logHandletaskendevent(robot, "taskid=${task.taskId} zone=${task.remark}")

        zonemanagerof(robot.scenemodel()).free(robot.robotId, "${this::class.simpleName} 73")
    }

    /**
     * Both overloads return the zone pool for the scene's charging area points, so binding,
     * freeing and free-zone lookups all work on the same pool.
     */
    private fun zonemanagerof(robot: SmartAgv2403) = zonemanagerof(robot.scenemodel())
    private fun zonemanagerof(scenemodel: SceneModel) = ZonePoolingService.ofscene(scenemodel, PointModelCode.chargingarea)

    /**
     * 在任务分配到车辆前检查车辆电量，判定是否需要触发自动充电。
     */
    fun beforetaskbindingthen_100_detectpowerlevel(e: QueryTaskBindingEvent) {
        val robot = e.robot
        val scene = robot.scenemodel()
        if (!scene.autochargable()) {
            logDetectpowerlevel(e,"return !scene.autochargable")
            return
        }
        if (robot.task().isnotempty()) {
            logDetectpowerlevel(e,"return robot.task.isnotempty")
            return
        }
        if (MaintenanceModeService.isMaintenance(robot) && !MaintenanceModeService.allowAutoAssist(robot)) {
            logDetectpowerlevel(e, "return maintenance without autoAssist")
            return
        }

        val rs = robot.robotstate()
        // A robot that is already charging needs no new charging task, so detection stops here
        // without a log entry.
        if (rs.charging()) return
        val currentPower = rs.power.toInt()

        val threshold = robot.info.chargingThreshold
        // Power equal to the threshold still counts as low: with a threshold of 30, power 30 goes
        // on and power 31 returns.
        if (currentPower > threshold) {
            logDetectpowerlevel(e, "return power($currentPower) > threshold($threshold)")
            return
        }

        // This check also records the detection time when it passes, so a second detection within
        // the interval is held back.
        if (hasFrequencyLimit(robot)) {
            logDetectpowerlevel(e, "return frequency limit")
            return
        }

        if (hasLowerIdleFriends(robot)) {
            logDetectpowerlevel(e, "return hasLowerFriend")
            return
        }

        logDetectpowerlevel(e, "power($currentPower) <= threshold($threshold)")
        val event = AfterPowerlowEvent(robot)
        raise("afterpowerlow", event)
        // chargeflag is read right after raise, so the task binding query is cancelled only if the
        // charge task was created by then (afterbindingzonethen_createchargingtask sets the flag).
        e.cancelled = event.chargeflag
    }

    /**
     * Carries the robot through the afterpowerlow → afterbindingzone chain; chargeflag turns true
     * only once a charging task has been inserted.
     */
    data class AfterPowerlowEvent(
            val robot: SmartAgv2403,
            var chargeflag: Boolean = false
    )

    //低电检测频控间隔（秒）
    private fun frequencyLimitSeconds(robot: SmartAgv2403): Long {
        /**
         * Uses the first Rule68 entry of the scene when it exists; otherwise the scene's
         * autochargingseconds serves as the interval.
         */
        val scene = robot.scenemodel()
        val rule = Rule68ChargingConfig.cachedlist.bysceneid(scene.sceneid).firstOrNull()
        return rule?.lowpower_detect_interval_seconds?.toLong() ?: scene.info.autochargingseconds.toLong()
    }

    /**
     * Returns true when a low-power detection, a start command or a stop command was recorded
     * within the interval from frequencyLimitSeconds. A robot holding a charge audit token always
     * passes. When the check passes, the detection time is recorded, so this call is not
     * read-only.
     */
    fun hasFrequencyLimit(robot: SmartAgv2403): Boolean {
        // 持有充电审计令牌时不受低电频控限制
        if (ChargeAuditService.hasChargeToken(robot.robotId)) {
            logHasFrequencyLimit(robot, "allowed=true charge-audit-token")
            return false
        }

        val seconds = frequencyLimitSeconds(robot)
        logHasFrequencyLimit(robot, "seconds=$seconds")

        // 低电探测频控
        if (LowPowerDetectLog.get(robot).notexpired(seconds)) {
            logHasFrequencyLimit(robot, "return detect frenquency limit")
            return true
        }

        //开始充电频控
        if (ChargingStartLog.get(robot)?.notexpired(seconds) == true) {
            logHasFrequencyLimit(robot, "return ChargingStartLog.isnotexpired")
            return true
        }

        //结束充电频控
        if (ChargingStopLog.get(robot)?.notexpired(seconds) == true) {
            logHasFrequencyLimit(robot, "return ChargingStopLog.isnotexpired")
            return true
        }

        // The time is recorded only on success, so a refused check does not extend the wait.
        LowPowerDetectLog.set(robot)

        logHasFrequencyLimit(robot, "allowed=true")
        return false
    }

    /**
     * Returns true when an idle friend is at or below its own threshold, has the same charging
     * rule set, and has strictly lower power, so the lowest robot charges first. If two robots are
     * both at 20, neither yields.
     */
    fun hasLowerIdleFriends(robot: SmartAgv2403): Boolean {
        // 只与电量严格低于本车、且充电区配置相同的空闲友车比较——电量相同不谦让
        val mypower = robot.robotstate().power
        // The joined rule names serve as a key for comparison: robots bound to no rule all get an
        // empty key and so compare equal.
        val myarea = getChargingRules(robot)

        fun friend(): SmartAgv2403? {
            return getIdleFriends(robot)
                .asSequence()
                .filter { it.robotstate().power.toInt() <= it.info.chargingThreshold }
                .filter { getChargingRules(it) == myarea }
                .filter { it.robotstate().power < mypower }
                .firstOrNull()
        }

        val f = friend()
        if (f != null) {
            logHasLowerIdleFriends(robot, "return friend(${f.robotId}).power(${f.robotstate().power}) < me($mypower)")
            return true
        }

        return false
    }

    /**
     * 获取本车适用的充电区绑定规则名（排序后以逗号拼接）
     */
    fun getChargingRules(robot: SmartAgv2403): String {
        val rulelist = Rule67CharingAreaBinding.cachedlist
                .bysceneid(robot.info.sceneId)
                .flatMap { it.items }
                .filter { it.robotlist.contains(robot.robotId.toInt()) }
                .map { it.name ?: "" }
                .sorted()

        if (rulelist.isEmpty()) return ""
        return rulelist.joinToString(",")
    }

    /**
     * 仅返回当前车辆可绑定的充电位：
     * 1. 充电桩已启用；
     * 2. 车型兼容；
     * 3. 命中 RULE67 指定区域。
     *
     * 未配置充电区域绑定规则时，不按区域过滤。
     */
    fun getBindableChargingZone(robot: SmartAgv2403, zoneidlist: List<Long>): List<PointModel> {
        val scene = robot.scenemodel()
        val zonelist = zoneidlist
            .filter { ChargingPolesEnablingService.isEnabled(it) }
            .mapNotNull { scene.pointOf(it) }
        val compatible = zonelist.filter { it.isVehicleTypeCompatible(robot.info.modelId) }

        val rulelist = Rule67CharingAreaBinding.cachedlist
            .bysceneid(scene.info.sceneId)
            .flatMap { it.items }
        if (rulelist.isEmpty()) return compatible

        val robotid = robot.robotId.toInt()
        val arealist = rulelist
            .filter { it.robotlist.contains(robotid) }
            .flatMap { it.arealist }

        return compatible.filter { pt -> arealist.any { it.covers(pt.x, pt.y) } }
    }

    //触发充电: 绑定可抵达的可用充电区资源，不可抵达的视为不可用
    fun afterpowerlowthen_bindchargingzone(e: AfterPowerlowEvent) {
        val robot = e.robot
        if (MaintenanceModeService.isMaintenance(robot) && !MaintenanceModeService.allowAutoAssist(robot)) {
            // The detect mark set by hasFrequencyLimit is reset here so that a refusal caused by
            // maintenance does not count as a detection.
            LowPowerDetectLog.reset(robot)
            logBindchargingzone(robot, "return maintenance without autoAssist")
            return
        }

        val evt = BeforeAutoChargingEvent(e.robot)
        EventBusService.raise(evt)
        if (evt.cancelled) {
            LowPowerDetectLog.reset(robot)
            logBindchargingzone(robot, "return BeforeAutoChargingEvent.cancelled")
            return
        }

        val scene = robot.scenemodel()
        val zonemanager = zonemanagerof(scene)
        val state = robot.robotstate()
        val pos = robot.pos()
            ?: run {
                logBindchargingzone(robot, "return null position")
                return
            }
        val freezonelist = getBindableChargingZone(robot, zonemanager.freezonelist())

        //按路径排序可达的空闲充电区
        val chasangle = state.chasOrientation
        // The order comes from sortFreeChargingZonesStably; zones with no path are already dropped
        // there, so an empty result means nothing free is reachable.
        val zonepointlist = sortFreeChargingZonesStably(robot, scene, pos, chasangle, freezonelist)
        if (zonepointlist.isEmpty()) {
            logBindchargingzone(robot, "return none free charging zone")
            return
        }

        val collision = robot.collisionmanager()
        //绑定有效性校验
        val fnvalidator = createBindingValidator(robot)

        // The empty point is a placeholder checked by isEmpty below; it stays empty when every
        // candidate is skipped.
        var dstChargeZone: PointModel = PointModel.gEmptyPoint
        val friends = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)

        for (item in zonepointlist) {
            val dst = item.v1
            val path = item.v2.pathList.lastOrNull() ?: continue

            // The heading at the goal comes from the last path segment: a forward segment at 30
            // degrees gives 30 and a backward one gives 210. A segment with neither flag set is
            // skipped.
            val pathangle = if (path.forwardFlag) path.angle else if (path.backwardFlag) path.angle + 180 else continue
            // This is the robot's footprint as if it were parked at the zone, and each friend's
            // current footprint is tested against it.
            val myBounds = collision.staticchas(robot.info, dst.x, dst.y, pathangle)

            val blockers = friends
                .filter { friend ->
                    val x = friend.posx()
                    val y = friend.posy()
                    val angle = friend.robotstate().chasOrientation
                    val friendBounds = collision.staticchas(friend.info, x, y, angle)
                    myBounds.intersects(friendBounds)
                }
                .map { it.robotId }

            if (blockers.isNotEmpty()) {
                logBindchargingzone(robot, "skip dst=$dst blockers=$blockers")
                continue
            } else if (!zonemanager.bind(robot.robotId, dst.pointId, "${this::class.simpleName} 275", fnvalidator)) {
                logBindchargingzone(robot, "skip dst=$dst failed binding")
                continue
            }

            dstChargeZone = dst
            break
        }

        if (dstChargeZone.isEmpty()) {
            logBindchargingzone(robot, "return none bindable charging zone")
            return
        }
        logBindchargingzone(robot, "zone=$dstChargeZone")
        raise("afterbindingzone", e, dstChargeZone)
    }

    /**
     * 对空闲充电区按可达路径排序；结果按车辆与候选集缓存 60 秒，保持候选顺序稳定。
     *
     * 注意：本缓存只保存路径查询结果；是否最终绑定仍由 IZonePool.bind 决定。
     */
    fun sortFreeChargingZonesStably(
        robot: SmartAgv2403,
        scene: SceneModel,
        pos: PointModel,
        chasAngle: Double,
        freeZoneList: List<PointModel>
    ): List<Tuple2<PointModel, PathListModel>> {
        val robotId = robot.robotId
        // Zone ids are sorted, so the same free set in any order gives the same key. For example,
        // robot 7 with zones 12 and 5 gives "7:5, 12".
        val cacheKey = robotId.toString() + ":" + freeZoneList.map { it.pointId }.sorted().joinToString()
        // A cached hit is returned even if the robot's position or angle changed since it was
        // stored, for up to 60 seconds.
        sortFreeChargingZonesCache.getIfPresent(cacheKey)?.let { return it }

        val destination = freeZoneList
            .mapNotNull { dst ->
                scene.findShortestPath(pos, dst, chasAngle.roundToInt(), 0, emptySet(), robot.info.canSideMove())
                    ?.let { Tuple2(dst, it) }
            }
            .sortedBy { abs((it.v2.pathList.firstOrNull()?.angle ?: chasAngle) - chasAngle) }

        sortFreeChargingZonesCache.put(cacheKey, destination)
        return destination
    }

    /**
     * Entries expire 60 seconds after being written and the cache holds at most 4096 keys across
     * all robots.
     */
    private val sortFreeChargingZonesCache: Cache<String, List<Tuple2<PointModel, PathListModel>>> = CacheBuilder
        .newBuilder()
        .expireAfterWrite(60, TimeUnit.SECONDS)
        .maximumSize(4096)
        .build()

    /**
     * 充电区绑定校验：车辆未释放、场景未变、任务未变（taskid > 0 时）、在线且无故障、
     * 处于可用状态或允许自动辅助，并且未超出绑定超时。
     */
    fun createBindingValidator(robot: SmartAgv2403, taskid: Long = 0): () -> Boolean {
        val sceneid = robot.info.sceneId
        val now = Helpers.now()

        val fnvalidator: () -> Boolean = {
            robot.isDisposed() == false
                && robot.info.sceneId == sceneid
                && (taskid <= 0 || robot.currenttaskid() == taskid)
                && robot.isOnline()
                && robot.robotstate().error() == false
                && (robot.dutyflag == RobotDutyFlag.UTILIZED || MaintenanceModeService.allowAutoAssist(robot))
                && Helpers.now() - now <= TimeUnit.SECONDS.toMillis(RCSOptions.CHARGING_BINDING_TIMEOUT_SECONDS)
        }
        return fnvalidator
    }

    //创建充电任务
    fun afterbindingzonethen_createchargingtask(e: AfterPowerlowEvent, destzone: PointModel) {
        val robot = e.robot
        val scene = robot.scenemodel()
        val task = TaskInfo().apply {
            this.modelCode = TaskModelCode.charging.code
            this.sceneId = scene.info.sceneId
            this.statusId = TaskStatus.processing.code.toLong()
            this.priority = TaskPriorityCode.lower.code
            // The remark holds the zone name and coordinates with 3 decimals, e.g. a point C1 at
            // 12.5, 3 gives "C1(12.500,3.000)".
            this.remark = destzone.pointname + "(" + DoubleExtension.format(destzone.x, 3) + "," + DoubleExtension.format(destzone.y, 3) + ")"
            this.robotId = robot.robotId
            this.creatorId = 1L
            this.updatorId = 1L
            this.dstlocid = destzone.pointId
        }

        //先创建充电任务，然后移动到充电区，最终完成充电
        if (!TaskInfoService.insert(task)) {
            logCreatechargingtask(robot, "return failed TaskInfoService.insert")
            zonemanagerof(scene).free(robot.robotId, "${this::class.simpleName} 212")
            return
        }

        // task.taskId is read after insert, so the validator compares it against the robot's
        // current task.
        val fnvalidator = createBindingValidator(robot, task.taskId)
        val zonemanager = zonemanagerof(scene)
        zonemanager.bind(robot.robotId, destzone.pointId, "${this::class.simpleName} 222", fnvalidator) //以任务 id 重新绑定充电区

        logCreatechargingtask(robot, "taskid=${task.taskId} zoneid=${destzone.pointId}")
        robot.toInsertTaskList(listOf(task))

        e.chargeflag = true
    }

    ///////////////////////////////////////////////////////////////////////
    //规划充电轨迹

    /***
     * 充电任务：绑定目标充电区并移动过去
     */
    fun afterDispatchThen_200_tryMoving(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.charging)) return

        val scene = robot.scenemodel()
        val pos = robot.pos()
                ?: run {
                    logTryMoving(robot,"return pos null")
                    // A missing position raises a pose-invalid alert; any later call with a known
                    // position closes it at the next line.
                    AgvPoseInvalidHelper.raise(robot, "${this::class.simpleName}.tryMoving", 0)
                    return
                }
        AgvPoseInvalidHelper.close(robot)

        val dst = scene.pointOf(robot.task().dstlocid)
                ?: run {
                    logTryMoving(robot,"return dst null")
                    return
                }

        val zonemanager = zonemanagerof(scene)
        val fnvalidator = createBindingValidator(robot, robot.currenttaskid())
        // An existing binding of this robot to the point is kept; only when it is absent is a new
        // bind tried, using a validator tied to the current task id.
        if (!zonemanager.isbinding(robot.robotId, dst.pointId)
                && !zonemanager.bind(robot.robotId, dst.pointId, "${this::class.simpleName} 248", fnvalidator)
        ) {
            //取消任务
            logTryMoving(robot,"task cancelled: failed binding zone ${dst.pointId}")
            robot.raise("aftertaskcancelled", CancelDutyRequest(robot, robot.taskid(), SystemCaller.rcs))
            return
        }

        if (pos.pointId == dst.pointId) {
            zonemanager.free(robot.robotId, "${this::class.simpleName} 255")

            logTryMoving(robot,"return pos == dst")
            return
        }

        raise("beforeMoving", robot, dst)
        logTryMoving(robot,"moving from $pos to $dst")
        robot.setTargetPoint(scene, pos, dst)
    }

    /**
     * Stores the last lift command values in the robot's context under a key made from both class
     * names; getLiftLog reads the same key.
     */
    fun setLiftLog(robot: SmartAgv2403, taskid: Long, height: Double, yaw: Double) {
        val bean = LiftLog(robot.robotId, taskid, height, yaw)
        robot.setcontextbean("${this::class.simpleName}.${LiftLog::class.simpleName}", bean)
    }

    fun getLiftLog(robot: SmartAgv2403): LiftLog? {
        val key = "${this::class.simpleName}.${LiftLog::class.simpleName}"
        return robot.getcontextbean(key) as? LiftLog
    }

    /**
     * 进入充电位之前，先按 RULE75 配置调整顶升高度与角度，再进行充电
     */
    fun beforeMovingThen_100_toResetLiftHeight(robot: SmartAgv2403, dst: PointModel) {
        if (!robot.isReadyForLift(TaskModelCode.charging)) return
        val rule = Rule75LiftBeforeParking.ruleOf(robot.info)
        if (!rule.enabled) {
            logToResetLiftHeight(robot, dst, "return !rule75.enabled")
            return
        }

        //订阅者可接管顶升复位
        val resetLiftEvt = BeforeAutoChargingResetLiftEvent(robot, dst)
        EventBusService.raise(resetLiftEvt)
        if (resetLiftEvt.handled) return

        getLiftLog(robot)?.let {
            if (it.matches(robot.taskid(), rule.height, rule.yaw) && !it.expired(Duration.ofSeconds(30))) {
                logToResetLiftHeight(robot, dst, "return frequency limit")
                return
            }
        }

        setLiftLog(robot, robot.taskid(), rule.height, rule.yaw)
        val cmd = LiftRevolveCmd(rule.height, rule.yaw, 0, robot.inccmdno())
        logToResetLiftHeight(robot, dst, "cmd=$cmd")
        robot.toSendRcsCmd(cmd)
        // A subscriber can set deferLiftLog to skip the write made after sending; the log written
        // before sending still stands.
        if (!resetLiftEvt.deferLiftLog) setLiftLog(robot, robot.taskid(), rule.height, rule.yaw)
    }

    ///////////////////////////////////////////////////////////////////////
    //开始充电
    fun afterdispatchthen_300_trystartcharging(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.charging)) return
        if (!robot.isReadyForLift(TaskModelCode.charging)) return

        val state = robot.robotstate
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: run {
            logTrystartcharging(robot,"return pos null")
            return
        }

        val dst = scene.pointOf(robot.task().dstlocid) ?: run {
            logTrystartcharging(robot,"return dst null")
            return
        }
        if (pos.pointId != dst.pointId) {
            logTrystartcharging(robot,"return pos != dst")
            return
        }

        if (state.charging()) {
            logTrystartcharging(robot,"return charging")
            return
        }

        // 订阅者声明接管充电控制时跳过 ChargeControlCmd(1)，但仍登记充电起点电量
        val startEvt = BeforeAutoChargingStartEvent(robot)
        EventBusService.raise(startEvt)
        if (startEvt.skipChargeControlStart) {
            setPowerChargingFrom(robot, state.power.toInt())
            logTrystartcharging(robot, "skip ChargeControlCmd.START (protocol auto charge)")
            return
        }

        //上次开始充电命令未过期则不重复发送
        if (ChargingStartLog.get(robot)?.notexpired() == true) {
            logTrystartcharging(robot,"return previous ChargeControlCmd.start not expired")
            return
        }

        setPowerChargingFrom(robot, state.power.toInt())
        val cmd = ChargeControlCmd(1, robot.inccmdno())
        logTrystartcharging(robot,"cmd=$cmd")
        // The start log is written before the command is sent; hasFrequencyLimit and
        // mayStopIdleCharging read it as the charge start time.
        ChargingStartLog(robot.robotId, cmd).set(robot)
        robot.toSendRcsCmd(cmd)
    }

    ///////////////////////////////////////////////////////////////////////
    //结束充电任务
    fun afterdispatchthen_400_tryendtask(robot: SmartAgv2403) {
        if (robot.isDisposed()) return
        if (robot.taskid() <= 0) return
        if (robot.info.sceneId <= 0) return

        if (robot.currenttask().modelCode != TaskModelCode.charging.code) return // 仅处理充电任务
        if (robot.isOffline()) {
            logTryendtask(robot,"return robot offline")
            return
        }
        // Out-of-date state could show an old charging flag, so the task is not ended on it.
        if (!robot.isStateUpToDate()) return

        val state = robot.robotstate
        if (!state.charging()) {
            logTryendtask(robot,"return !state.charging")
            return
        }

        val scene = robot.scenemodel()
        // 订阅者可阻止结束充电任务
        val endEvt = BeforeAutoChargingEndTaskEvent(robot)
        EventBusService.raise(endEvt)
        if (endEvt.blocked) return

        zonemanagerof(scene).free(robot.robotId, "${this::class.simpleName} 335")
        logTryendtask(robot,"ending taskid=${robot.taskid()}")
        robot.raise("afterTaskDone")
    }

    /**
     * Key of the context value holding the time of the last stop-charging check.
     */
    private val keyoflastchecktime get() = "${this::class.simpleName}.lastchecktime"
    fun getlastchecktime(robot: SmartAgv2403): Long {
        // A robot never checked gets 0, so its first check runs at once.
        return robot.require(keyoflastchecktime) { 0L } as Long
    }

    fun resetlastchecktime(robot: SmartAgv2403) {
        robot.setcontextbean(keyoflastchecktime, Helpers.now())
    }

    /**
     * 每次 afterdispatch 事件触发，至多每 11 秒检测一次是否应停止空闲充电
     */
    fun afterDispatchThen_500_tryEndCharging(robot: SmartAgv2403) {
        if (robot.isDisposed()) return
        if (robot.info.sceneId <= 0) return
        if (robot.isOffline()) return
        if (!robot.isStateUpToDate()) return

        //每11s执行一次
        val duration = TimeUnit.SECONDS.toMillis(11)
        // The check time is reset before the charging test, so a robot that is not charging still
        // waits 11 seconds: a check at 10000 ms allows the next one only after 21000 ms.
        if (Helpers.now() - getlastchecktime(robot) <= duration) return
        resetlastchecktime(robot)

        if (!robot.robotstate().charging()) return

        // 是否停止空闲充电由 mayStopIdleCharging 决定
        if (!mayStopIdleCharging(robot)) {
            logTryEndCharging(robot,"idle end charge condition. false")
            return
        }

        //频控
        if (ChargingStopLog.get(robot)?.notexpired() == true) {
            logTryEndCharging(robot, "return previous ChargeControlCmd not expired")
            return
        }

        val evt = BeforeEndChargingEvent(robot)
        EventBusService.raise(evt)
        if (evt.cancelled) {
            logTryEndCharging(robot, "return BeforeEndChargingEvent.cancelled")
            return
        }

        val cmd = ChargeControlCmd(0, robot.inccmdno())
        logTryEndCharging(robot,"cmd=$cmd")
        // The stop log is written before sending, which both limits repeat stops and feeds the
        // stop check in hasFrequencyLimit.
        ChargingStopLog(robot.robotId, cmd).set(robot)
        robot.toSendRcsCmd(cmd)

        // Resetting the idle log makes the robot sit idle for a full autochargingseconds again
        // before idle charging can start.
        getIdleDetectLog(robot).reset()
    }

    /**
     * Friends in the same scene with no error, that are utilized or allowed to auto assist, and
     * that have no task or only a parking task.
     */
    fun getIdleFriends(robot: SmartAgv2403): List<SmartAgv2403> {
        return RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)
                .filter {
                    //异常状态的车应该先修复
                    it.robotstate().error() == false
                            && (it.dutyflag == RobotDutyFlag.UTILIZED || MaintenanceModeService.allowAutoAssist(it))
                            //没有任务或仅在停靠
                            && (it.task().isempty() || it.task().modelCode == TaskModelCode.parking.code)
                }
    }

    fun keyofPowerChargingFrom(): String {
        return "${this::class.simpleName}.chargingfrom"
    }

    /**
     * Returns the power recorded when charging started; when none is stored, require is given the
     * current power as the default.
     */
    fun getPowerChargingFrom(robot: SmartAgv2403): Int {
        return robot.require(keyofPowerChargingFrom()) { robot.robotstate().power.toInt() } as Int
    }

    fun setPowerChargingFrom(robot: SmartAgv2403, power: Int) {
        robot.setcontextbean(keyofPowerChargingFrom(), power)
    }

    /**
     * Returns true when the same tag was set for the scene within the timeout (30 seconds by
     * default), using the nano clock. Keys are scene-wide, so one robot's check holds back every
     * robot in that scene.
     */
    fun hasCheckingLog(tag:String, sceneid:Long, timeout: Duration = Duration.ofSeconds(30)): Boolean {
        val ts = mCheckingLogs.getIfPresent("$tag:$sceneid")
        if (ts != null) {
            return ts >= Helpers.nanos() - timeout.toNanos()
        }
        return false
    }

    fun setCheckingLog(tag:String, sceneid: Long) {
        mCheckingLogs.put("$tag:$sceneid", Helpers.nanos())
    }

    /**
     * Entries drop 5 minutes after being written, well past the default 30-second window.
     */
    private val mCheckingLogs: Cache<String, Long> = CacheBuilder.newBuilder()
        .expireAfterWrite(5, TimeUnit.MINUTES)
        .build()

    /**
     * Decides whether a charging robot should stop, in this order: full battery; sitting on a
     * Rule68 yield pole near a friend's business goal; any Rule68 minimum charge time not yet
     * reached; too little gained since a low start; no waiting tasks and an idle friend that needs
     * charging more; and, in bill scenes, too few charged idle friends for the waiting boxes. The
     * default is false.
     */
    fun mayStopIdleCharging(robot: SmartAgv2403): Boolean {
        val curpower = robot.robotstate().power.toInt()
        if (curpower >= 100) {
            //充满电则停止，不以配置为准
            logMayStopIdleCharging(robot, "return true: power 100+")
            return true
        }

        val scene = robot.scenemodel()
        // 所在充电位靠近友车的业务目标点时，马上停充
        for (rule in Rule68ChargingConfig.cachedlist.bysceneid(scene.sceneid)) {
            val x0 = robot.posx()
            val y0 = robot.posy()
            // Only the first yield pole that the robot's position hits is checked against the
            // friends' goals.
            val pt = rule.auto_yield_poles.firstOrNull { it.hit(x0, y0) }
            if (pt != null) {
                val fl = RobotLsmService.friendsof(scene.sceneid, robot.robotId)
                val near = fl.any { friend ->
                    RobotHelper.getBizGoals(friend).any { goalid ->
                        scene.pointOf(goalid)?.let { g ->
                            pt.near(g.x, g.y).also { nearflag ->
                                if (nearflag) logMayStopIdleCharging(robot, "return true: near friend=${friend.robotId} goal=$g")
                            }
                        } ?: false
                    }
                }
                if (near) {
                    EventBusService.raise(LiveAlertMsg(this@AutoChargingExecutor::class.simpleName!!, ALERT_YIELD_POLE, "${robot.robotId}号车 rule68 业务干涉 停止充电", robot.robotId, scene.info.sceneId, expireSeconds = 600))
                    return true
                }
            }
        }

        val log = ChargingStartLog.get(robot)
        if (log != null) {
            for (rule in Rule68ChargingConfig.cachedlist.bysceneid(scene.sceneid)) {
                // Any rule whose minimum charging seconds have not passed since the start command
                // keeps the robot charging, even where a later rule would allow stopping.
                if (log.notexpired(rule.min_charging_seconds)) {
                    logMayStopIdleCharging(robot, "false: rule68.min_charging_seconds=${rule.min_charging_seconds}")
                    return false
                }
            }
        }

        val frompower = getPowerChargingFrom(robot)
        if (frompower <= robot.info.chargingThreshold) {
            // 低电起充时，至少充到起充电量 + idleChargePercentage
            val minpower = (frompower + scene.info.idleChargePercentage).coerceAtMost(100)
            if (curpower < minpower) {
                logMayStopIdleCharging(robot, "return false: power < $minpower(+${scene.info.idleChargePercentage}%)")
                return false
            }
        }
        logMayStopIdleCharging(robot, "curpower=$curpower frompower=$frompower")

        val gBillBatchSize = RCSEnv.RCS_BILL_BATCH_SIZE
        val gWaitingStatus = setOf(TaskStatus.waiting.code)
        // Looks at waiting tasks of the scene, takes at most RCS_BILL_BATCH_SIZE of them, and
        // keeps only those this robot could take.
        val tasklist = TaskInfoService
                .filter { it.sceneId == scene.info.sceneId && it.statusId.toInt() in gWaitingStatus }
                .take(gBillBatchSize)
                .filter { robot.isAssignableForTask(it, false) }

        val idlefriends = getIdleFriends(robot)
        // Yielding to a friend is considered only when this robot has no waiting task it could
        // take and auto yield is on; otherwise the robot goes straight to the bill check.
        if (tasklist.isEmpty() && autoYieldLowerFriends(robot)) {
            //没有待办任务时，让位给电量更低的空闲友车
            val tagOfLowerFriend = "lower-friend"
            if (!hasCheckingLog(tagOfLowerFriend, scene.info.sceneId)) {
                val f = idlefriends.firstOrNull {
                    val power = it.robotstate().power.toInt()
                    val threshold = it.info.chargingThreshold
                    // A friend yields-worthy must be at or below both its own threshold and this
                    // robot's power: with a friend threshold of 30 and power 25, a robot at 60
                    // yields but a robot at 20 does not.
                    power <= threshold.coerceAtMost(curpower)
                }
                logMayStopIdleCharging(robot, "has lower friend?: ${f?.robotId}")

                if (f != null) {
                    //记录检查时间，短时间内不重复让位
                    setCheckingLog(tagOfLowerFriend, scene.info.sceneId)
                    EventBusService.raise(LiveAlertMsg(this@AutoChargingExecutor::class.simpleName!!, ALERT_YIELD_FRIEND, "${robot.robotId}号车 让位给${f.robotId}号车充电", robot.robotId, scene.info.sceneId, expireSeconds = 600))
                    return true
                }
            } else {
                logMayStopIdleCharging(robot, "just checked ${tagOfLowerFriend}")
            }
        }

        if (scene.info.billflag) {
            val tagOfManyTasks = "many-tasks"
            if (!hasCheckingLog(tagOfManyTasks, scene.info.sceneId)) {
                // Charged friends are idle friends above their threshold that could take at least
                // one of the listed tasks.
                val powerfriends = idlefriends.filter { friend ->
                    tasklist.any { t -> friend.isAssignableForTask(t) }
                            && friend.robotstate().power.toInt() > friend.info.chargingThreshold
                }
                logMayStopIdleCharging(robot, "power friends=" + powerfriends.map { it.robotId })

                // The robot's own maxLayer is used when positive, otherwise the scene's, never
                // less than 1.
                val maxLayer = robot.info.maxLayer
                        .takeIf { it > 0 }
                        ?.coerceAtLeast(1)
                        ?: scene.info.maxLayer
                        .coerceAtLeast(1)

                // 计算总箱数
                val totalBoxCount = tasklist.fold(0) { acc, task ->
                    acc + task.boxcount.coerceAtLeast(1) // 如果boxcount未设置或为0，至少算作1个
                }
                // Boxes 3, 0 and 2 count as 3+1+2=6; with maxLayer 4 this needs ceil(1.5)=2
                // robots, so fewer than 2 charged friends stops this robot's charge.
                val minRobotCount = ceil(totalBoxCount.toDouble() / maxLayer).toInt()

                // 高电量空闲友车不足以消化待办运单时，停止充电
                if (powerfriends.size < minRobotCount) {
                    logMayStopIdleCharging(robot, "return true: power friends(${powerfriends.map { it.robotId }}) < tasklist(${tasklist.map { it.taskId }.take(10)}...)")
                    setCheckingLog(tagOfManyTasks, scene.info.sceneId)
                    EventBusService.raise(LiveAlertMsg(this@AutoChargingExecutor::class.simpleName!!, ALERT_MANY_TASKS, "${robot.robotId}号车 待处理运单较多 停止充电", robot.robotId, scene.info.sceneId, expireSeconds = 600))
                    return true
                }
            } else {
                logMayStopIdleCharging(robot, "just check ${tagOfManyTasks}")
            }
        }

        logMayStopIdleCharging(robot, "default false")
        return false
    }

    /**
     * Returns the first Rule68 entry's auto_yield_friends for the scene, or true when the scene
     * has no Rule68 entry.
     */
    fun autoYieldLowerFriends(robot: SmartAgv2403): Boolean {
        val rule = Rule68ChargingConfig.cachedlist.bysceneid(robot.info.sceneId)
            .firstOrNull()
            ?: return true

        return rule.auto_yield_friends
    }

    ///////////////////////////////////////////////////////////////////////
    //充电空闲检测
    fun afterdispatchthen_600_tryIdleCharge(robot: SmartAgv2403) {
        val scene = robot.scenemodel()
        if (!scene.autochargable()) {
            logTryIdleCharge(robot, "return !scene.autochargable")
            return
        }

        if (!robot.isReadyForNewTask()) return
        if (MaintenanceModeService.isMaintenance(robot) && !MaintenanceModeService.allowAutoAssist(robot)) {
            logTryIdleCharge(robot, "return maintenance without autoAssist")
            return
        }
        if (robot.task().isnotempty()) {
            logTryIdleCharge(robot, "return robot.task.isNotEmpty")
            return
        }

        //空闲足够久且电量未超过充电结束阈值时才考虑空闲充电
        if (!mayStartIdleCharging(robot)) {
            logTryIdleCharge(robot, "return !mayStartIdleCharging")
            return
        }

        if (hasFrequencyLimit(robot)) {
            logTryIdleCharge(robot, "return frequency limit")
            return
        }

        logTryIdleCharge(robot, "will raise afterpowerlow")
        raise("afterpowerlow", AfterPowerlowEvent(robot))
    }

    /**
     * Resets the idle timer whenever an up-to-date, online robot has a task or is charging, so the
     * idle time counts only a continuous period without either.
     */
    fun afterdispatchthen_700_tryResetIdle(robot: SmartAgv2403) {
        val scene = robot.scenemodel()
        if (!scene.autochargable()) {
            return
        }

        if (robot.isDisposed()) return
        if (robot.info.sceneId <= 0) return
        if (robot.isOffline()) return
        if (robot.isStateUpToDate() == false) return

        // 有任务或正在充电时，空闲检测归零
        if (robot.task().isnotempty() || robot.robotstate().charging()) {
            getIdleDetectLog(robot).reset()
        }
    }

    fun keyofidledetect(): String {
        return "${this::class.simpleName}.idledetect"
    }

    /**
     * Creates the log with the current time on first use, so idle time counts from the first call.
     */
    fun getIdleDetectLog(robot: SmartAgv2403): IdleDetectLog {
        return robot.require(keyofidledetect()) { IdleDetectLog(Helpers.now()) }
    }

    /**
     * 满足空闲充电条件时，标记本车进入空闲充电
     */
    fun mayStartIdleCharging(robot: SmartAgv2403): Boolean {
        if(!peekMayStartIdleCharging(robot)) return false

        getIdleDetectLog(robot).inIdleCharge = true
        return true
    }

    /**
     * Idle charging needs a non-charging robot at or below its end threshold that has been idle at
     * least autochargingseconds, and no lower idle friend. For example, 300 seconds requires
     * 300000 ms since the idle log time.
     */
    private fun peekMayStartIdleCharging(robot: SmartAgv2403): Boolean {
        val scene = robot.scenemodel()
        if (!scene.autochargable()) return false

        val state = robot.robotstate()
        if (state.charging()) return false

        //电量高于充电结束阈值则不需要充电
        if (state.power.toInt() > robot.info.chargingEndThreshold) return false

        // 空闲达到 autochargingseconds 后再充
        val idleDetectLog = getIdleDetectLog(robot)
        val timeoutseconds = scene.info.autochargingseconds
        if ((Helpers.now() - idleDetectLog.ts) < (timeoutseconds * 1000)) return false

        //有电量更低的空闲车，就不把本车列入空闲充电
        if (hasLowerIdleFriends(robot)) return false

        return true
    }

    private fun logHandletaskendevent(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "handletaskendevent", msg)

    private fun logDetectpowerlevel(e: QueryTaskBindingEvent, msg: Any?) =
            info(e.robot.robotId, "detectpowerlevel", msg)

    private fun logHasFrequencyLimit(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "hasFrequencyLimit", msg)

    private fun logHasLowerIdleFriends(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "hasLowerIdleFriends", msg)

    private fun logBindchargingzone(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "bindchargingzone", msg)

    private fun logCreatechargingtask(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "createchargingtask", msg)

    private fun logTryMoving(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "tryMoving", msg)

    private fun logToResetLiftHeight(robot: SmartAgv2403, dst: PointModel, msg: Any?) =
            info(robot.robotId, "toResetLiftHeight dst=$dst", msg)

    private fun logTrystartcharging(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "trystartcharging", msg)

    private fun logTryendtask(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "tryendtask", msg)

    private fun logTryEndCharging(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "tryEndCharging", msg)

    private fun logMayStopIdleCharging(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "mayStopIdleCharging", msg)

    private fun logTryIdleCharge(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "tryIdleCharge", msg)

    private fun logTryResetIdle(robot: SmartAgv2403, msg: Any?) =
            info(robot.robotId, "tryResetIdle", msg)
}
