/*
 * Plans where each robot of a scene parks once a fire alarm is raised, and stops any charging
 * while the alarm loop runs. AfterFireAlarmRaisedEvent and FireAlarmEventLoop arrive from the
 * event bus and are raised again as named events through raise. The event names passed to raise
 * match the prefixes of the public after…Then_<number>_… methods below, which take the raised
 * arguments. For one robot, the chain runs like this: a safe, reachable, collision-free point is
 * bound in a zone pool, and a parking TaskInfo is kept in gParkingBindings. The robot is then
 * steered toward that point, possibly switched to a better one, and the parking ends when the
 * robot stands on it. An ended task is marked by a ParkingEndedLog keyed by task id in
 * gParkingEndedLogs, and that cache is how every step tells an open task from a finished one.
 */
package com.galsatec.agvserver.server.firealarm

import com.galsatec.agvserver.server.autocharging.ChargingStopLog
import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.AfterFireAlarmRaisedEvent
import com.galsatec.agvserver.server.event.BeforeSelectFreeParkingZoneEvent
import com.galsatec.agvserver.server.event.FireAlarmEventLoop
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.orderpool.OrderPoolBindingService
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotHelper
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.zonepool.IZonePool
import com.galsatec.agvserver.server.rcs.service.zonepool.ZonePath
import com.galsatec.agvserver.server.rcs.service.zonepool.ZonePoolingService
import com.galsatec.agvserver.server.staticrules.rules.Rule37BetterParkingPoint
import com.galsatec.agvserver.server.staticrules.rules.Rule40OrderPoolParkingArea
import com.galsatec.agvserver.server.staticrules.rules.Rule75LiftBeforeParking
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.strings.DoubleExtension
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt

/**
 * A singleton, so the caches and the counter below are shared by all robots and scenes in the
 * process.
 */
object FireAlarmParkingPlanner : Runnable {
    /**
     * Guards run so that the afterRun event is raised at most once per process; the flag is never
     * set back to false.
     */
    private val runflag = AtomicBoolean(false)

    // <robotid,TaskInfo>
    private val gParkingBindings: Cache<Long, TaskInfo> =
        CacheBuilder.newBuilder().expireAfterAccess(7, TimeUnit.DAYS)
            .build()


    /**
     * The first parking task gets id 1; ids are unique only within this process and serve as the
     * keys of gParkingEndedLogs.
     */
    private val gTaskIDCounter = AtomicLong(0)

