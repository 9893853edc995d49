/*
 * Simulates virtual robots inside the server. Every second it syncs a map of SimulationRobot
 * objects with the robots flagged virtual, places new ones on a free map point and keeps their
 * sessions alive, and every 100 ms it publishes each robot's state. RCS command messages for a
 * simulated robot are re-raised as named events and dispatched by command type to handlers. Those
 * handlers change the robot's state over scene virtual time and finish with an afterTaskDone
 * event. Chassis motions (move, rotate, soft stop) share one slot per robot in motionCmds, so a
 * new motion is refused while one runs unless it may pre-empt it, and motion timers stop
 * themselves when their move, slot or map entry changes.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.agvserver.server.batchpicking.BatchPickingHelper
import com.galsatec.agvserver.server.bezier.BezierLib
import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.LiftStateFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotSession
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.domain.store.RobotMonitorStore
import com.galsatec.agvserver.server.domain.store.RobotSessionStore
import com.galsatec.agvserver.server.event.AfterSimulationRobotCreatedEvent
import com.galsatec.agvserver.server.event.SceneModelReloadedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.model.CommandResultMsg
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.model.RobotStateMsg
import com.galsatec.agvserver.server.model.TaskStateFlag
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.BeginBatteryReplacingCmd
import com.galsatec.agvserver.server.rcs.agvcmd.CancelMovingCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ErrorResetCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LifterReleaseCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LifterTakeCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LocalizationModeCmd
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ResetPositionCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ScanBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SetStackCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SoftStopCmd
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.collision.Movement
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.debug.TraceItem
import com.galsatec.agvserver.server.rcs.service.timegear.VirtualTimeService
import com.galsatec.agvserver.server.staticrules.rules.Rule69ResetChasWhenMovingTimeout
import com.galsatec.agvserver.server.staticrules.rules.rule98.Rule98ScanERPCode
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.galsatec.common.logging.CostMarker
import com.galsatec.common.objects.Mutable
import com.galsatec.common.objects.Tuple2
import com.galsatec.common.strings.DoubleExtension.format
import com.galsatec.common.threading.ConcurrentLongAdder
import com.galsatec.common.time.DateExtention
import com.galsatec.common.timer.TimerService

import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.random.Random

/**
 * Singleton Runnable: run() raises afterRun once, and the afterRunThen_* methods below, whose
 * names carry that event's prefix, start the periodic loops and hooks.
 */
object SimulationRobotService : Runnable {
    
    /**
     * Seeded from the current time and used only by getRandomPoint; tryLockRandomPoint shuffles
     * with the default kotlin Random instead.
     */
    private val random = kotlin.random.Random(Helpers.now())
    /**
     * Counter appended to the box id reported for each finished ScanBoxCmd; it is shared by all
     * robots, so ids differ across robots and scans.
     */
    private val scanboxcount = ConcurrentLongAdder(0L)
    /**
     * Scene-time milliseconds the cancelForwardBackward flag must stay set during a move before
     * doMoveTask ends the move as done; e.g. set at scene time 10000 ms, the move ends on the
     * first tick at or after 11500 ms.
     */
    private const val CANCEL_DONE_MILLIS = 1500L
    
    /**
     * Number of stack layers; stacking lists hold this many layers plus index 0, which the box
     * handlers below use as the slot for the box in hand.
     */
    const val gMaxStackSize = 8
    /**
     * JSON list of nine empty strings (index 0 plus eight layers), given to new robots and to
     * robots whose scene model reloads.
     */
    val EmptyStackingState: String = BoxCodeList().apply { repeat(gMaxStackSize + 1) { add("") } }.toJson()

    /**
     * Guards run() so a second call does nothing; nothing here resets it.
     */
    private var bRunFlag = false

    /**
     * Simulated robots by robotId; toScanRobots adds and removes entries, and most handlers look
     * robots up here, so an id missing from it has its commands and radar calls ignored.
     */
    private var robotMap = ConcurrentHashMap<Long, SimulationRobot>()

    /**
     * Drops null messages; anything else goes to the root Influx table under this object's class
     * name, labelled with the caller's method.
     */
    private fun log(method: String, msg: Any?) {
        msg ?: return
        InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    }

    /**
     * Raises a named event with this object as source; the names used in this file match the
     * prefixes of the afterXThen_* methods below.
     */
    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * Entry point: marks the service running and raises afterRun; repeated calls return
     * immediately.
     */
    override fun run() {
        if (bRunFlag) return
        bRunFlag = true

        raise("afterRun")
    }

