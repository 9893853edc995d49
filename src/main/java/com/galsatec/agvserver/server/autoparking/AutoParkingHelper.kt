/*
 * Parks robots automatically once they have been idle long enough, then moves them to a
 * parking-area point and ends the parking task when they arrive. Each stage runs as a step method
 * whose name begins with the event that precedes it: afterDefaultEventLoop, afterIdleTimeout,
 * afterBindingZone and aftercreatingtask. The default-loop steps carry numbers 100, 200 and 300 in
 * their names. Points come from the scene's parking zone pool and are bound to one robot at a
 * time; a validator closure attached to each binding decides when it lapses. The state shared
 * across ticks is a per-robot idle timestamp queue stored on the robot, plus caches for recent
 * parking logs, reselection throttling and sorted zone lists. run() must be called once to install
 * the event hooks.
 */
package com.galsatec.agvserver.server.autoparking

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.LiftStateFlag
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
import com.galsatec.agvserver.server.event.BeforeAcceptParkingPointEvent
import com.galsatec.agvserver.server.event.BeforeAutoParkingEvent
import com.galsatec.agvserver.server.event.BeforeBindingTaskEvent
import com.galsatec.agvserver.server.event.BeforeSelectFreeParkingZoneEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.maintenance.MaintenanceModeService
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.orderpool.OrderPoolBindingService
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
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
import com.galsatec.agvserver.server.staticrules.rules.Rule45SpecialChasSizeOnPoint
import com.galsatec.agvserver.server.staticrules.rules.Rule48FirstOneLockRoadwayDir
import com.galsatec.agvserver.server.staticrules.rules.Rule75LiftBeforeParking
import com.galsatec.agvserver.server.staticrules.rules.Rule76ParkingAreaBinding
import com.galsatec.agvserver.server.staticrules.rules.Rule80DisableAutoParkingAtSpecialArea
import com.galsatec.agvserver.server.staticrules.rules.rule117.Rule117AutoRebootIPCService
import com.galsatec.common.Helpers
import com.galsatec.common.collections.ConcurrentLinkedList
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.strings.DoubleExtension
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