    /**
     * A robot id of 0 sends the message to the root table; any other id goes to that robot's
     * table.
     */
    fun log(method: String, msg: Any?, robotid: Long = 0) {
        if (robotid == 0L) {
            InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, method, msg)
        } else {
            InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
        }
    }

    /**
     * Raises a named event with this object as the source; every name used in this object matches
     * the prefix of one of its after…Then methods.
     */
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // Only the caller that flips the flag from false to true continues, so concurrent or
        // repeated calls do nothing.
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    /**
     * Turns the two bus events into afterFireAlarmRaised, which carries the whole event, and
     * afterFireEventLoop, which carries only the robot.
     */
    fun afterRunThen_100_toHookEvents() {
        log("toHookEvents", "begin")

        EventBusService.hook(AfterFireAlarmRaisedEvent::class) {
            raise("afterFireAlarmRaised", it)
        }

        EventBusService.hook(FireAlarmEventLoop::class) {
            raise("afterFireEventLoop", it.robot)
        }
    }

    /**
     * 清理该场景的停车有关状态
     */
    fun afterFireAlarmRaisedThen_100_toClearTaskBinding(e: AfterFireAlarmRaisedEvent) {
        log("toClearTaskBinding", "sceneId=${e.sceneId}")
        // Only robots that RobotLsmService currently lists in the alarm's scene are reset; entries
        // of other robots stay until they go 7 days without access.
        val rl = RobotLsmService.filter { it.info.sceneId == e.sceneId }.map { it.robotId }
        for (robotId in rl) {
            // A robot without a parking task is skipped.
            val t = gParkingBindings.getIfPresent(robotId) ?: continue

            gParkingBindings.invalidate(robotId)
            // Removing the end log together with the binding leaves no trace of the old task.
            // hasParkingTask then returns false, and the next loop may bind a fresh zone.
            gParkingEndedLogs.invalidate(t.taskId)
        }
    }

    fun getParkingPool(robot: SmartAgv2403): IZonePool {
        return getParkingPool(robot.scenemodel())
    }

    /**
     * The pool holds only points with safeflag set, and it is obtained under this object's simple
     * class name.
     */
    fun getParkingPool(scenemodel: SceneModel): IZonePool {
        return ZonePoolingService.byFilter(scenemodel, this::class.java.simpleName) {
            it.safeflag
        }
    }

    /**
     * 如果车辆不在安全且合适的停车点，也没有未结束的停车任务，
     * 绑定最近的合适停车点
     */
    fun afterFireEventLoopThen_100_toBindParkingZone(robot: SmartAgv2403) {
        // The steps run in a set order. Robots that are not ready are left alone. A robot already
        // standing on a safe and nice point keeps its place. A robot with an open task is not
        // given another one. Only then is a new zone searched for.
        if (!isReadyForChas(robot)) {
            log("toBindParkingZone", "return !isReadyForChas", robot.robotId)
            return
        }

        val pos = robot.pos() ?: return
        // The robot's current heading is the angle tested at its current position, so the robot
        // stays where it is only if it can be locked there as it stands.
        if (pos.safeflag && isNiceParkingPoint(robot, pos, robot.chasangle())) {
            log("toBindParkingZone", "return isNiceParkingPoint=$pos", robot.robotId)
            return
        }

        if (hasParkingTask(robot)) {
            log("toBindParkingZone", "return hasParkingTask", robot.robotId)
            return
        }

        // toBindNearestParkingZone returns nothing, so the chosen point comes back through this
        // holder; it stays null when nothing could be bound.
        val zoneholder = Mutable<PointModel?>(null)
        toBindNearestParkingZone(robot, zoneholder)
        val zone = zoneholder.value ?: return
        log("toBindParkingZone", "zoneid=${zone.pointId}", robot.robotId)

        // The handler for afterBindingZone creates the parking task and binds the same point
        // again, this time with a validator tied to the new task id.
        raise("afterBindingZone", robot, zone)
    }

    /**
     * 未结束的停车任务
     */
    fun hasParkingTask(robot: SmartAgv2403): Boolean {
        val task = getParkingTask(robot.robotId) ?: return false
        // The result is true only when a task is bound and no end log exists for its id; an ended
        // task still sitting in gParkingBindings counts as no task.
        return !isParkingEnded(task.taskId)
    }

    /**
     * Only the presence of an entry matters to isParkingEnded; entries expire after 7 days without
     * access.
     */
    val gParkingEndedLogs: Cache<Long, ParkingEndedLog> =
        CacheBuilder.newBuilder().expireAfterAccess(7, TimeUnit.DAYS)
            .build()

    fun isParkingEnded(taskId: Long): Boolean {
        return gParkingEndedLogs.getIfPresent(taskId) != null
    }

    /**
     * The candidates come in path-weight order, and the first one that has a defined approach
     * angle, passes isNiceParkingPoint and binds in the pool wins.
     */
    fun toBindNearestParkingZone(robot: SmartAgv2403, holder: Mutable<PointModel?>) {
        fun toBindNearestParkingZone_log(agv: SmartAgv2403, msg: Any?) {
            log("toBindNearestParkingZone", msg, agv.robotId)
        }

        val scene = robot.scenemodel()
        val pool = getParkingPool(scene)

        // 按路程排序的可用停车点
        val zonepointlist = getFreeParkingZones(robot)
        if (zonepointlist.isEmpty()) {
            toBindNearestParkingZone_log(robot, "return none free parking zone")
            return
        }

        val validator = toCreateBindingValidator(robot)
        // firstOrNull stops at the first success, so farther points are never bound. Because of
        // the &&, pool.bind is tried only for points that are nice.
        val path = zonepointlist.firstOrNull {
            val angle = getParkingAngle(it.point) ?: return@firstOrNull false
            isNiceParkingPoint(robot, it.point, angle) &&
                pool.bind(robot.robotId, it.point.pointId, this::class.java.simpleName + " 274", validator)
        }
        if (null == path) {
            toBindNearestParkingZone_log(robot, "return none bindable parking zone")
            return
        }

        val dstandpath = path
        holder.value = dstandpath.point
    }

    /**
     * The scene id is captured now and checked each time the closure runs. The closure returns
     * false once the robot is disposed or has moved to another scene. With a taskid above 0 it
     * also returns false when the robot's current task differs. For example, with taskid 5,
     * clearing the binding after an alarm makes getParkingTask return null, so the check fails;
     * with taskid 0 the task check is skipped.
     */
    fun toCreateBindingValidator(robot: SmartAgv2403, taskid: Long = 0): () -> Boolean {
        val sceneid = robot.info.sceneId
        return {
            (false == robot.isDisposed() && robot.info.sceneId == sceneid &&
                (taskid <= 0 || taskid == getParkingTask(robot.robotId)?.taskId))
        }
    }

    fun getParkingAngle(dst: PointModel): Double? {
        // The last incoming path decides the angle. A forward path gives its own angle, while a
        // backward path adds 180, and the sum is not normalised, so 270 becomes 450. A path with
        // neither flag, or a point with no incoming path, gives null.
        val path = dst.comingPathList.lastOrNull() ?: return null
        return if (path.forwardFlag) {
            path.angle
        } else if (path.backwardFlag) {
            path.angle + 180
        } else {
            null
        }
    }

    fun getFriendChasList(robot: SmartAgv2403): List<SmartAgv2403> {
        return RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)
    }


    /**
     * 过滤允许本车型停放的安全停车点
     */
    fun filterParkableZone(robot: SmartAgv2403, zl: List<PointModel>): List<PointModel> {
        val modelId = robot.info.modelId
        // A point is kept only if it is safe and isVehicleTypeCompatible accepts the robot's model
        // id; the order of the input is kept.
        val arr = zl.filter { it.safeflag && it.isVehicleTypeCompatible(modelId) }
        return arr
    }

    /**
     * 取可用的停车点与路线，按车头角度加权的路程排序
     */
    fun getFreeParkingZones(robot: SmartAgv2403): List<ZonePath> {
        fun getFreeParkingZones_log(agv: SmartAgv2403, msg: Any?) {
            log("getFreeParkingZones", msg, agv.robotId)
        }

        val scene = robot.scenemodel()
        val pool = getParkingPool(robot.scenemodel())
        // Without a known position no path can be planned, so an empty list is returned.
        val pos = robot.pos() ?: return listOf()
        val state = robot.robotstate()

        // The pool returns free zone ids for this robot; these are looked up as points, and ids
        // that the scene does not know are dropped.
        var arrFreeZones = filterParkableZone(
            robot,
            pool.freezonelist(robot.robotId).mapNotNull { scene.pointOf(it.toLong()) },
        )
        if (arrFreeZones.isEmpty()) {
            getFreeParkingZones_log(robot, "return freezonelist.isEmpty")
            return listOf()
        }

        // 按订单池划分的停车区域
        val poolid = OrderPoolBindingService.getbindingpoolid(robot.robotId).toInt()
        val rules = Rule40OrderPoolParkingArea.cachedlist.bysceneid(robot.info.sceneId)
        if (rules.isNotEmpty()) {
            // 按逻辑优先级，找到第1个有效的停车区域
            val arealist = rules.flatMap {
                // 取能停车区域
                it.arealist.filter {
                    it.poollist.contains(poolid)
                }
            }.sortedBy {
                it.priority
            }
            if (arealist.isNotEmpty()) {
                // Areas are tried in priority order, and the first one that holds at least one
                // free point with a nice approach angle replaces the list. For example, if area A
                // with priority 1 has none and area B with priority 2 has two, the list becomes
                // those two points. If no area qualifies, all free safe points of the scene stay
                // in the list.
                for (area in arealist) {
                    val filteredlist = arrFreeZones.filter {
                        // 在能停车区域
                        area.convers(it.x, it.y)
                    }.filter {
                        val angle = getParkingAngle(it) ?: return@filter false
                        // 停车点角度合法
                        isNiceParkingPoint(robot, it, angle)
                    }
                    if (filteredlist.isNotEmpty()) {
                        arrFreeZones = filteredlist
                        break
                    }
                }
            }
        }
        // 事件处理者可修改或取消停车点列表
        val evt =
            BeforeSelectFreeParkingZoneEvent(robot, arrFreeZones)
        // Event handlers may replace zonelist or set cancelled; a cancelled event yields no
        // candidates at all.
        EventBusService.raise(evt)
        if (evt.cancelled) {
            getFreeParkingZones_log(robot, "cancelled by BeforeSelectFreeParkingZoneEvent")
            return listOf()
        }

        arrFreeZones = evt.zonelist
        // The heading is rounded for path finding but used unrounded when paths are weighed.
        val chasangle = state.chasOrientation
        // 取可达的各个停车点的路线
        val zonelist = arrFreeZones.mapNotNull ke@{ dst: PointModel ->
            val paths = scene.findShortestPath(
                pos, dst, chasangle.roundToInt(), 0, setOf(), robot.info.canSideMove()
            ) ?: return@ke null

            ZonePath(dst, paths)
        }

        // 按车头角度加权的路程排序
        val zonepointlist = zonelist.sortedBy {
            it.pathlist.weightByAngle(chasangle)
        }

        log(
            "getFreeParkingZones", "zonelist=${zonepointlist.map { it.point.pointId }}",
            robot.robotId
        )

        return zonepointlist
    }

    fun afterBindingZoneThen_100_toCreateParkingTask(robot: SmartAgv2403, parkingzone: PointModel) {
        val scene = robot.scenemodel()
        val pool = getParkingPool(scene)

        // 指派停车任务
        val info = TaskInfo()
        // The id is taken before binding, so a failed bind still uses up an id.
        info.taskId = gTaskIDCounter.incrementAndGet()
        info.modelCode = TaskModelCode.parking.code
        info.sceneId = scene.info.sceneId
        info.statusId = TaskStatus.processing.code.toLong()
        info.priority = TaskPriorityCode.lowest.code
        // The remark holds the point name with its coordinates to 3 decimals, for example
        // "P1(12.500,3.250)".
        info.remark = "${parkingzone.pointname}(" +
            "${DoubleExtension.format(parkingzone.x, 3)}," +
            "${DoubleExtension.format(parkingzone.y, 3)})"
        info.robotId = robot.robotId
        info.creatorId = 1
        info.updatorId = 1
        info.dstlocid = parkingzone.pointId
        val task = info

        // 校验车辆仍在原场景且停车任务未变
        val validator = toCreateBindingValidator(robot, task.taskId)

        // The point bound during selection is bound again with the task-specific validator; if
        // that fails, no task is stored and the robot keeps nothing.
        if (false == pool.bind(
                robot.robotId,
                parkingzone.pointId,
                this::class.java.simpleName + " 391",
                validator
            )
        ) {
            log(
                "toCreateParkingTask",
                "return !pool.bind ${parkingzone.pointId}",
                robot.robotId
            )
            return
        }

        // The new task replaces any earlier one for this robot, and an end log of the earlier task
        // id stays in its own cache.
        gParkingBindings.put(robot.robotId, task)

        log(
            "toCreateParkingTask",
            "taskid=${task.taskId} zoneid=${parkingzone.pointId}",
            robot.robotId
        )

        raise("afterCreatingParking", robot)
    }

    /**
     * 停车前按规则抬升
     */
    fun afterCreatingParkingThen_100_toLiftBeforeParking(robot: SmartAgv2403) {
        // Rule75 is looked up from the robot's info; when it is disabled no lift command is sent.
        val rule = Rule75LiftBeforeParking.ruleOf(robot.info)
        if (!rule.enabled) {
            log("toLiftBeforeParking", "return !rule75.enabled", robot.robotId)
            return
        }

        // Takes the height and yaw from the rule and a fresh command number from the robot.
        val cmd = LiftRevolveCmd(rule.height, rule.yaw, 0, robot.inccmdno())
        log("toLiftBeforeParking", "cmd=${cmd}", robot.robotId)
        robot.toSendRcsCmd(cmd)
    }

    /**
     * 允许自动找就近的更优停车点（角度和路线都做检查）
     */
    fun autoFindBetterParkingPointEnabled(sceneid: Long): Boolean {
        // Returns true for every scene id, so tryParkingMove always looks for a better point.
        return true
    }

    fun getParkingTask(robotId: Long): TaskInfo? {
        return gParkingBindings.getIfPresent(robotId)
    }

    /**
     * 如果绑定了未结束的停车任务，向停车点移动
     */
    fun afterFireEventLoopThen_200_tryParkingMove(robot: SmartAgv2403) {
        if (!isReadyForChas(robot)) {
            log("tryParkingMove", "return !isReadyForChas", robot.robotId)
            return
        }

        val scene = robot.scenemodel()
        val pos = robot.pos()
        if (null == pos) {
            log("tryParkingMove", "return pos not found", robot.robotId)
            return
        }


        // 未绑定停车点
        val task = getParkingTask(robot.robotId)
        if (null == task) {
            log("tryParkingMove", "return getParkingTask == null", robot.robotId)
            return
        }

        if (isParkingEnded(task.taskId)) {
            log("tryParkingMove", "return isParkingEnded", robot.robotId)
            return
        }

        val dst = scene.pointOf(task.dstlocid)
        if (null == dst) {
            log("tryParkingMove", "WARNING dst not found", robot.robotId)
            return
        }

        var pointtogo = dst

        val pool = getParkingPool(scene)
        val validator = toCreateBindingValidator(robot, task.taskId)

        // 绑定停车点
        if (false == pool.isbinding(robot.robotId, pointtogo.pointId)) {
            if (false == pool.bind(
                    robot.robotId,
                    pointtogo.pointId,
                    this::class.java.simpleName + " 412", validator
                )
            ) {
                log(
                    "tryParkingMove", "task cancelled: failed binding zone ${pointtogo.pointId}",
                    robot.robotId
                )
                // 放弃停车
                raise("afterParkingFailed", robot, task)
                return
            }
        }

        // 自动搜索更合适的停车点
        if (autoFindBetterParkingPointEnabled(scene.info.sceneId)) {
            // A point returned here is already bound by getBetterParkingPoint, so it needs no
            // further bind.
            val betterzone = getBetterParkingPoint(robot, pos, pointtogo)
            if (null != betterzone) {
                // 更换停车点
                log(
                    "tryParkingMove",
                    "betterzone=${betterzone.point.pointId}/${betterzone.point.pointname}",
                    robot.robotId
                )
                pointtogo = betterzone.point
                // Changing the task's destination makes toEndParking compare the robot's position
                // against the new point.
                task.dstlocid = pointtogo.pointId
            } else {
                log("tryParkingMove", "none better zone", robot.robotId)
            }
        }

        // Once the robot stands on the target, the pool binding is freed. The toEndParking step of
        // the same event, at number 300, then sees the same match and ends the task.
        if (pos.pointId == pointtogo.pointId) {
            pool.free(robot.robotId, this::class.java.simpleName + " 395")
            log("tryParkingMove", "return pos == dst", robot.robotId, )
            return
        }

        // 继续移动
        log("tryParkingMove", "moving to ${pointtogo}", robot.robotId)
        // The target is sent again on every loop while the task is open.
        robot.setTargetPoint(scene, pos, pointtogo)
    }

    /**
     * 找比当前停车点更合适的停车点并绑定
     */
    fun getBetterParkingPoint(
        robot: SmartAgv2403,
        pos: PointModel,
        currentzone: PointModel,
    ): ZonePath? {
        fun getbetterzone_log(agv: SmartAgv2403, msg: Any?) {
            log("getbetterzone", msg, agv.robotId)
        }

        // Returns the first free point that improves on currentzone and can be bound. When there
        // are no candidates, or currentzone has no incoming path, no route or no open task, it
        // returns null.
        val freezonelist = getFreeParkingZones(robot)
        if (freezonelist.isEmpty()) {
            getbetterzone_log(robot, "return freezonelist.isEmpty")
            return null
        }

        getbetterzone_log(robot, "freezonelist=${freezonelist.size}")

        // Unlike getParkingAngle, this reads the first incoming path and uses its raw angle, with
        // no 180 added for backward paths.
        val a0 = currentzone.comingPathList.firstOrNull()?.angle
        if (null == a0) {
            getbetterzone_log(
                robot, "return current zone(${currentzone.pointId}).angle null"
            )
            return null
        }
        // niceflag decides below whether a candidate must also be shorter than the current route.
        val niceflag = isNiceParkingPoint(robot, currentzone, a0)

        val scene = robot.scenemodel()
        val chasangle = robot.chasangle()
        // If the current zone cannot be reached from the position, no comparison is possible and
        // null is returned.
        val currentpaths = scene.findShortestPath(
            pos, currentzone, chasangle.roundToInt(), 0, setOf(),
            robot.info.canSideMove()
        ) ?: return null

        val currentweight = currentpaths.weightByAngle(chasangle)

        val pool = getParkingPool(scene)
        val task = getParkingTask(robot.robotId)
        if (null == task) {
            getbetterzone_log(robot, "return getParkingTask == null")
            return null
        }

        if (isParkingEnded(task.taskId)) {
            getbetterzone_log(robot, "return isParkingEnded")
            return null
        }

        val validator = toCreateBindingValidator(robot, task.taskId)

        return freezonelist.firstOrNull { zonepath ->
            val dst = zonepath.point

            // A first incoming path without either direction flag rejects the candidate; a point
            // with no incoming path yields null and is rejected below.
            val angle = dst.comingPathList.firstOrNull()
                ?.let {
                    if (it.forwardFlag) it.angle
                    else if (it.backwardFlag) it.angle + 180
                    else {
                        getbetterzone_log(robot, "${dst.pointId}.comingpath null")
                        return@firstOrNull false
                    }
                }
            if (null == angle) {
                getbetterzone_log(robot, "${dst.pointId}.comingAngle null")
                return@firstOrNull false
            }

            // 停车点角度须合法
            if (!isNiceParkingPoint(robot, dst, angle)) {
                getbetterzone_log(robot, "${dst.pointId} not nice")
                return@firstOrNull false
            }

            // 当前停车点合适时，只接受明显更近的停车点
            if (niceflag) {
                val weight = zonepath.pathlist.weightByAngle(chasangle)
                // A candidate must beat the current weight by more than 1. For example, with a
                // current weight of 10.0, a candidate at 9.5 is rejected and one at 8.9 is
                // accepted. When the current zone is not nice, any nice candidate that can be
                // bound is accepted, even a farther one.
                if (weight >= currentweight - 1) {
                    getbetterzone_log(robot, "${dst.pointId} far")
                    return@firstOrNull false
                }
            }

            // Binding is the last test, and a successful bind stays in place, so the returned
            // point is already held by this robot.
            val bindflag = pool.bind(
                robot.robotId,
                dst.pointId,
                this::class.java.simpleName + " 480",
                validator
            )

            if (bindflag) {
                getbetterzone_log(robot, "${dst.pointId} ok binding")
            } else {
                getbetterzone_log(robot, "${dst.pointId} failed binding")
            }

            bindflag
        }
    }

    fun isNiceParkingPoint(
        robot: SmartAgv2403,
        dst: PointModel,
        angle: Double
    ): Boolean {
        fun isNiceParkingPoint_log(agv: SmartAgv2403, msg: Any?) {
            log("isNiceParkingPoint", msg, agv.robotId)
        }

        isNiceParkingPoint_log(
            robot,
            "checking dst=${dst} angle=${
                DoubleExtension.format(angle, 1)
            }"
        )

        // 可锁定
        var shape =
            robot.collisionmanager().staticchas(robot.info, dst.x, dst.y, angle)
        if (false == robot.collisionlockable(shape)) {
            isNiceParkingPoint_log(
                robot,
                "return !robot.collisionlockable p=${dst.pointId}",
            )
            return false
        }

        // 不可与占用点近
        var busyset = RobotHelper.busypoints(robot)
        if (busyset.any {
                it.pointId == dst.pointId
            }) {
            isNiceParkingPoint_log(robot, "return in busyset")
            return false
        }
        val scene = robot.scenemodel()
        // Only the first Rule37 entry whose area covers the point is used, and its near test is
        // applied against every busy point.
        val point = Rule37BetterParkingPoint.cachedlist.bysceneid(scene.sceneid).firstOrNull {
            it.area.covers(dst.x, dst.y)
        }
        if (null != point && busyset.any {
                point.near(it, dst)
            }) {
            isNiceParkingPoint_log(robot, "return near busyset")
            return false
        }

        isNiceParkingPoint_log(
            robot,
            "accepted dst=${dst} angle=${
                DoubleExtension.format(angle, 1)
            }"
        )

        return true
    }

    /**
     * 如果车辆已停在停车点，释放停车点并结束停车
     */
    fun afterFireEventLoopThen_300_toEndParking(robot: SmartAgv2403) {
        // The order of checks is readiness, then an open task, then position and destination; the
        // task ends only when the robot stands exactly on the destination point.
        if (!isReadyForChas(robot)) {
            log("toEndParking", "return !isReadyForChas", robot.robotId)
            return
        }

        val task = getParkingTask(robot.robotId)
        if (null == task) {
            log("toEndParking", "return getParkingTask == false", robot.robotId)
            return
        }

        if (isParkingEnded(task.taskId)) {
            log("toEndParking", "return isParkingEnded", robot.robotId)
            return
        }

        val scene = robot.scenemodel()
        val pos = robot.pos()
        if (pos == null) {
            log("toEndParking", "return pos not found", robot.robotId)
            return
        }

        val dstpid = task.dstlocid
        val dst = scene.pointOf(dstpid)
        if (null == dst) {
            log("toEndParking", "return dst not found", robot.robotId)
            return
        }

        if (pos.pointId != dst.pointId) {
            log("toEndParking", "return pos != dst", robot.robotId)
            return
        }

        val pool = getParkingPool(scene)
        // The pool binding is freed before afterParkingEnded writes the end log, which then closes
        // the task for all later steps.
        pool.free(robot.robotId, this::class.java.simpleName + " 582")

        log("toEndParking", "ending parking taskid=${robot.taskid()} zoneid=${dstpid}", robot.robotId)
        raise("afterParkingEnded", robot, task)
    }

    /**
     * For each robot, a queue of at most 8 stop attempts is kept; it is dropped after an hour
     * without access.
     */
    val gEndChargeLogs: Cache<Long, SizeLimitedQueue<EndChargingLog>> =
        CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build()

    fun getEndChargeLogs(robotId: Long): SizeLimitedQueue<EndChargingLog> {
        // The Guava loader creates the queue on first use, so every robot id maps to a single
        // queue.
        return gEndChargeLogs.get(robotId) {
            SizeLimitedQueue(8)
        }
    }

    /**
     * 根据充电状态主动停充
     */
    fun afterFireEventLoopThen_400_toEndCharging(robot: SmartAgv2403) {
        // Uses its own checks instead of isReadyForChas, so charging is stopped even while the
        // scene is paused or the robot is busy.
        if (robot.isDisposed()) {
            return
        }

        if (robot.info.sceneId <= 0) {
            return
        }
        if (robot.isOffline()) {
            return
        }

        // A stale state could report charging wrongly, so nothing is sent until the state is
        // current.
        if (!robot.isStateUpToDate()) return

        if (!robot.robotstate().charging()) {
            return
        }

        // 停充指令的最小发送间隔
        val gMinCheckSeconds = 5L

        val q = getEndChargeLogs(robot.robotId)
        // Skips the robot while its most recent attempt has not expired for 5 seconds. For
        // example, with a command sent at 0 s, the loop does nothing at 3 s and sends again at 6 s
        // if the robot is still charging.
        val log = q.tail()
        if (null != log && !log.expired(gMinCheckSeconds)) {
            return
        }
        // The attempt is recorded before sending, so a send that fails is still spaced out by 5
        // seconds.
        q.push(EndChargingLog(robot.robotId))

        val cmd = ChargeControlCmd(0, robot.inccmdno())

        log("toEndCharging", "cmd=$cmd", robot.robotId)

        // The stop log is attached to the robot before the command goes out.
        ChargingStopLog(robot.robotId, cmd).set(robot)
        robot.toSendRcsCmd(cmd)
    }

    /**
     * 停车结束后记录停车结束
     */
    fun afterParkingEndedThen_100_toLogEndParking(robot: SmartAgv2403, task: TaskInfo) {
        // A normal end and a failed bind both record an end log the same way; the cause only
        // appears in the log message.
        toLogEndParking(robot, task, "afterParkingEnded")
    }

    /**
     * 停车失败（绑定停车点失败）后记录停车结束
     */
    fun afterParkingFailedThen_100_toLogEndParking(robot: SmartAgv2403, task: TaskInfo) {
        toLogEndParking(robot, task, "afterParkingFailed")
    }

    fun toLogEndParking(robot: SmartAgv2403, task: TaskInfo, cause: String) {
        log("toLogEndParking", "taskid=${robot.taskid()} cause=$cause", robot.robotId)

        val log = ParkingEndedLog(robot.robotId, task.taskId, Helpers.nanos())
        // put overwrites any earlier entry for the same task id. From here on hasParkingTask is
        // false for this robot, so the next loop may bind a new zone unless the robot already
        // stands on a nice safe point.
        gParkingEndedLogs.put(task.taskId, log)
    }

    /**
     * 是否可执行充电停车范围内的操作
     */
    fun isReadyForChas(robot: SmartAgv2403): Boolean {
        // A robot counts as ready only when it is not disposed, belongs to a scene with an id
        // above 0, its scene is not paused, and isChasIdle holds.
        if (robot.isDisposed()) return false
        if (robot.info.sceneId <= 0) {
            return false
        }

        if (robot.scenepaused()) {
            return false
        }

        if (!robot.isChasIdle()) {
            return false
        }

        return true
    }
}