    /**
     * Every second hands toScanRobots to Helpers.launchwhenidle together with one busy flag shared
     * by all ticks; the timer returns true on each tick and never asks to stop.
     */
    fun afterRunThenBeginScanRobots() {
        fun _log(msg: Any?) { log("afterRunThenBeginScanRobots", msg) }
        _log("called")
        val busy = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(1)) {
            Helpers.launchwhenidle(busy, true) {
                toScanRobots()
            }
            return@timer true
        }
    }

    /**
     * Hooks scene reloads so the stacking state of the reloaded scene's robots is cleared.
     */
    fun afterRunThen_100_HookSystemEvents() {
        EventBusService.hook(SceneModelReloadedEvent::class, ::handleSceneModelReloadedEvent)
    }

    /**
     * Registers this object in MagicHelper.beans under its simple class name.
     */
    fun afterRunThen_200_RegisterBean() {
        MagicHelper.beans[this::class.java.simpleName] = this
    }

    /**
     * Only robots whose current info.sceneId matches the reloaded model are touched; each gets the
     * empty nine-slot stacking state, dropping any boxes it carried.
     */
    fun handleSceneModelReloadedEvent(e: SceneModelReloadedEvent) {
        robotMap.values.forEach { r ->
            if (r.info.sceneId != e.model.info.sceneId) return@forEach
            r.update {
                it.stackingState = SimulationRobotService.EmptyStackingState
            }
        }
    }

    /**
     * Syncs robotMap with the robots whose virtual flag is set: robots with a positive sceneId and
     * no simulation yet are created, and map entries whose id is no longer listed are deleted.
     */
    private fun toScanRobots() {
        val robotlist = RobotInfo.listByVirtualFlag(true)
        val allset = robotlist.associateBy { it.robotId }

        robotlist
            .filter { it.sceneId > 0 }
            .filterNot { robotMap.containsKey(it.robotId) }
            .forEach { toCreateSimulationRobot(it) }

        // allset holds every listed robot, including those without a scene, so only robots that
        // left the virtual list are removed and a listed robot with sceneId 0 is neither created
        // nor deleted.
        robotMap.filterNot { allset.containsKey(it.key) }
            .keys
            .forEach { toDeleteSimulationRobot(it) }
    }

    /**
     * Builds the initial state: power 99, battery 48.0, idle chassis and lift with done tasks and
     * empty stacking, on a point from tryLockRandomPoint. If no point is found the robot is not
     * created, and the next scan a second later tries again.
     */
    private fun toCreateSimulationRobot(info: RobotInfo) {
        fun _log(msg: Any?) { log("toCreateSimulationRobot", msg) }
        _log(info)
        
        val pt = tryLockRandomPoint(info)
        if (pt == null) {
            _log("return failed tryLockRandomPoint")
            return
        }
        
        _log("position=${pt}")

        val state = RobotState()
        state.robotId = info.robotId
        state.power = 99
        state.battery = 48.0
        state.posX = pt.x
        state.posY = pt.y
        state.chasStateFlag = ChasStateFlag.idle.code
        state.chasTaskNo = 0
        state.chasTaskState = TaskStateFlag.done.code
        state.liftStateFlag = ChasStateFlag.idle.code
        state.liftTaskNo = 0
        state.liftTaskState = TaskStateFlag.done.code
        state.createTime = LocalDateTime.now().format(DateExtention.gFormat2Second)
        state.stackingState = EmptyStackingState

        // 取第一条可前进或后退离开站点的路径，按其方向设置机器初始朝向
        for (path in pt.leavingPathList) {
            if (path.forwardFlag) {
                state.chasOrientation = path.angle
                break
            }
            if (path.backwardFlag) {
                // Backward-only leaving path: the chassis faces opposite the path, e.g. a path at
                // 90 degrees gives 270, normalised to -90.
                state.chasOrientation = PointHelper.normalize_degree_m180to180(path.angle + 180)
                break
            }
        }

        // Stored in robotMap before afterCreateRobot is raised; the afterCreateRobotThen_* methods
        // below create the session, start the scene watcher and publish
        // AfterSimulationRobotCreatedEvent.
        val it = SimulationRobot(info, state)
        robotMap[info.robotId] = it
        raise("afterCreateRobot", it)
    }

    /**
     * With no other simulated robot in the scene any point will do. Otherwise the points with both
     * coming and leaving paths are shuffled, and the first rotate point, then the first plain
     * point, farther than twice safeRotationRadius from every occupied position is returned; e.g.
     * radius 0.6 needs a gap above 1.2. Returns null if the scene is missing or nothing qualifies.
     */
    private fun tryLockRandomPoint(info: RobotInfo): PointModel? {
        fun _log(msg: Any?) { log("tryLockRandomPoint", msg) }
        val map = SceneModelService.get(info.sceneId)
        if (map == null) {
            _log("robotId=${info.robotId}, scene not found")
            return null
        }

        // Occupied positions are the current coordinates of the scene's simulated robots; when
        // called from ResetRobotPosition the robot's own position is in this list too.
        val lockedlist = robotMap.values.filter { it.info.sceneId == info.sceneId }.map { PointModel(it.state.posX, it.state.posY) }
        if (lockedlist.isEmpty()) {
            return getRandomPoint(map)
        }

        // Random floats used as sort keys shuffle the candidates, so the search does not always
        // start from the same point.
        var pl = map.pointMap.values.asSequence().filter {
            it.comingPathList.isNotEmpty() && it.leavingPathList.isNotEmpty()
        }.map { Tuple2(Random.nextFloat(), it) }.sortedBy { it.v1 }.map { it.v2 }.toList()
        if (pl.isEmpty()) return null

        val X = info.safeRotationRadius()
        val rotatePoints = pl.filter { it.rotateFlag }
        for (p in rotatePoints) {
            if (lockedlist.all { PointHelper.getPoint2PointDistance(p, it) > X * 2 }) return p
        }
        val normalPoints = pl.filter { !it.rotateFlag }
        for (p in normalPoints) {
            if (lockedlist.all { PointHelper.getPoint2PointDistance(p, it) > X * 2 }) return p
        }
        return null
    }

    /**
     * Polls RobotInfoService every 3 seconds and raises afterRobotSceneChanged on a launched task
     * when the stored sceneId differs from robot.info. It raises again on each poll until a
     * handler replaces robot.info, as ResetRobotPosition does first; a missing info just waits for
     * the next poll.
     */
    fun afterCreateRobotThen_200_WatchSceneChanged(robot: SimulationRobot) {
        fun _log(msg: Any?) { log("WatchSceneChanged", msg) }
        _log("robotId=${robot.info.robotId}")
        
        TimerService.timer(3000L) {
            val info = RobotInfoService.get(robot.info.robotId)
            if (info == null) return@timer true
            if (info.sceneId != robot.info.sceneId) {
                Helpers.launch {
                    raise("afterRobotSceneChanged", robot, info)
                }
            }
            return@timer true
        }
    }

    /**
     * Prefers rotate points; without any it picks from every point, including ones with no paths,
     * and returns null only for a scene without points.
     */
    private fun getRandomPoint(map: SceneModel): PointModel? {
        val pl = map.pointMap.values
        
        val rl = pl.filter { it.rotateFlag }
        if (rl.isNotEmpty()) {
            return rl.random(random)
        }
        
        return pl.randomOrNull(random)
    }

    /**
     * Adopts the new info first, which stops the scene watcher from raising again. The position is
     * kept when no LSM robot exists, when its task's modelCode is transfer, or when it already
     * lies within maxXyMiss of a point of the new scene; otherwise the robot moves to a free
     * point, or stays put if there is none.
     */
    fun afterRobotSceneChangedThen_ResetRobotPosition(robot: SimulationRobot, info: RobotInfo) {
        fun _log(msg: Any?) { log("ResetRobotPosition", msg) }
        robot.info = info
        
        val agv = RobotLsmService.get(info.robotId) ?: return
        if (agv.task().modelCode == "transfer") return
        
        val map = agv.scenemodel()
        val pt = map.pointOf(robot.state.posX, robot.state.posY)
        if (pt != null) {
            if (PointHelper.getPoint2PointDistance(pt.x, pt.y, robot.state.posX, robot.state.posY) < map.info.maxXyMiss)
                return
        }
        
        val pt2 = tryLockRandomPoint(info) ?: return
        _log("robotId=${info.robotId}, position=${pt2}")

        robot.update {
            it.posX = pt2.x
            it.posY = pt2.y
        }
    }

    /**
     * Disposes the robot's LSM instance, then drops it from robotMap and motionCmds and deletes
     * its sessions. A soft stop timer sees the missing map entry and ends itself; move and rotate
     * timers do not check robotMap.
     */
    private fun toDeleteSimulationRobot(robotId: Long) {
        fun _log(msg: Any?) { log("toDeleteSimulationRobot", msg) }
        _log("robotId=$robotId")
        
        RobotLsmService.get(robotId)?.let { it.dispose(this.javaClass.simpleName + ".toDeleteSimulationRobot") }
        robotMap.remove(robotId)
        motionCmds.remove(robotId)
        RobotSessionStore.deleteByRobotID(robotId)
    }

    /**
     * Creates the simulated session that the keep-alive loop refreshes.
     */
    fun afterCreateRobotThen_100_CreateSession(it: SimulationRobot) {
        fun _log(msg: Any?) { log("CreateSession", msg) }
        _log("afterCreateRobotThenCreateSession robot=${it.info.robotName}")
        RobotSession.createSimulateSession(it.info.robotId)
    }

    /**
     * Every second refreshes the sessions of all simulated robots; keepalivecost only begins when
     * the busy flag is clear, so the marker is not restarted while a run is still in progress.
     */
    fun afterRunThen_BeginKeepAlive() {
        fun _log(msg: Any?) { log("BeginKeepAlive", msg) }
        val busy = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(1)) {
            if(!busy.value) keepalivecost.begin()
            Helpers.launchwhenidle(busy, false) {
                toKeepaliveRobotSessions()
                keepalivecost.end()
            }
            return@timer true
        }
    }

    private val keepalivecost = CostMarker { log("keepalivecost", it) }

    /**
     * With no simulated robots nothing is sent.
     */
    private fun toKeepaliveRobotSessions() {
        val robotList = robotMap.values.map { it.info.robotId }
        if (robotList.isEmpty()) return
        RobotSession.keepAliveByRobotIDList(robotList)
    }

    /**
     * Publishes every simulated robot's state every 100 ms, with the same busy-flag and
     * cost-marker pattern as the keep-alive loop.
     */
    fun afterRunThen_BeginUploadState() {
        fun _log(msg: Any?) { log("BeginUploadState", msg) }
        val busy = Mutable(false)
        TimerService.timer(TimeUnit.MILLISECONDS.toMillis(100)) {
            if(!busy.value) uploadstatecost.begin()
            Helpers.launchwhenidle(busy, true) {
                toUploadRobotStates()
                uploadstatecost.end()
            }
            return@timer true
        }
    }

    private val uploadstatecost = CostMarker { log("uploadstatecost", it) }

    /**
     * Stamps each state with the current time, the simulation flag and the LSM robot's current
     * task id, or 0 without one. When VirtualPowerService is enabled its value replaces the power
     * before the charging increment is applied.
     */
    private fun toUploadRobotStates() {
        robotMap.values.forEach { r ->
            r.update { state ->
                state.timeInMillis = Helpers.now()
                state.simuFlag = true
                state.taskid = RobotLsmService.get(r.info.robotId)?.currenttaskid() ?: 0
                if(VirtualPowerService.enabled)
                    state.power = VirtualPowerService.powerof(r.info.sceneId, r.info.robotId)
                // a charging robot's power rises one point a report, up to 100
                if (state.charging() && state.power < 100) state.power++
            }
            raiseRobotStateMsg(r.state)
        }
    }

    /**
     * Wraps the state in a RobotStateMsg on the event bus; used by the periodic upload and after
     * forced state changes.
     */
    fun raiseRobotStateMsg(robotstate: RobotState) {
        val msg = RobotStateMsg()
        msg.state = robotstate
        EventBusService.raise(msg)
    }

    /**
     * Hooks RCS command messages so commands sent to simulated robots reach this service.
     */
    fun afterRunThen_HookMsg() {
        EventBusService.hook(RcsCmdMsg::class, ::handleRcsCmdMsg)
    }

    /**
     * Commands for ids not in robotMap are dropped silently; the rest are re-raised as
     * afterReceiveRcsCmd with the robot and the inner command. The local _log does nothing.
     */
    fun handleRcsCmdMsg(msg: RcsCmdMsg) {
        fun _log(msg: Any?) {}
        _log("cmd=${msg}")
        val robot = robotMap[msg.robotId] ?: return
        raise("afterReceiveRcsCmd", robot, msg.cmd)
    }

    /**
     * Turns each supported command class into an afterXCmd event carrying robot and command;
     * unsupported classes are only logged. Kotlin takes the first matching branch.
     */
    fun afterReceiveRcsCmdThen_DispatchCmd(robot: SimulationRobot, cmd: IRcsCmd) {
        fun _log(msg: Any?) { log("DispatchCmd", msg) }
        when(cmd) {
            is ChasRotateCmd -> raise("afterChasRotateCmd", robot, cmd)
            is ChasForwardCmd -> raise("afterChasForwardCmd", robot, cmd)
            is ChasBackwardCmd -> raise("afterChasBackwardCmd", robot, cmd)
            is SideForwardCmd -> raise("afterSideForwardCmd", robot, cmd)
            is SideBackwardCmd -> raise("afterSideBackwardCmd", robot, cmd)
            is TakeBoxCmd -> raise("afterTakeBoxCmd", robot, cmd)
            is ReleaseBoxCmd -> raise("afterReleaseBoxCmd", robot, cmd)
            
            is LifterTakeCmd -> raise("afterLifterTakeCmd", robot, cmd)
            is LifterReleaseCmd -> raise("afterLifterReleaseCmd", robot, cmd)
            is StoreBoxCmd -> raise("afterStoreBoxCmd", robot, cmd)
            is PickBoxCmd -> raise("afterPickBoxCmd", robot, cmd)
            is LiftRevolveCmd -> raise("afterLiftRevolveCmd", robot, cmd)
            is LiftControlCmd -> raise("afterLiftControlCmd", robot, cmd)
            is LocalizationModeCmd -> raise("afterLocalizationModeCmd", robot, cmd)
            is BeginBatteryReplacingCmd -> raise("afterBeginBatteryReplacingCmd", robot, cmd)

            is ScanBoxCmd -> raise("afterScanBoxCmd", robot, cmd)
            is ChargeControlCmd -> raise("afterChargeControlCmd", robot, cmd)
            is SetStackCmd -> raise("afterSetStackCmd", robot, cmd)

            is CancelMovingCmd -> raise("afterCancelMovingCmd", robot, cmd)
            is ErrorResetCmd -> raise("afterErrorResetCmd", robot, cmd)
            is SoftStopCmd -> raise("afterSoftStopCmd", robot, cmd)
            is ResetPositionCmd -> raise("afterResetPositionCmd", robot, cmd)
            else -> _log("unsupported cmd: ${cmd::class.java.simpleName}")
        }
    }

    /**
     * After one second of scene time sets chassis and lift to idle with done tasks, whatever they
     * were, charging or battery replacing included.
     */
    fun afterErrorResetCmdThen_toErrorReset(robot: SimulationRobot, cmd: ErrorResetCmd) {
        fun _log(msg: Any?) { log("toErrorReset", msg) }
        _log("robot=${robot.info.robotId}, cmd=$cmd")
        val gCommandDuration = Duration.ofSeconds(1)
        val costmillis = gCommandDuration.toMillis()
        val fnDone: () -> Unit = {
            robot.update {
                it.chasStateFlag = ChasStateFlag.idle.code
                it.chasTaskState = TaskStateFlag.done.code
                it.liftStateFlag = ChasStateFlag.idle.code
                it.liftTaskState = TaskStateFlag.done.code
            }
        }
        toRunRcsCmd(robot, cmd, costmillis, fnDone)
    }

    /**
     * The one chassis motion command each robot is running; tryBeginMotion sets it and endMotion
     * clears it only for the same command instance.
     */
    private val motionCmds = ConcurrentHashMap<Long, IRcsCmd>()

    /**
     * With the slot empty, putIfAbsent claims it, or the loop retries if another thread filled it
     * first. With a command running it refuses unless preempt is set, and even then a running
     * rotate or soft stop is kept. Only the soft stop handler passes preempt = true.
     */
    private fun tryBeginMotion(robot: SimulationRobot, cmd: IRcsCmd, preempt: Boolean = false): Boolean {
        val robotId = robot.info.robotId
        while (true) {
            val cur = motionCmds[robotId]
            if (cur == null) {
                if (motionCmds.putIfAbsent(robotId, cmd) == null) return true
                continue
            }
            if (!preempt) return false // 非抢占模式，已有运动指令，拒绝

            // ChasRotateCmd 和 SoftStopCmd 不能被抢占，必须执行完毕
            if (cur is ChasRotateCmd || cur is SoftStopCmd) return false

            // 尝试原子替换当前指令为新指令
            if (motionCmds.replace(robotId, cur, cmd)) return true
            // CAS竞争失败，重试整个流程
        }
    }

    /**
     * Frees the slot only if it still holds this exact instance, so a motion that was pre-empted
     * cannot clear the command that replaced it.
     */
    private fun endMotion(robot: SimulationRobot, cmd: IRcsCmd) {
        motionCmds.computeIfPresent(robot.info.robotId) { _, cur ->
            if (cur === cmd) null else cur
        }
    }

    /**
     * Runs block only after the slot is won. block returns true when it has started a timer that
     * will call endMotion itself; false, or an exception, frees the slot at once. A refused
     * command is only logged and never reports a result.
     */
    private fun beginMotion(robot: SimulationRobot, cmd: IRcsCmd, preempt: Boolean = false, block: () -> Boolean) {
        if (!tryBeginMotion(robot, cmd, preempt)) {
            log("beginMotion", "WARNING cmd is running: ${motionCmds[robot.info.robotId]}, ignore cmd=$cmd")
            return
        }

        val r = runCatching(block)
        if (r.isFailure) log("beginMotion", "WARNING ${r.exceptionOrNull()?.message}")
        if (r.getOrNull() != true) endMotion(robot, cmd)
    }

    /**
     * Soft stop is the only motion allowed to take over a running move; a running rotate or
     * another soft stop still refuses it.
     */
    fun afterSoftStopCmdThen_toSoftStop(robot: SimulationRobot, cmd: SoftStopCmd) {
        log("toSoftStop", "robot=${robot.info.robotId}, cmd=$cmd")
        beginMotion(robot, cmd, preempt = true) {
            toBeginSoftStop(robot, cmd)
        }
    }

    /**
     * Finds a stop point ahead of the robot, clears robot.move so the move's timer ends on its
     * next tick, then eases the robot to that point with uniform deceleration. Returns false, so
     * the slot is freed, when there is no move or no stop point; the running move then goes on.
     */
    private fun toBeginSoftStop(robot: SimulationRobot, cmd: SoftStopCmd): Boolean {
        fun _log(msg: Any?) { log("toBeginSoftStop", msg) }
        val moveTask = robot.move
        if (moveTask == null) {
            _log("robot.move == null")
            return false
        }

        val x0 = robot.state.posX
        val y0 = robot.state.posY

        // 使用 findProperStopPoint 找到合适的停车点（至少离起点0.5米）
        val stopPoint = findProperStopPoint(robot, x0, y0, moveTask.x, moveTask.y)
        if (stopPoint == null) {
            // 找不到合适的停车点，不执行软急停，保持当前状态继续运行
            _log("WARNING: no proper stop point found, keeping current moving")
            return false
        }
        
        // Clearing move stops doMoveTask's timer; its endMotion then does nothing because the slot
        // now holds this soft stop.
        robot.move = null

        val x1 = stopPoint.x
        val y1 = stopPoint.y
        _log("stop point: (${x1.format(3)}, ${y1.format(3)})")
        
        val totalMeters = PointHelper.getDistance(x0, y0, x1, y1)
        // Within 5 cm the robot stops where it is instead of at the stop point.
        if (totalMeters <= 0.05) {
            _log("WARNING distance to stop point too short: ${totalMeters.format(3)}")
            toFinishSoftStop(robot, cmd, x0, y0)
            return true
        }

        // Passes 1.5 and 1.0 where doMoveTask passes the task speed and linear acceleration, and
        // the current linear speed where doMoveTask passes 0.0.
        val totalSeconds = Movement.getTotalSeconds(totalMeters, 1.5, 1.0, robot.state.linearSpeed)
        if (totalSeconds <= 0.0) {
            toFinishSoftStop(robot, cmd, x1, y1)
            return true
        }

        // Only an idle chassis is set to doing; any other flag is kept.
        robot.update {
            it.chasTaskNo = cmd.taskNo
            it.chasTaskState = TaskStateFlag.doing.code
            if (it.chasStateFlag == ChasStateFlag.idle.code) it.chasStateFlag = ChasStateFlag.doing.code
        }

        // 匀减速到停的初速度
        val v0 = 2.0 * totalMeters / totalSeconds

        val sceneid = robot.info.sceneId
        val sceneTimer = VirtualTimeService.ofscene(sceneid)
        val since = sceneTimer.now()

        // Tick shortens as the scene runs faster so updates stay near 100 ms of scene time apart,
        // but never below 10 ms: speed 4 gives 25 ms, speed 20 gives 10 ms.
        val tickMillis = (100.0 / sceneTimer.speed()).toLong().coerceAtLeast(10L)

        _log("totalMeters=${totalMeters.format(3)} totalSeconds=${totalSeconds.format(3)} v0=${v0.format(3)} tick=${tickMillis}")

        // Uses TimerService with times read from the scene clock. Each tick first checks the robot
        // is still the same map entry, in the same scene, and still owns the slot; otherwise it
        // frees the slot and stops.
        TimerService.timer(tickMillis) {
            if (robotMap[robot.info.robotId] !== robot || robot.info.sceneId != sceneid || motionCmds[robot.info.robotId] !== cmd) {
                _log("WARNING soft stop aborted, robot removed or motion changed")
                endMotion(robot, cmd)
                return@timer false
            }

            val now = sceneTimer.now()
            val delta = (now - since) / 1000.0
            // Once scene time covers totalSeconds the robot is snapped to the stop point and the
            // stop completes.
            if (delta >= totalSeconds) {
                toFinishSoftStop(robot, cmd, x1, y1)
                return@timer false
            }

            val u = (delta / totalSeconds).coerceIn(0.0, 1.0)
            // 1-(1-u)^2 is the fraction covered under uniform deceleration, with speed v0(1-u) and
            // v0 = 2·totalMeters/totalSeconds. E.g. 1 m in 2 s: v0 = 1 m/s, and at 1 s (u = 0.5)
            // the robot is 0.75 m along at 0.5 m/s.
            val e = 1.0 - (1.0 - u) * (1.0 - u)

            robot.update {
                it.posX = x0 + (x1 - x0) * e
                it.posY = y0 + (y1 - y0) * e
                it.linearSpeed = v0 * (1.0 - u)
            }
            return@timer true
        }

        return true
    }

    /**
     * Sets the chassis idle and done at zero speed on the given point, frees the slot and raises
     * afterTaskDone so the state is saved and the result reported.
     */
    private fun toFinishSoftStop(robot: SimulationRobot, cmd: SoftStopCmd, x: Double, y: Double) {
        log("toFinishSoftStop", "robot=${robot.info.robotId}, cmd=$cmd")
        robot.update {
            it.chasStateFlag = ChasStateFlag.idle.code
            it.chasTaskState = TaskStateFlag.done.code
            it.linearSpeed = 0.0
            it.posX = x
            it.posY = y
        }
        endMotion(robot, cmd)
        raise("afterTaskDone", robot, cmd)
    }

    /**
     * 查找一个合适的停车点
     * 从起点到目标点的路径上寻找第一个可用的站点
     * 如果找不到可用的站点，则返回目标点
     * 约束：停车点与起点必须至少相距0.5米
     */
    private fun findProperStopPoint(robot: SimulationRobot, x0: Double, y0: Double, x1: Double, y1: Double): PointModel? {
        // Samples start at 0.5 m and step 0.1 m while short of the full distance, each taking the
        // point nearPointOf finds within 0.2 m; e.g. for 2 m the samples sit at 0.5, 0.6 … 1.9 m.
        // The fallback pointOf at the target may be null, and toBeginSoftStop then keeps the move
        // running.
        fun _log(msg: Any?) { log("findProperStopPoint", msg) }
        val scene = SceneModelService.get(robot.info.sceneId) ?: return null
        val distance = PointHelper.getDistance(x0, y0, x1, y1)
        val minDistance = 0.5  // 最小停车距离0.5米
        
        _log("searching stop point from (${x0}, ${y0}) to (${x1}, ${y1}), distance=${distance.format(3)}m")
        
        // Short moves skip sampling and stop at the target, if the scene has a point there.
        if (distance <= minDistance) {
            _log("WARNING distance too short")
            return scene.pointOf(x1, y1)  // 距离太短，返回目标点
        }
        
        // 在路径上均匀采样多个点，找到第一个可用的站点（且距离>=0.5米）
        val sampleStep = 0.1  // 每0.1米采样一次
        var accDistance = minDistance  // 从最小距离开始寻找，确保至少0.5米
        val maxpickdistance = 0.2
        
        while (accDistance < distance) {
            val ratio = accDistance / distance
            val sampleX = x0 + (x1 - x0) * ratio
            val sampleY = y0 + (y1 - y0) * ratio
            
            // 查找最接近采样点的站点
            val nearestPoint = scene.nearPointOf(sampleX, sampleY, maxpickdistance)
            if (nearestPoint != null) {
                // 检查找到的站点距离起点是否满足最小距离要求
                val actualDist = PointHelper.getDistance(x0, y0, nearestPoint.x, nearestPoint.y)
                _log("found point at (${nearestPoint.x.format(3)}, ${nearestPoint.y.format(3)}), distance from start=${actualDist.format(3)}m")
                if (actualDist >= minDistance) {
                    return nearestPoint
                }
            }
            
            accDistance += sampleStep
        }
        
        _log("no suitable stop point found")
        return scene.pointOf(x1, y1)  // 默认返回目标点
    }

    /**
     * Clears the move at once, which makes doMoveTask's timer free the slot on its next tick,
     * zeroes the speed and reports done after one second. It does not use the motion slot, so a
     * running rotation is not affected.
     */
    fun afterCancelMovingCmdThen_toCancelMoving(robot: SimulationRobot, cmd: CancelMovingCmd) {
        fun _log(msg: Any?) { log("toCancelMoving", msg) }
        _log("robot=${robot.info.robotId}, cmd=$cmd")

        robot.move = null
        robot.update {
            it.linearSpeed = 0.0
        }
        val gCommandDuration = Duration.ofSeconds(1)
        val costmillis = gCommandDuration.toMillis()
        toRunRcsCmd(robot, cmd, costmillis)
    }

    /**
     * After two seconds of scene time sets position and yaw from the command, then reports done.
     */
    fun afterLocalizationModeCmdThen_HandleLocalizationModeCmd(robot: SimulationRobot, cmd: LocalizationModeCmd) {
        fun _log(msg: Any?) { log("HandleLocalizationModeCmd", msg) }
        _log("robot=${robot.info.robotId}/${robot.info.robotName}, cmd=$cmd")
        toRunRcsCmd(robot, cmd, TimeUnit.SECONDS.toMillis(2)) {
            robot.update {
                it.posX = cmd.positionX
                it.posY = cmd.positionY
                it.chasOrientation = cmd.yaw
            }
        }
    }

    /**
     * Current time of the scene's virtual clock; the arithmetic below treats it as milliseconds.
     */
    private fun now(sceneid: Long) = VirtualTimeService.ofscene(sceneid).now()

    /**
     * Rotations go through the motion slot without pre-emption, so one arriving during a move is
     * dropped.
     */
    fun afterChasRotateCmdThen_100_toBeginRotate(robot: SimulationRobot, cmd: ChasRotateCmd) {
        beginMotion(robot, cmd) { doRotateTask(robot, cmd) }
    }

    /**
     * Turns the chassis towards cmd.angle the shorter way at the rate from DelaySettingService,
     * updating the orientation every 200 ms of scene time, and finishes at exactly cmd.angle.
     */
    private fun doRotateTask(robot: SimulationRobot, cmd: ChasRotateCmd): Boolean {
        fun _log(msg: Any?) {
            InfluxLogger.log(InfluxTable.robot, robot.info.robotId, javaClass.simpleName, "toBeginRotate task=${cmd.taskNo}", msg)
        }
        _log("cmd=${cmd}")

        val taskNo = cmd.taskNo
        val boardWorld = robot.state.getBoardWorld()
        robot.update {
            it.chasStateFlag = ChasStateFlag.doing.code
            it.chasTaskNo = taskNo
            it.chasTaskState = TaskStateFlag.doing.code
            it.angularSpeed = DelaySettingService.getAngleSpeed(robot)
        }
        
        val done = Mutable(false)
        // Shared finish: snaps to the target angle, stops turning, sets done so the timer stops,
        // frees the slot and raises afterTaskDone.
        val fnrotatetaskdone = { robot: SimulationRobot, done: Mutable<Boolean>, cmd: ChasRotateCmd ->
            robot.update {
                it.chasStateFlag = ChasStateFlag.idle.code
                it.chasOrientation = cmd.angle
                it.chasTaskState = TaskStateFlag.done.code
                it.angularSpeed = 0.0
                // 不带托盘旋转时，保持托盘在世界坐标系中的角度不变
                if(!cmd.withTray)
                    it.boardOrientation = PointHelper.normalize_degree_m180to180(boardWorld - it.chasOrientation)
            }
            done.value = true
            endMotion(robot, cmd)
            raise("afterTaskDone", robot, cmd)
        }

        // A missing scene returns false with the chassis already marked doing; an angle already
        // within maxAngleMiss finishes at once.
        val map = SceneModelService.get(robot.info.sceneId) ?: return false
        if (abs(robot.state.chasOrientation - cmd.angle) < map.info.maxAngleMiss) {
            fnrotatetaskdone(robot, done, cmd)
            return false
        }

        val msrcang = cmd.angle
        val src = robot.state.chasOrientation
        if (msrcang == src) return false

        _log("task=$taskNo dst=${msrcang.format(1)} cur=${src.format(1)}")

        // Picks the shorter way round. E.g. src 170, target -170: -340 < -180, so dstang becomes
        // 190 and the chassis turns +20 degrees through 180.
        var dstang = msrcang
        if (dstang - src > 180) dstang -= 360
        if (dstang - src < -180) dstang += 360

        // Signed per-millisecond rate: the angle speed divided by 1000, negative when turning
        // down; with a speed of 90 the +20 degrees above take about 222 ms.
        val dstangmillis = DelaySettingService.getAngleSpeed(robot) / 1000 * if (dstang > src) 1 else -1
        val beginmillis = now(map.info.sceneId)
        VirtualTimeService.ofscene(map.info.sceneId).timer(200) {
            if (done.value) return@timer false

            // The angle comes from total elapsed scene time rather than a per-tick sum, so a late
            // tick adds no error; newang stays unnormalised for the end test while the stored
            // orientation is normalised.
            val deltaAngle = dstangmillis * (now(map.info.sceneId) - beginmillis)
            val newang = src + deltaAngle
            _log("srcAngle=${src.format(1)} dstAngle=${dstang.format(1)} delta=${deltaAngle} accAngle=${newang.format(1)}")
            robot.update {
                it.chasOrientation = PointHelper.normalize_degree_m180to180(newang)
            }

            // Finishes on the first tick that reaches or passes dstang in the turning direction.
            if (dstangmillis > 0 && newang >= dstang || dstangmillis < 0 && newang <= dstang) {
                fnrotatetaskdone(robot, done, cmd)
            }

            return@timer !done.value
        }
        return true
    }

    /**
     * Saves the robot's state to RobotMonitorStore after each finished command.
     */
    fun afterTaskDoneThen_100_SaveState(robot: SimulationRobot, cmd: IRcsCmd) {
        log("afterTaskDoneThen_100_SaveState", "robot=${robot.info.robotId} cmd=${cmd}")
        RobotMonitorStore.saveRobotState(robot.state)
    }

    /**
     * Clears the cancel request so it cannot cancel the next move.
     */
    fun afterTaskDoneThen_110_toResetCancelFlag(robot: SimulationRobot, cmd: IRcsCmd) {
        robot.cancelForwardBackward = false
    }

    /**
     * Reports every finished command as done with result code 0; a ScanBoxCmd also gets a box id
     * built from the robot id and the shared scan counter.
     */
    fun afterTaskDoneThen_200_RaiseTaskResult(robot: SimulationRobot, cmd: IRcsCmd) {
        val msg = CommandResultMsg()
        msg.robotId = robot.info.robotId
        msg.taskNo = cmd.taskNo
        msg.cmd = cmd.toString()
        msg.statusCode = TaskStatus.done.code
        msg.resultCode = 0
        msg.createTime = LocalDateTime.now().format(DateExtention.gFormat2Second)
        msg.updateTime = msg.createTime

        if (cmd is ScanBoxCmd) {
            msg.paramlist.add("boxid:${robot.info.robotId}-${scanboxcount.inc()}")
        }
        
        EventBusService.raise(msg)
    }

    /**
     * The four move handlers differ only in command type: each wraps the command in a MoveTask at
     * the command's speed and runs it through the motion slot without pre-emption.
     */
    fun afterChasForwardCmdThen_toMoveForward(robot: SimulationRobot, cmd: ChasForwardCmd) {
        beginMotion(robot, cmd) {
            val effectiveSpeed = cmd.speed
            val task = MoveTask(cmd.taskNo, cmd.dstX, cmd.dstY, effectiveSpeed, cmd)
            doMoveTask(robot, task)
        }
    }

    /**
     * On curves a backward move points the chassis opposite the travel direction.
     */
    fun afterChasBackwardCmdThen_toMoveBackward(robot: SimulationRobot, cmd: ChasBackwardCmd) {
        beginMotion(robot, cmd) {
            val effectiveSpeed = cmd.speed
            val task = MoveTask(cmd.taskNo, cmd.dstX, cmd.dstY, effectiveSpeed, cmd)
            doMoveTask(robot, task)
        }
    }

    /**
     * On curves a side move keeps the chassis orientation it had.
     */
    fun afterSideForwardCmdThen_toMoveSideForward(robot: SimulationRobot, cmd: SideForwardCmd) {
        beginMotion(robot, cmd) {
            val effectiveSpeed = cmd.speed
            val task = MoveTask(cmd.taskNo, cmd.dstX, cmd.dstY, effectiveSpeed, cmd)
            doMoveTask(robot, task)
        }
    }

    fun afterSideBackwardCmdThen_toMoveSideBackward(robot: SimulationRobot, cmd: SideBackwardCmd) {
        beginMotion(robot, cmd) {
            val effectiveSpeed = cmd.speed
            val task = MoveTask(cmd.taskNo, cmd.dstX, cmd.dstY, effectiveSpeed, cmd)
            doMoveTask(robot, task)
        }
    }

    /**
     * Drives a move on a 100 ms scene-time timer, starting from rest. Distance is the sum of the
     * command's curves, or the straight line to the target. Movement predicts metres and speed
     * from elapsed time minus radar pauses. Each tick ends the move if robot.move was replaced, if
     * the cancel flag has held for CANCEL_DONE_MILLIS, or if the predicted time is used up; in the
     * last case the robot is put on the target and mileage grows by the full distance.
     */
    fun doMoveTask(robot: SimulationRobot, task: MoveTask): Boolean {
        fun _log(msg: Any?) {
            InfluxLogger.log(InfluxTable.robot, robot.info.robotId, javaClass.simpleName, "doMoveTask task=${task.taskNo}", msg)
        }
        // Resets the cancel and radar flags so a leftover request from an earlier move does not
        // affect this one.
        robot.move = task
        robot.cancelForwardBackward = false
        robot.blockedByRadar = false
        robot.update {
            it.chasTaskNo = task.taskNo
            it.chasTaskState = TaskStateFlag.doing.code
            it.chasStateFlag = ChasStateFlag.doing.code
            it.linearSpeed = 0.0
        }

        val src = Tuple2(robot.state.posX, robot.state.posY)
        val dst = Tuple2(task.x, task.y)
        val curvelist = when(val cmd = task.cmd) {
            is ChasForwardCmd -> cmd.curveList.map { CurvePathEx(it) }
            is ChasBackwardCmd -> cmd.curveList.map { CurvePathEx(it) }
            is SideForwardCmd -> cmd.curveList.map { CurvePathEx(it) }
            is SideBackwardCmd -> cmd.curveList.map { CurvePathEx(it) }
            else -> emptyList()
        }

        val totalMeters = if(curvelist.isEmpty()) PointHelper.getDistance(src.v1, src.v2, dst.v1, dst.v2) else curvelist.sumOf { it.length() }
        // A zero-length move completes at once and returns false; endMotion here has already freed
        // the slot.
        if (totalMeters <= 0) {
            robot.update {
                it.chasTaskState = TaskStateFlag.done.code
                it.chasStateFlag = ChasStateFlag.idle.code
                it.linearSpeed = 0.0
            }
            endMotion(robot, task.cmd)
            raise("afterTaskDone", robot, task.cmd)
            return false
        }

        val vacc = DelaySettingService.getLinearAcceleration(robot)
        val totalSeconds = Movement.getTotalSeconds(totalMeters, task.speed, vacc, 0.0)
        
        // Used for straight moves only; curved moves take positions from Bezier samples instead.
        val totalDeltaX = dst.v1 - src.v1
        val totalDeltaY = dst.v2 - src.v2

        _log("src=${src} dst=${dst} totalMeters=${totalMeters.format(3)} totalSeconds=${totalSeconds.format(3)}")

        val since = now(robot.info.sceneId)
        val done = Mutable(false)

        var lastMillis = since
        var pausedMillis = 0L
        var cancelSince = -1L
        VirtualTimeService.ofscene(robot.info.sceneId).timer(100) {
            if (done.value) return@timer false
            if (robot.move !== task) {
                _log("WARNING move changed")
                endMotion(robot, task.cmd)
                done.value = true
                return@timer false
            }

            val now = now(robot.info.sceneId)
            // A cancel must stay set for CANCEL_DONE_MILLIS of scene time; clearing it earlier
            // restarts the wait.
            if (robot.cancelForwardBackward) {
                if (cancelSince < 0L) cancelSince = now
                if (now - cancelSince >= CANCEL_DONE_MILLIS) {
                    _log("WARNING cancel moving")

                    robot.update {
                        it.chasTaskState = TaskStateFlag.done.code
                        it.chasStateFlag = ChasStateFlag.idle.code
                        it.linearSpeed = 0.0
                    }
                    endMotion(robot, task.cmd)
                    done.value = true
                    raise("afterTaskDone", robot, task.cmd)
                    return@timer false
                }
            } else {
                cancelSince = -1L
            }

            // Ticks are measured on the scene clock so paused intervals add up exactly; a clock
            // going back counts as 0.
            val tickMillis = (now - lastMillis).coerceAtLeast(0L)
            lastMillis = now

            // Time spent blocked is booked as paused so the motion resumes where it stopped
            // instead of jumping ahead; e.g. 3 s paused during a 10 s move makes it finish 3 s
            // later.
            if (robot.blockedByRadar) {
                pausedMillis += tickMillis
                if (robot.state.linearSpeed != 0.0) {
                    _log("WARNING blocked by radar, paused")
                    robot.update { it.linearSpeed = 0.0 }
                }
                return@timer true
            }

            // Exceptions are caught per tick and logged, and the timer keeps running.
            val ok = runCatching {
                val deltaSeconds = (now - since - pausedMillis) / 1000.0
                val pv = Movement.getPredictedPV(totalMeters, task.speed, vacc, 0.0, deltaSeconds)
                val deltaMeters = pv[0]
                val speed = pv[1]

                val deltaX = deltaMeters / totalMeters * totalDeltaX
                val deltaY = deltaMeters / totalMeters * totalDeltaY
                _log("src=${src} dst=${dst} deltaSeconds=${deltaSeconds.format(3)}" +
                        " deltaMeters=${deltaMeters.format(1)} speed=${speed.format(1)}")

                // A negative elapsed time, as a scene clock behind since would give, also finishes
                // the move.
                if (deltaSeconds < 0 || deltaSeconds >= totalSeconds) {
                    robot.update {
                        it.posX = task.x
                        it.posY = task.y
                        it.chasTaskState = TaskStateFlag.done.code
                        it.chasStateFlag = ChasStateFlag.idle.code
                        it.linearSpeed = 0.0
                        it.mileage += totalMeters
                    }
                    VirtualMileageService.plus(robot.info.robotId, totalMeters)
                    endMotion(robot, task.cmd)
                    done.value = true
                    raise("afterTaskDone", robot, task.cmd)
                    return@runCatching
                }

                // Walks the curves, adding whole lengths while they end before deltaMeters, to
                // find the curve holding the current distance; movedlen is then the length of the
                // curves before it.
                if (curvelist.isNotEmpty()) {
                    var movedlen = 0.0
                    var curve = curvelist.firstOrNull {
                        if (movedlen + it.length() < deltaMeters) { movedlen += it.length(); false } else true
                    }
                    if (curve == null) {
                        _log("WARNING curve of meters=${deltaMeters.format(3)} not found")
                        return@runCatching
                    }

                    val delta = deltaMeters - movedlen
                    _log("curve=$curve moved=${delta.format(3)}")
                    // Splits the curve into 100 samples; each sample's third value is compared
                    // with the metres into this curve, and the first one at or past delta gives
                    // the position.
                    val pl = BezierLib.split(curve.path.p0, curve.path.c0, curve.path.c1, curve.path.p1, 100)
                    val pcur = pl.firstOrNull { it[2] >= delta }
                    if (pcur == null) {
                        _log("WARNING curve.point of delta=${delta.format(3)} not found")
                        return@runCatching
                    }

                    val x = pcur[0]
                    val y = pcur[1]
                    _log("point=${pcur.joinToString(",") { it.format(3) }}")

                    val index = pl.indexOfFirst { it === pcur}
                    // Heading is the direction from the previous sample to this one; at the first
                    // two samples the curve's coming angle is used.
                    val a = if (index <= 1) curve.coming_angle() else {
                        val p0 = pl[index - 1]
                        PointHelper.getP2PAngle(p0[0], p0[1], x, y)
                    }

                    _log("x=${x.format(3)} y=${y.format(3)} a=${a.format(1)}")

                    val chasAngle = when (task.cmd) {
                        is ChasBackwardCmd -> PointHelper.normalize_degree_m180to180(a + 180)
                        is SideForwardCmd, is SideBackwardCmd -> robot.state.chasOrientation
                        else -> a
                    }

                    robot.update {
                        it.posX = x
                        it.posY = y
                        it.chasOrientation = chasAngle
                        it.linearSpeed = speed
                    }
                } else {
                    val x = src.v1 + deltaX
                    val y = src.v2 + deltaY
                    _log("x=${x.format(1)} y=${y.format(1)} speed=${speed.format(1)}")

                    robot.update {
                        it.posX = x
                        it.posY = y
                        it.linearSpeed = speed
                    }
                }
            }
            if (ok.isFailure) {
                _log("WARNING ${ok.exceptionOrNull()?.message}")
            }
            return@timer !done.value
        }
        return true
    }

    /**
     * Puts the box in slot 0 at once, then reports done after the taking delay. An id starting
     * with AUTO becomes BOX plus the command number, with ;ERP and the number added when the scene
     * requires ERP codes; e.g. cmdno 12 gives BOX12;ERP12.
     */
    fun afterTakeBoxCmdThen_DelayAndDone(robot: SimulationRobot, cmd: TakeBoxCmd) {
        robot.update {
            val list = BatchPickingHelper.getStackingBoxList(it.stackingState)
            var box = cmd.boxId
            if (box.startsWith("AUTO")) {
                box = "BOX" + cmd.cmdno
                if (hasERPCode(robot)) box += ";ERP" + cmd.cmdno
            }
            list[0] = box
            it.stackingState = list.toJson()
        }
        val seconds = DelaySettingService.getTakingSeconds(robot)
        val costmillis = TimeUnit.SECONDS.toMillis(seconds)
        toRunRcsCmd(robot, cmd, costmillis)
    }

    /**
     * True only when the scene has a Rule98 entry and its first entry does not allow an empty ERP
     * code.
     */
    fun hasERPCode(robot: SimulationRobot): Boolean {
        val rule = Rule98ScanERPCode.getCachelist().bysceneid(robot.info.sceneId).firstOrNull()
        if(rule == null) return false
        return !rule.allowEmptyERPCode
    }

    /**
     * Empties slot 0 and writes the command's box id into index layerNo, so layer 1 is the first
     * entry after slot 0.
     */
    fun afterStoreBoxCmdThen_DelayAndDone(robot: SimulationRobot, cmd: StoreBoxCmd) {
        robot.update {
            val list = BatchPickingHelper.getStackingBoxList(it.stackingState)
            list[0] = ""
            list[cmd.layerNo] = cmd.boxId
            it.stackingState = list.toJson()
        }
        val seconds = DelaySettingService.getStorePickSeconds(robot)
        val costmillis = TimeUnit.SECONDS.toMillis(seconds)
        toRunRcsCmd(robot, cmd, costmillis)
    }

    /**
     * Moves the box at index layerNo into slot 0 and empties that layer.
     */
    fun afterPickBoxCmdThen_DelayAndDone(robot: SimulationRobot, cmd: PickBoxCmd) {
        robot.update {
            val list = BatchPickingHelper.getStackingBoxList(it.stackingState)
            list[0] = list[cmd.layerNo]
            list[cmd.layerNo] = ""
            it.stackingState = list.toJson()
        }
        val seconds = DelaySettingService.getStorePickSeconds(robot)
        val costmillis = TimeUnit.SECONDS.toMillis(seconds)
        toRunRcsCmd(robot, cmd, costmillis)
    }

    /**
     * Empties slot 0; layers are unchanged.
     */
    fun afterReleaseBoxCmdThen_DelayAndDone(robot: SimulationRobot, cmd: ReleaseBoxCmd) {
        robot.update {
            val list = BatchPickingHelper.getStackingBoxList(it.stackingState)
            list[0] = ""
            it.stackingState = list.toJson()
        }
        val seconds = DelaySettingService.getPuttingSeconds(robot)
        val costmillis = TimeUnit.SECONDS.toMillis(seconds)
        toRunRcsCmd(robot, cmd, costmillis)
    }

    /**
     * Places each listed box into the lowest empty layer from index 1 upward; a box with no empty
     * layer left is not placed. readywaitmillis is read from the event after raising it and added
     * to the 5-second delay.
     */
    fun afterLifterTakeCmdThen_DelayAndDone(robot: SimulationRobot, cmd: LifterTakeCmd) {
        robot.update {
            val list = BatchPickingHelper.getStackingBoxList(it.stackingState)
            for (box in cmd.boxList) {
                for (i in 1 .. list.size - 1) {
                    if (!list[i].isEmpty()) continue
                    list[i] = box
                    break
                }
            }
            it.stackingState = list.toJson()
        }
        
        val event = BeforeLifterTakingEvent(cmd.lifterID, VirtualTimeService.ofscene(robot.info.sceneId).speed())
        EventBusService.raise(event)
        val costmillis = TimeUnit.SECONDS.toMillis(5) + event.readywaitmillis
        toRunRcsCmd(robot, cmd, costmillis)
    }

    /**
     * Empties the first layer holding each listed box; boxes not on the robot are ignored. The
     * delay is a fixed 5 seconds.
     */
    fun afterLifterReleaseCmdThen_DelayAndDone(robot: SimulationRobot, cmd: LifterReleaseCmd) {
        robot.update {
            val list = BatchPickingHelper.getStackingBoxList(it.stackingState)
            for (box in cmd.boxList) {
                for (i in 1 .. list.size - 1) {
                    if (list[i] != box) continue
                    list[i] = ""
                    break
                }
            }
            it.stackingState = list.toJson()
        }
        val costmillis = TimeUnit.SECONDS.toMillis(5)
        toRunRcsCmd(robot, cmd, costmillis)
    }

    /**
     * Sets lift height and board yaw at once, then reports done after the lift delay.
     */
    fun afterLiftRevolveCmdThen_DelayAndDone(robot: SimulationRobot, cmd: LiftRevolveCmd) {
        robot.update {
            it.liftPos = cmd.liftHigh
            it.boardOrientation = cmd.revolveYaw
        }
        val seconds = DelaySettingService.getLiftDelaySeconds(robot)
        val costmillis = TimeUnit.SECONDS.toMillis(seconds)
        toRunRcsCmd(robot, cmd, costmillis)
    }

    /**
     * liftPos is first 0.0 for command 0 and 0.2 otherwise; TAKEUP and PUTDOWN then also set the
     * stacking state to a single entry, the shelf code or an empty string.
     */
    fun afterLiftControlCmdThen_DelayAndDone(robot: SimulationRobot, cmd: LiftControlCmd) {
        robot.update {
            it.liftPos = if (cmd.cmd == 0) 0.0 else 0.2
            when (cmd.cmd) {
                LiftControlCmd.TAKEUP -> {
                    it.liftPos = 0.2
                    it.stackingState = BoxCodeList(listOf(cmd.shelveCode)).toJson()
                }
                LiftControlCmd.PUTDOWN -> {
                    it.liftPos = 0.0
                    it.stackingState = "[\"\"]"
                }
            }
        }
        val seconds = DelaySettingService.getLiftDelaySeconds(robot)
        val costmillis = TimeUnit.SECONDS.toMillis(seconds)
        toRunRcsCmd(robot, cmd, costmillis)
    }

    fun afterBeginBatteryReplacingCmdThen_DelayAndDone(robot: SimulationRobot, cmd: BeginBatteryReplacingCmd) {
        // As with charging, the robot reports its new state once the begin command is done (the
        // task ends on both); it turns idle with a full battery a minute later.
        val costmillis = TimeUnit.SECONDS.toMillis(1)
        // The 60-second timer runs on the scene clock, fires once, and sets idle and full power
        // whatever the flags are by then.
        val fnDone: () -> Unit = {
            robot.update {
                it.chasStateFlag = ChasStateFlag.batteryreplacing.code
                it.liftStateFlag = LiftStateFlag.batteryreplacing.code
            }
            VirtualTimeService.ofscene(robot.info.sceneId).timer(TimeUnit.SECONDS.toMillis(60)) {
                robot.update {
                    it.chasStateFlag = ChasStateFlag.idle.code
                    it.liftStateFlag = LiftStateFlag.idle.code
                    it.power = 100
                }
                false
            }
        }
        toRunRcsCmd(robot, cmd, costmillis, fnDone)
    }

    /**
     * Option 0 sets the chassis idle and any other value sets it charging; fnDone runs after
     * toRunRcsCmd's own reset, so the flag set here is the one that stays.
     */
    fun afterChargeControlCmdThen_DelayAndDone(robot: SimulationRobot, cmd: ChargeControlCmd) {
        fun _log(msg: Any?) { log("afterChargeControlCmd", msg) }
        _log("cmd=$cmd")

        val flag = if (cmd.option == 0) ChasStateFlag.idle else ChasStateFlag.charging
        val costmillis = TimeUnit.SECONDS.toMillis(1)
        val fnDone: () -> Unit = {
            robot.update { it.chasStateFlag = flag.code }
        }
        toRunRcsCmd(robot, cmd, costmillis, fnDone)
    }

    /**
     * After 200 ms the stacking state becomes the command's value as JSON, whatever its length.
     */
    fun afterSetStackCmdThen_DelayAndDone(robot: SimulationRobot, cmd: SetStackCmd) {
        val costmillis = TimeUnit.MILLISECONDS.toMillis(200)
        val fnDone: () -> Unit = {
            robot.update { it.stackingState = GsonLib.toJson(cmd.stackingState) }
        }
        toRunRcsCmd(robot, cmd, costmillis, fnDone)
    }

    /**
     * The board faces the shelf: yaw is the shelf orientation minus 180, e.g. 90 gives -90. The
     * box id is added when the result is raised.
     */
    fun afterScanBoxCmdThen_DelayAndDone(robot: SimulationRobot, cmd: ScanBoxCmd) {
        robot.update {
            it.liftPos = cmd.shelvePositionZ
            it.boardOrientation = PointHelper.normalize_degree_m180to180(cmd.shelveOrientation - 180.0)
        }
        val costmillis = TimeUnit.SECONDS.toMillis(5)
        toRunRcsCmd(robot, cmd, costmillis)
    }

    /**
     * Marks chassis and/or lift as doing according to the IRcsCmd classification, then after
     * millis of scene time marks them done. Only doing flags return to idle, so a charging or
     * battery-replacing flag stays; fnDone runs after that and before afterTaskDone.
     */
    private fun toRunRcsCmd(robot: SimulationRobot, cmd: IRcsCmd, millis:Long, fnDone: (() -> Unit)? = null) {
        robot.update {
            if (isChasCmd(cmd)) {
                it.chasTaskNo = cmd.taskNo
                it.chasTaskState = TaskStateFlag.doing.code
                if (it.chasStateFlag == ChasStateFlag.idle.code) it.chasStateFlag = ChasStateFlag.doing.code
            }

            if (isLiftCmd(cmd)) {
                it.liftTaskNo = cmd.taskNo
                it.liftTaskState = TaskStateFlag.doing.code
                if (it.liftStateFlag == LiftStateFlag.idle.code) it.liftStateFlag = LiftStateFlag.doing.code
            }
        }
        
        VirtualTimeService.ofscene(robot.info.sceneId).timer(millis) {
            robot.update {
                if (isChasCmd(cmd)) {
                    it.chasTaskState = TaskStateFlag.done.code
                    if (it.chasStateFlag == ChasStateFlag.doing.code) it.chasStateFlag = ChasStateFlag.idle.code
                }
                if (isLiftCmd(cmd)) {
                    it.liftTaskState = TaskStateFlag.done.code
                    if (it.liftStateFlag == LiftStateFlag.doing.code) it.liftStateFlag = LiftStateFlag.idle.code
                }
            }
            fnDone?.let { it() }
            raise("afterTaskDone", robot, cmd)
            // Returns false, as the finished timers above do, so it fires once.
            false
        }
    }

    private fun isChasCmd(cmd: IRcsCmd): Boolean = IRcsCmd.isChasCmd(cmd)

    private fun isLiftCmd(cmd: IRcsCmd): Boolean = IRcsCmd.isLiftCmd(cmd)

    /**
     * Replays a trace entry by writing position, angle and stacking straight onto the state,
     * without update; returns false when the id is not simulated.
     */
    fun present(log: TraceItem): Boolean {
        val robot = robotMap[log.robotid.toLong()] ?: return false
        robot.state.posX = log.x
        robot.state.posY = log.y
        robot.state.chasOrientation = log.angle
        robot.state.stackingState = log.stacking
        return true
    }

    /**
     * Applies action through the robot's update; unknown ids are ignored.
     */
    fun update(robotid: Long, action: RobotState.() -> Unit) {
        robotMap[robotid]?.update(action)
    }

    /**
     * Keys match case-insensitively and values are read through toString. A number that does not
     * parse skips only its own key, unknown keys are ignored, and errorlist takes comma-separated
     * integers, dropping parts that are not integers. The new state is published at once rather
     * than at the next upload.
     */
    fun forcerobotstate(robotid: Long, properties:Map<String,Any>) {
        val robot = robotMap[robotid] ?: return
        robot.update { state ->
            properties.forEach { (key, value) ->
                when (key.lowercase()) {
                    "power" -> state.power = value.toString().toLongOrNull() ?: return@forEach
                    "posx" -> state.posX = value.toString().toDoubleOrNull() ?: return@forEach
                    "posy" -> state.posY = value.toString().toDoubleOrNull() ?: return@forEach
                    "chasorientation" -> state.chasOrientation = value.toString().toDoubleOrNull() ?: return@forEach
                    "boardorientation" -> state.boardOrientation = value.toString().toDoubleOrNull() ?: return@forEach
                    "stackingstate" -> state.stackingState = value.toString()
                    "chasstateflag" -> state.chasStateFlag = value.toString()
                    "liftstateflag" -> state.liftStateFlag = value.toString()
                    "errorlist" -> state.errorList = value.toString().split(',').mapNotNull { error -> error.trim().toIntOrNull() }
                }
            }
        }
        raiseRobotStateMsg(robot.state)
    }

    /**
     * 暂停雷达避让机器人
     * @param robotid 机器人ID
     * @param seconds 暂停秒数，0表示不自动恢复
     */
    fun pauseForRadar(robotid: Long, seconds: Long = 0L): Boolean {
        // Only a robot with a current move can be paused. Rule69's timeout and mode are only
        // logged. With seconds > 0 a scene-time timer clears the block later, unless
        // resumeForRadar clears it first.
        fun _log(msg: Any?) { log("pauseForRadar", msg) }
        val robot = robotMap[robotid] ?: run {
            _log("WARNING robot not found: $robotid")
            return false
        }
        val task = robot.move ?: run {
            _log("WARNING no moving task: $robotid")
            return false
        }

        _log("robot=$robotid task=${task.taskNo} seconds=$seconds")

        val rule69 = Rule69ResetChasWhenMovingTimeout.cachedlist.bysceneid(robot.info.sceneId).firstOrNull()
        _log("rule69 moving_timeout_seconds=${rule69?.moving_timeout_seconds} reset_mode=${rule69?.resetMode}")

        robot.blockedByRadar = true
        robot.update { it.linearSpeed = 0.0 }

        if (seconds > 0) {
            val millis = TimeUnit.SECONDS.toMillis(seconds)
            VirtualTimeService.ofscene(robot.info.sceneId).timer(millis) {
                if (robot.blockedByRadar) {
                    _log("robot=$robotid auto resume after ${seconds}s")
                    robot.blockedByRadar = false
                }
                false
            }
        }
        return true
    }

    /**
     * 恢复机器人运动
     */
    fun resumeForRadar(robotid: Long): Boolean {
        // Returns false when the robot is unknown or not paused; otherwise the move timer carries
        // on at its next tick, since the paused time was excluded.
        fun _log(msg: Any?) { log("resumeForRadar", msg) }
        val robot = robotMap[robotid] ?: run {
            _log("WARNING robot not found: $robotid")
            return false
        }
        if (!robot.blockedByRadar) {
            _log("robot=$robotid not paused")
            return false
        }
        _log("robot=$robotid resume")
        robot.blockedByRadar = false
        return true
    }

    /**
     * Simulated robot by id, or null.
     */
    fun get(robotid: Long) = robotMap[robotid]

    /**
     * Publishes the creation on the event bus for listeners outside this service.
     */
    fun afterCreateRobotThen_300_toRaiseEvent(robot: SimulationRobot) {
        EventBusService.raise(AfterSimulationRobotCreatedEvent(robot))
    }

    /**
     * After three seconds of scene time sets the position; unlike the localization command, the
     * orientation is left unchanged.
     */
    fun afterResetPositionCmdThen_100_toResetPosition(robot: SimulationRobot, cmd: ResetPositionCmd) {
        val costmillis = TimeUnit.SECONDS.toMillis(3)
        val fnDone: () -> Unit = {
            robot.update {
                it.posX = cmd.positionX
                it.posY = cmd.positionY
            }
        }
        toRunRcsCmd(robot, cmd, costmillis, fnDone)
    }

}