object AutoParkingHelper : Runnable {
    // 用于记录各小车停靠log
    val gAutoParkingLogs: Cache<Long, SizeLimitedQueue<AutoParkingLog>> = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS).build()

    // 停靠判定：当前停靠任务达到 gMinParkingSeconds 后才允许新建停靠任务
    val gMinParkingSeconds = 10L

    // 限制重选停靠点的频率
    val gReselectParkingPointIntervalSeconds = 3L
    /**
     * A robot id key here means that robot reselected within the last 3 seconds. Entries vanish 3
     * s after being written and the cache holds at most 8192 robots.
     */
    private val reselectParkingPointLimiter: Cache<Long, Boolean> = CacheBuilder.newBuilder()
            .expireAfterWrite(gReselectParkingPointIntervalSeconds, TimeUnit.SECONDS)
            .maximumSize(8192)
            .build()

    // 缓存 sortFreeZonesStably 的排序结果
    private val sortFreeZonesCache: Cache<String, List<ZonePath>> = CacheBuilder.newBuilder()
            .expireAfterWrite(60, TimeUnit.SECONDS)
            .maximumSize(4096)
            .build()

    /**
     * Writes to the influx robot table under this robot id, tagged with the object's simple class
     * name and a method label.
     */
    private fun info(robotid: Long, method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)

    /**
     * Publishes a named event with this object as the source; the step methods below are named
     * after these events.
     */
    fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)

    /**
     * Set by the first run() so that the hooks are installed only once.
     */
    private val runflag = AtomicBoolean(false)

    override fun run() {
        // compareAndSet lets only the first caller through, even under concurrent calls, so each
        // hook below is registered once.
        if (!runflag.compareAndSet(false, true)) {
            return
        }

        // Re-raises every default event loop tick as a named afterDefaultEventLoop event for that
        // robot, which drives the per-tick steps.
        EventBusService.hook(DefaultEventLoop::class) {
            raise("afterDefaultEventLoop", it.robot)
        }

        // Releases the robot's pool binding when a parking task ends.
        EventBusService.hook(TaskEndEvent::class) {
            onTaskEndEvent(it)
        }

        // 接任务前检查
        EventBusService.hook(BeforeBindingTaskEvent::class) {
            handleBeforeBindingTaskEvent(it)
        }
    }

    /**
     * The pool of parkingarea points for the robot's scene; every bind and free in this object
     * goes through it.
     */
    fun getParkingPool(robot: SmartAgv2403): IZonePool {
        return getParkingPool(robot.scenemodel())
    }

    fun getParkingPool(scenemodel: SceneModel): IZonePool {
        return ZonePoolingService.ofscene(scenemodel, PointModelCode.parkingarea)
    }

    /**
     * Acts only on parking tasks. The end of any other task leaves pool bindings untouched. free
     * is keyed by robot id, so it releases whatever point that robot holds.
     */
    fun onTaskEndEvent(e: TaskEndEvent) {
        val robot = e.robot
        val task = e.task
        if (task.modelCode == TaskModelCode.parking.code) {
            logOnTaskEnd(robot, "taskid=${task.taskId} zone=${task.remark}")
            getParkingPool(robot.scenemodel()).free(robot.robotId, "${javaClass.simpleName}.onTaskEndEvent")
        }
    }

    ///////////////////////////////////////////////////
    // *****    接任务，确保每次只有一个停靠任务  *****
    ///////////////////////////////////////////////////
    fun handleBeforeBindingTaskEvent(e: BeforeBindingTaskEvent) {
        // Only one parking task may exist at a time. A new parking task is vetoed while the robot
        // is already parking. Any other kind of task is let through and the current parking task
        // is cancelled, so real work takes over.
        val robot = e.robot
        if (!robot.isParking()) {
            return
        }
        if (e.newtask.modelCode == TaskModelCode.parking.code) {
            e.cancelled = true
            e.reason = "already parking=${robot.taskid()}"
            return
        }

        logHandleBeforeBinding(e, "cancelling parking ${robot.taskid()}")
        // The binding event is not cancelled here, so the new task still binds; only the parking
        // task is dropped.
        robot.raise("afterTaskCancelled", CancelDutyRequest(robot, robot.taskid(), SystemCaller.rcs))
    }

    ///////////////////////////////////////////////////
    // *****    判断小车空闲超时，构造停靠任务  *****
    ///////////////////////////////////////////////////
    fun robotidlequeue(robot: SmartAgv2403): ConcurrentLinkedList<Long> {
        // Created on first use and stored on the robot under "idlequeue". It holds one timestamp
        // per distinct tick while the robot qualifies as idle. As used below, the head is the
        // newest sample and the tail the oldest.
        return robot.require("idlequeue") { ConcurrentLinkedList() }
    }

    /**
     * Returns true at most once per robot per 3 s window. For example, a call at t=0 s returns
     * true, t=2 s returns false and t=3.1 s returns true again. The idle check and tryParkingMove
     * share this limiter.
     */
    fun tryAcquireReselectParkingPoint(robot: SmartAgv2403): Boolean {
        if (reselectParkingPointLimiter.getIfPresent(robot.robotId) != null) {
            return false
        }
        reselectParkingPointLimiter.put(robot.robotId, true)
        return true
    }

    /**
     * Runs on every default loop tick. It raises afterIdleTimeout once the robot has stayed idle
     * for the scene's autoparkingseconds. Any disqualifying state clears the queue, so idle time
     * is counted again from zero.
     */
    fun afterDefaultEventLoopThen_100_toDetectIdleTimeout(robot: SmartAgv2403) {
        val scene = robot.scenemodel()
        if (scene.info.pauseFlag || !scene.info.parkflag) {
            // Returns without clearing, so samples already collected are kept while the scene is
            // paused or parking is off.
            logDetectIdle(robot, "return scene pauseFlag || !parkflag")
            return
        }

        // 如果有任务、离线、已销毁、不允许接任务或处于重启锁定，则清空队列，便于后期再校验
        val queue = robotidlequeue(robot)
        if (robot.onduty() || robot.isOffline() || robot.isDisposed()
                || !(robot.dutyflag.orderable || MaintenanceModeService.allowAutoAssist(robot))
                || Rule117AutoRebootIPCService.isRebootLocked(robot.robotId)) {
            // Having duty, being offline or disposed, not being orderable (unless maintenance
            // auto-assist allows it) or being reboot-locked all restart the idle count.
            queue.clear()
            return
        }

        if (!robot.isStateUpToDate()) {
            // Stale state neither adds a sample nor clears the queue.
            return
        }

        val state = robot.robotstate()

        // 只在小车空闲时计算
        val ss = listOf(ChasStateFlag.idle.code, ChasStateFlag.doing.code)
        // Both idle and doing chassis states keep counting, but the timeout itself also needs
        // isChasIdle further down.
        if (state.chasStateFlag !in ss) {
            queue.clear()
            return
        }

        if (state.liftStateFlag !in listOf(LiftStateFlag.idle.code)) {
            queue.clear()
            return
        }

        // 场景重载后5秒内不计算
        val sust = Helpers.now() - robot.getSceneReloadTime()
        // Within 5000 ms of a scene reload the count restarts.
        if (sust <= TimeUnit.SECONDS.toMillis(5)) {
            queue.clear()
            return
        }

        // 检查特殊区域不允许自动停靠
        if (Rule80DisableAutoParkingAtSpecialArea.hits(robot.info.sceneId, state.posX, state.posY)) {
            // Inside a no-auto-parking area the queue is left as it is and no sample is added.
            logDetectIdle(robot, "return rule80: not parkable")
            return
        }

        // 核心逻辑
        val now = Helpers.timestamp()
        // The first sample only marks the start of the idle period.
        if (queue.isempty()) {
            queue.push(now)
            return
        }

        val head = queue.head()
        // A second tick with the same timestamp adds nothing, so the queue holds one entry per
        // distinct timestamp.
        if (head != null && head == now) {
            return
        }

        val timeoutseconds = robot.scenemodel().info.autoparkingseconds
        if (timeoutseconds <= 0) {
            logDetectIdle(robot, "return scene.autoparkingseconds <= 0")
            return
        }

        // Cap on the queue length. For example, 60 s gives 60*11/10 = 66 entries, a little more
        // than the window, so the oldest kept sample can still be old enough to fire.
        val maxqueuesize = timeoutseconds * 11 / 10
        queue.push(now)

        // The oldest sample is taken before trimming, so the trim only affects later ticks.
        val tail = queue.tail() ?: return
        while (queue.size() >= maxqueuesize) {
            queue.poll()
        }

        // 检查list是否达到停靠阈值（秒）
        if (!robot.isChasIdle()) {
            return
        }
        // Not idle long enough yet. For example, with a 60 s timeout and the oldest sample at
        // 1000: at now=1050, 1000 > 990 returns; at now=1060, 1000 > 1000 is false and the checks
        // go on.
        if (tail > (now - timeoutseconds)) {
            return
        }

        val pos: PointModel = robot.pos() ?: run {
            logDetectIdle(robot, "return null position")
            return
        }

        // 如果在停靠点上，还需要进一步验证
        if (pos.modelcode == PointModelCode.parkingarea) {
            // 配置 37：仅在 nice-parking/找更优点逻辑启用时才允许重选停车点
            if (!autoFindBetterParkingPointEnabled(scene.info.sceneId)) {
                // Already on a parking point with reselection disabled: the robot stays put. The
                // queue is kept, so this check repeats each tick.
                return
            }

            // 已在停车点：需要重选时才继续，并限制重选频率
            if (!tryAcquireReselectParkingPoint(robot)) {
                logDetectIdle(robot, "return reselect throttled")
                return
            }

            // 校验是否为好停车点
            val niceflag = isNiceParkingPoint(robot, pos, robot.chasangle())
            // Judged with the robot's current chassis angle, not the point's coming angle.
            if (niceflag) {
                logDetectIdle(robot, "return already parking nice")
                return
            }

            // Falls through so a robot parked on a bad point gets re-parked.
            logDetectIdle(robot, "parking on bad position")
        }

        // 其它检查
        val pool = getParkingPool(scene)
        if (!pool.parkable()) {
            info(robot.robotId, "toDetectIdleTimeout", "return !pool.parkable")
            return
        }

        // Listeners can veto auto parking by cancelling this event.
        val evt = BeforeAutoParkingEvent(robot)
        EventBusService.raise(evt)
        if (evt.cancelled) {
            logDetectIdle(robot, "return BeforeAutoParkingEvent.cancelled")
            return
        }

        // 闲置超时
        logDetectIdle(robot, "timeout")
        // Cleared before raising, so another timeout needs a fresh full idle period.
        queue.clear()
        raise("afterIdleTimeout", robot)
    }

    /**
     * Makes the next idle check time out at once. The queue is reseeded with a single sample one
     * second older than the timeout. For example, timeout 60 and now 1000 give 939; on the next
     * tick the tail 939 is at most now-60, so the timeout fires if every other check passes. Any
     * clearing check in between discards the seed. With autoparkingseconds <= 0 nothing is done.
     */
    fun prepIdleQueueForImmediateTimeout(robot: SmartAgv2403) {
        val timeoutseconds = robot.scenemodel().info.autoparkingseconds
        if (timeoutseconds <= 0) {
            return
        }

        val queue = robotidlequeue(robot)
        queue.clear()
        val stale = Helpers.timestamp() - timeoutseconds - 1L
        queue.push(stale)
    }

    /**
     * Step after afterIdleTimeout. afterBindingZone is raised only when a point was actually
     * bound; the holder serves as an out-parameter.
     */
    fun afterIdleTimeoutThen_toBindParkingZone(robot: SmartAgv2403) {
        val zoneholder = Mutable<PointModel?>(null)
        toBindNearestParkingZone(robot, zoneholder)

        val zone = zoneholder.value ?: return
        logBindParkingZone(robot, "zoneid=${zone.pointId}")
        raise("afterBindingZone", robot, zone)
    }

    /**
     * Binds the first point, in sorted order, that has a known coming angle, passes
     * isNiceParkingPoint and binds successfully. Because of the short-circuit &&, bind is tried
     * only on points that are already accepted, and firstOrNull stops at the first success, so at
     * most one point is bound.
     */
    fun toBindNearestParkingZone(robot: SmartAgv2403, holder: Mutable<PointModel?>) {
        val scene = robot.scenemodel()
        val parkingmanager = getParkingPool(scene)

        // 获取可用的停靠点
        val zonepointlist = getFreeParkingZones(robot)
        if (zonepointlist.isEmpty()) {
            logToBindNearest(robot, "return none free parking zone")
            return
        }

        // Task id 0: the binding is not tied to a task yet and lapses after the binding timeout
        // unless rebound.
        val validator = toCreateBindingValidator(robot)

        // 选出满足要求即可
        val path = zonepointlist.firstOrNull { zonepath ->
            val dst = zonepath.point
            val comingangle = getParkingAngle(dst)
            comingangle?.let { isNiceParkingPoint(robot, dst, it) } == true && parkingmanager.bind(robot.robotId, dst.pointId, "${javaClass.simpleName}.toBindNearestParkingZone", validator)
        }

        if (path == null) {
            logToBindNearest(robot, "return none bindable parking zone")
            return
        }

        holder.value = path.point
    }

    /**
     * A taskid of 0 or less skips the task check. This is used before a parking task exists.
     * Otherwise the task must be queued for the robot or be its current task; the queue is checked
     * first, as a task is pushed on the stack before the queue is cleared.
     */
    fun toCreateBindingValidator(robot: SmartAgv2403, taskid: Long = 0): () -> Boolean {
        // Scene id and creation time are captured now. The closure later checks that the robot is
        // still in the same scene and that no more than PARKING_BINDING_TIMEOUT_SECONDS have
        // passed since this call, not since the bind.
        val sceneid = robot.info.sceneId
        val now = Helpers.now()
        val fnvalidator = {
            !robot.isDisposed() && robot.info.sceneId == sceneid && (taskid <= 0L || robot.ispendingtask(taskid) || robot.currenttaskid() == taskid) &&
                    robot.isOnline() && !robot.robotstate().error() && (robot.dutyflag == RobotDutyFlag.UTILIZED || MaintenanceModeService.allowAutoAssist(robot)) &&
                    // 超过绑定时限后失效
                    Helpers.now() - now <= TimeUnit.SECONDS.toMillis(RCSOptions.PARKING_BINDING_TIMEOUT_SECONDS)
        }
        return fnvalidator
    }

    fun getParkingAngle(dst: PointModel): Double? {
        // Uses the last coming path. Forward gives its angle and backward adds 180 without
        // wrapping, so 90 becomes 270 and 270 becomes 450. A path marked neither way gives null.
        val path = dst.comingPathList.lastOrNull() ?: return null
        return if (path.forwardFlag) path.angle
        else if (path.backwardFlag) path.angle + 180
        else null
    }

    fun getFriendChasList(robot: SmartAgv2403): List<SmartAgv2403> {
        // Robots that RobotLsmService reports as friends of this robot in its scene.
        return RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)
    }

    /**
     * 过滤可作为停靠点的对象
     */
    fun filterParkableZone(robot: SmartAgv2403, zl: List<PointModel>): List<PointModel> {
        // Keeps only points compatible with the robot's model. If the scene has Rule76 entries, it
        // narrows them to the areas of rules that list this robot. For example, robot 7 is listed
        // with area A, p1 lies in A and p2 outside: the result is [p1]. If no compatible point
        // lies in A, or robot 7 is in no rule, the result is [p1, p2].
        val modelId = robot.info.modelId
        val compatible = zl.filter { it.isVehicleTypeCompatible(modelId) }

        val scene = robot.scenemodel()
        val rulelist = Rule76ParkingAreaBinding.cachedlist.bysceneid(scene.sceneid).flatMap { it.items }
        if (rulelist.isEmpty()) {
            return compatible
        }

        // Converted to Int to match the entries of robotlist.
        val robotid = robot.robotId.toInt()

        val arealist = rulelist.filter { it.robotlist.contains(robotid) }.flatMap { it.arealist }
        val boundlist = compatible.filter { pt -> arealist.any { it.covers(pt.x, pt.y) } }

        // 绑定区域内没有停靠点时，返回全部兼容的停靠点
        return boundlist.ifEmpty { compatible }
    }

    /**
     * 获取可用的停靠点（附带当前位置到停靠点的路径，并通过角度权重进行排序）
     */
    fun getFreeParkingZones(robot: SmartAgv2403): List<ZonePath> {
        // Pipeline: the pool's free ids, then scene points, then parkable filtering, then Rule40
        // area choice, then the listener event, then sorting by path weight. Without a current
        // position the list is empty.
        val scene = robot.scenemodel()
        val parkingmanager = getParkingPool(robot.scenemodel())
        val pos = robot.pos() ?: return emptyList()
        val state = robot.robotstate()

        // 转成点对象，过滤
        var arrFreeZones = parkingmanager.freezonelist(robot.robotId).mapNotNull { scene.pointOf(it.toLong()) }
        // Ids that resolve to no scene point were already dropped by mapNotNull.
        arrFreeZones = filterParkableZone(robot, arrFreeZones)
        if (arrFreeZones.isEmpty()) {
            logGetFreeZones(robot, "return freezonelist.isEmpty")
            return emptyList()
        }

        // 如果存在配置，则只保留按优先级第一个有合适停靠点的区域
        val poolid = OrderPoolBindingService.getbindingpoolid(robot.robotId).toInt()
        val rules = Rule40OrderPoolParkingArea.cachedlist.bysceneid(robot.info.sceneId)
        if (rules.isNotEmpty()) {
            val arealist = rules.flatMap { it -> it.arealist.filter { it.poollist.contains(poolid) } }.sortedBy { it.priority }
            if (arealist.isNotEmpty()) {
                for (area in arealist) {
                    val filteredlist = arrFreeZones.filter { area.convers(it.x, it.y) }
                            .filter { pt -> getParkingAngle(pt)?.let { isNiceParkingPoint(robot, pt, it) } == true }
                    if (filteredlist.isNotEmpty()) {
                        arrFreeZones = filteredlist
                        break
                    }
                }
            }
        }

        // Listeners may cancel the selection or swap the list; the list is read back from the
        // event.
        val evt = BeforeSelectFreeParkingZoneEvent(robot, arrFreeZones)
        EventBusService.raise(evt)
        if (evt.cancelled) {
            logGetFreeZones(robot, "cancelled by BeforeSelectFreeParkingZoneEvent")
            return emptyList()
        }
        arrFreeZones = evt.zonelist

        // 重新按权重排序
        val chasangle = state.chasOrientation
        // Sorted with the orientation from the robot state, while the other steps use chasangle().
        val sortedZoneList = sortFreeZonesStably(robot, scene, pos, chasangle, arrFreeZones)
        logGetFreeZones(robot, "zonelist=${sortedZoneList.map { it.point.pointId }}")
        return sortedZoneList
    }

    /**
     * The cache key is the robot id plus the sorted point ids, for example "12:3, 5, 9". The
     * position and angle are not part of the key, so for up to 60 s the same free set returns the
     * order computed at an earlier position.
     */
    fun sortFreeZonesStably(robot: SmartAgv2403, scene: SceneModel, pos: PointModel, chasAngle: Double, freeZoneList: List<PointModel>): List<ZonePath> {
        val robotId = robot.robotId
        val cacheKey = "$robotId:${freeZoneList.map { it.pointId }.sorted().joinToString()}"
        sortFreeZonesCache.getIfPresent(cacheKey)?.let { return it }

        // Points with no path from the current position are dropped.
        val paths = freeZoneList.mapNotNull { dst ->
            scene.findShortestPath(pos, dst, chasAngle.roundToInt(), 0, setOf(), robot.info.canSideMove())?.let { ZonePath(dst, it) }
        }
        // sortedBy is stable, so points with equal weight keep their input order.
        val list = paths.sortedBy { it.pathlist.weightByAngle(chasAngle) }

        sortFreeZonesCache.put(cacheKey, list)
        return list
    }

    fun getParkingLogs(robotid: Long): SizeLimitedQueue<AutoParkingLog> {
        // Created on first access with room for 8 logs.
        return gAutoParkingLogs.get(robotid) { SizeLimitedQueue<AutoParkingLog>(8) }
    }

    /**
     * Step after afterBindingZone. If the last three logs exist and none has expired, no task is
     * created, and the binding from the previous step is not freed here. With fewer than three
     * logs, creation is always allowed.
     */
    fun afterBindingZoneThen_100_toCreateParkingTask(robot: SmartAgv2403, parkingzone: PointModel) {
        // 检查最近停靠任务有效(不能太频繁)
        val parkinglog = getParkingLogs(robot.robotId)
        val tl = parkinglog.tail(3)
        if (tl.size == 3) {
            if (tl.none { it.expired(gMinParkingSeconds) }) {
                logCreateParkingTask(robot, "return parkinglog.tail.notexpired")
                return
            }
        }

        val scene = robot.scenemodel()
        val parkingmanager = getParkingPool(scene)

        // 创建任务，绑定到单机
        val task = TaskInfo().apply {
            modelCode = TaskModelCode.parking.code
            sceneId = scene.info.sceneId
            // Created directly in the processing state with the lowest priority.
            statusId = TaskStatus.processing.code.toLong()
            priority = TaskPriorityCode.lowest.code
            // For example "P1(12.500,3.000)": the point name with coordinates to three decimals.
            // onTaskEndEvent logs this remark as the zone.
            remark = "${parkingzone.pointname}(${DoubleExtension.format(parkingzone.x, 3)},${DoubleExtension.format(parkingzone.y, 3)})"
            robotId = robot.robotId
            creatorId = 1
            updatorId = 1
            dstlocid = parkingzone.pointId
        }
        // On a failed insert, the point bound earlier is released so other robots can use it.
        if (!TaskInfoService.insert(task)) {
            logCreateParkingTask(robot, "return failed TaskInfoService.insert")
            parkingmanager.free(robot.robotId, "${javaClass.simpleName}.toCreateParkingTask")
            return
        }

        // 如成功，则直接更新上次停靠log
        parkinglog.push(AutoParkingLog(robot.robotId, task.taskId, task.dstlocid))

        // 绑定
        val validator = toCreateBindingValidator(robot, task.taskId)
        // This rebinding carries the task id, so the binding holds while the task waits to be
        // taken and becomes invalid once the robot switches to another task. The bind result is
        // not checked here.
        parkingmanager.bind(robot.robotId, parkingzone.pointId, "${javaClass.simpleName}.toCreateParkingTask", validator)

        logCreateParkingTask(robot, "taskid=${task.taskId} zoneid=${parkingzone.pointId}")
        // Queues the task on the robot, then raises aftercreatingtask for the lift step.
        robot.toInsertTaskList(listOf(task))
        raise("aftercreatingtask", robot)
    }

    ///////////////////////////////////////////////////
    // *****          停靠顶升预处理            *****
    ///////////////////////////////////////////////////
    fun afterCreatingTaskThen_100_toLiftBeforeParking(robot: SmartAgv2403) {
        // Rule75 is looked up from the robot's info. When enabled, a lift-and-revolve command with
        // the rule's height and yaw is sent, numbered by inccmdno.
        val rule = Rule75LiftBeforeParking.ruleOf(robot.info)
        if (!rule.enabled) {
            logLiftBeforeParking(robot, "return !rule75.enabled")
            return
        }

        val cmd = LiftRevolveCmd(rule.height, rule.yaw, 0, robot.inccmdno())
        logLiftBeforeParking(robot, "cmd=${cmd}")
        robot.toSendRcsCmd(cmd)
    }

    ///////////////////////////////////////////////////
    //    找 最优停靠点最终去往停靠点
    ///////////////////////////////////////////////////
    fun autoFindBetterParkingPointEnabled(sceneid: Long): Boolean {
        // True when any Rule37 entry for the scene is enabled. This gates reselection both while
        // parked and while driving to a point.
        return Rule37BetterParkingPoint.cachedlist.bysceneid(sceneid).any { it.enabled }
    }

    /**
     * Runs each tick while the robot can take a parking task. It keeps the target bound, may
     * switch to a better point, then drives there. When already on the target, it frees the
     * binding and leaves ending the task to toEndParking.
     */
    fun afterDefaultEventLoopThen_200_tryParkingMove(robot: SmartAgv2403) {
        // 1. 只在小车状态正确的时候触发
        if (!robot.isReadyForChas(TaskModelCode.parking)) return

        // 2. 计算停靠点与 并发送给车
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: run {
            logTryParkingMove(robot, "return pos not found")
            return
        }

        var dst = scene.pointOf(robot.task().dstlocid) ?: run {
            logTryParkingMove(robot, "return dst not found")
            return
        }

        // 确保目标点绑定
        val parkingmanager = getParkingPool(scene)
        val validator = toCreateBindingValidator(robot, robot.taskid())
        // isbinding is checked first, so an existing binding is not rebound every tick. If the
        // binding was lost and cannot be regained, the task is cancelled.
        if (!parkingmanager.isbinding(robot.robotId, dst.pointId) && !parkingmanager.bind(robot.robotId, dst.pointId, "${javaClass.simpleName}.tryParkingMove", validator)) {
            logTryParkingMove(robot, "task cancelled: failed binding zone ${dst.pointId}")
            robot.raise("aftertaskcancelled", CancelDutyRequest(robot, robot.taskid(), SystemCaller.rcs))
            return
        }

        // 重选 BetterZone 逻辑
        if (autoFindBetterParkingPointEnabled(scene.info.sceneId)) {
            // 降低检测频率
            if (!tryAcquireReselectParkingPoint(robot)) {
                logTryParkingMove(robot, "reselect better zone throttled")
            } else {
                // A non-null result is already bound by getBetterParkingPoint; only the task's
                // in-memory target id is updated here.
                val betterzone = getBetterParkingPoint(robot, pos, dst)
                if (betterzone != null) {
                    logTryParkingMove(robot, "betterzone=${betterzone.point.pointId}/${betterzone.point.pointname}")
                    dst = betterzone.point
                    robot.task().dstlocid = dst.pointId
                } else {
                    logTryParkingMove(robot, "none better zone")
                }
            }
        }

        // 已在目标点
        if (pos.pointId == dst.pointId) {
            // Arrived: the binding is released here; the task itself is ended by the 300 step.
            parkingmanager.free(robot.robotId, "${javaClass.simpleName}.tryParkingMove")
            logTryParkingMove(robot, "return pos == dst")
            return
        }

        // 去新目标点
        logTryParkingMove(robot, "moving to ${dst}")
        robot.setTargetPoint(scene, pos, dst)
    }

    /**
     * Returns the first candidate, in weight order, that is nice and binds. If the current point
     * is nice, a candidate must also weigh more than 1.0 less. For example, current weight 20.0
     * accepts 18.9 and rejects 19.0. If the current point is not nice, any nice bindable point
     * wins, even a farther one.
     */
    fun getBetterParkingPoint(robot: SmartAgv2403, pos: PointModel, currentzone: PointModel): ZonePath? {
        // 可用的停靠点
        val freezonelist = getFreeParkingZones(robot)
        if (freezonelist.isEmpty()) {
            logGetBetterPoint(robot, "return freezonelist.isEmpty")
            return null
        }
        logGetBetterPoint(robot, "freezonelist=${freezonelist.size}")

        // 当前停靠点的进入角度
        val a0 = currentzone.comingPathList.firstOrNull()?.angle
        if (a0 == null) {
            logGetBetterPoint(robot, "return current zone(${currentzone.pointId}).angle null")
            return null
        }
        val niceflag = isNiceParkingPoint(robot, currentzone, a0)
        val scene = robot.scenemodel()
        val chasangle = robot.chasangle()
        // Without a path to the current point, no comparison is possible and null is returned.
        val cp = scene.findShortestPath(pos, currentzone, chasangle.roundToInt(), 0, setOf(), robot.info.canSideMove()) ?: return null
        val currentweight = cp.weightByAngle(chasangle)
        val parkingmanager = getParkingPool(scene)
        val validator = toCreateBindingValidator(robot, robot.taskid())
        for (element in freezonelist) {
            val dst = element.point

            val path = dst.comingPathList.firstOrNull()
            val angle = if (path == null) {
                logGetBetterPoint(robot, "${dst.pointId}.comingAngle null")
                continue
            } else if (path.forwardFlag) {
                path.angle
            } else if (path.backwardFlag) {
                path.angle + 180
            } else {
                logGetBetterPoint(robot, "${dst.pointId}.comingpath null")
                continue
            }

            if (!isNiceParkingPoint(robot, dst, angle)) {
                logGetBetterPoint(robot, "${dst.pointId} not nice")
                continue
            }

            // 当前停靠点可用时，排除不比当前更近的停靠点
            if (niceflag && element.pathlist.weightByAngle(chasangle) >= currentweight - 1.0) {
                logGetBetterPoint(robot, "${dst.pointId} far")
                continue
            }

            // 试绑定
            val bindflag = parkingmanager.bind(robot.robotId, dst.pointId, "${javaClass.simpleName}.getBetterParkingPoint", validator)
            if (bindflag) {
                logGetBetterPoint(robot, "${dst.pointId} ok binding")
                return element
            } else {
                logGetBetterPoint(robot, "${dst.pointId} failed binding")
            }
        }
        return null
    }

    /**
     * Rejects a point if the robot's footprint there overlaps a friend's current footprint, or if
     * the point is busy for another robot. Inside a Rule37 area it also rejects points near a busy
     * point or in a roadway holding a friend's goal. Finally, a listener may refuse it.
     */
    fun isNiceParkingPoint(robot: SmartAgv2403, dst: PointModel, angle: Double): Boolean {
        logIsNice(robot, "checking dst=$dst angle=${DoubleExtension.format(angle, 1)}")

        // 排除停靠点上小车模型与好友小车相交的情况
        val collision = robot.collisionmanager()
        // The Rule45 size override is applied to a copy of robot.info, not to robot.info itself.
        val robotinfo = robot.info.copy()
        Rule45SpecialChasSizeOnPoint.overwrite(robotinfo, dst.x, dst.y)
        val myBounds = collision.staticchas(robotinfo, dst.x, dst.y, angle)
        // Friends are placed at their present position and angle; points they plan to use are
        // handled by busyset below.
        val blockers = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId).filter { friend ->
            val friendBounds = collision.staticchas(friend.info, friend.posx(), friend.posy(), friend.chasangle())
            myBounds.intersects(friendBounds)
        }.map { it.robotId }
        if (blockers.isNotEmpty()) {
            logIsNice(robot, "return dst=${dst} blockers=${blockers} ")
            return false
        }

        ///////////////////////////////////////////////////////
        // 防止在当前正有小车也要去相近的停靠点，导致后发受阻(不管对方是静止或移动)
        ///////////////////////////////////////////////////////
        val busyset = RobotHelper.busypoints(robot)

        // 如果已有小车计划占用时，不选
        if (busyset.any { it.pointId == dst.pointId }) {
            // A point that another robot plans to use is never chosen.
            logIsNice(robot, "return in busyset")
            return false
        }

        // Only the first Rule37 entry whose area covers the point applies the proximity and
        // roadway checks.
        val scene = robot.scenemodel()
        val rule37 = Rule37BetterParkingPoint.cachedlist.bysceneid(scene.sceneid).firstOrNull { it.area.covers(dst.x, dst.y) }
        if (rule37 != null) {
            // 如有占用点靠近停靠点，不选
            if (busyset.any { isNearParkingPoint(rule37, dst, it) }) {
                logIsNice(robot, "return near busyset")
                return false
            }

            // 如停靠点与其它小车的目标点落在同一巷道，则不选
            if (rule37.skipbusyroad) {
                // Roadways come from both the x and y lists of every Rule48 entry in the scene.
                // The point is refused when any roadway contains both it and some friend's
                // business goal.
                val roadlist = Rule48FirstOneLockRoadwayDir.cachedlist.bysceneid(scene.sceneid).flatMap { it.xlist.flatMap { it.toRoadwayList() } + it.ylist.flatMap { it.toRoadwayList() } }
                val fl = RobotLsmService.friendsof(scene.sceneid, robot.robotId)
                for (f in fl) {
                    val gl = RobotHelper.getBizGoals(f)
                    logIsNice(robot, "robot=${f.robotId} gl=${gl}")
                    val goals = gl.mapNotNull { scene.pointOf(it.toLong()) }
                    for (g in goals) {
                        if (roadlist.any { it.hit(dst) && it.hit(g) }) {
                            logIsNice(robot, "return ${f.robotId}.goal=${DoubleExtension.format(g.x, 3)},${DoubleExtension.format(g.y, 3)}")
                            return false
                        }
                    }
                }
            }
        }
        // 外部业务可介入停靠点选择
        val event = BeforeAcceptParkingPointEvent(robot, dst, true)
        // Created with acceptable set to true; any listener can set it to false.
        EventBusService.raise(event)
        if (!event.acceptable) {
            logIsNice(robot, "return BeforeAcceptParkingPointEvent.acceptable=false")
            return false
        }

        logIsNice(robot, "accepted dst=${dst} angle=${DoubleExtension.format(angle, 1)}")
        return true
    }

    private fun isNearParkingPoint(rule37: Rule37BetterParkingPoint, dst: PointModel, pt: PointModel): Boolean {
        // Argument order is (busy point, candidate).
        return rule37.near(pt, dst)
    }

    ///////////////////////////////////////////////////
    // *****            结束停靠任务            *****
    ///////////////////////////////////////////////////
    fun afterDefaultEventLoopThen_300_toEndParking(robot: SmartAgv2403) {
        // 1. 只在小车状态正确的时候触发
        if (!robot.isReadyForChas(TaskModelCode.parking)) return

        // Runs each tick while the robot can take a parking task. The task ends only when the
        // robot stands on the target point. If the end log cannot be saved, it returns with the
        // binding still held and retries on the next tick.
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: run {
            logEndParking(robot, "return pos not found")
            return
        }

        val dstpid = robot.task().dstlocid

        val dst = scene.pointOf(dstpid) ?: run {
            logEndParking(robot, "return dst not found")
            return
        }

        if (pos.pointId != dst.pointId) {
            logEndParking(robot, "return pos != dst")
            return
        }

        // 结束任务
        val key = robot.gentaskendlog(true)
        if (!robot.savetasklog(key)) {
            logEndParking(robot, "return failed end log")
            return
        }
        // The binding is freed only after the end log was saved, then afterTaskDone is raised.
        getParkingPool(scene).free(robot.robotId, "${javaClass.simpleName}.toEndParking")

        logEndParking(robot, "ending parking taskid=${robot.taskid()} zoneid=${dstpid}")
        robot.raise("afterTaskDone")
    }

    /**
     * Each helper tags the entry with a fixed label; some labels differ from the method names,
     * such as getbetterzone, so log searches must use the labels.
     */
    private fun logEndParking(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toEndParking", msg)
    }

    private fun logTryParkingMove(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryParkingMove", msg)
    }

    private fun logGetBetterPoint(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "getbetterzone", msg)
    }

    private fun logIsNice(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "isNiceParkingPoint", msg)
    }

    private fun logOnTaskEnd(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "handletaskendevent", msg)
    }

    private fun logHandleBeforeBinding(e: BeforeBindingTaskEvent, msg: Any?) {
        // The label also carries the new task's id and model code.
        info(e.robot.robotId, "handleBeforeBindingTaskEvent task=${e.newtask.taskId}:${e.newtask.modelCode}", msg)
    }

    private fun logDetectIdle(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toDetectIdleTimeout", msg)
    }

    private fun logBindParkingZone(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toBindParkingZone", msg)
    }

    private fun logToBindNearest(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toBindNearestParkingZone", msg)
    }

    private fun logGetFreeZones(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "getFreeParkingZones", msg)
    }

    private fun logCreateParkingTask(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toCreateParkingTask", msg)
    }

    private fun logLiftBeforeParking(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toLiftBeforeParking", msg)
    }
}
