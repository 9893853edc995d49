/*
 * Runs the battery-replacing cycle for each robot. run() subscribes once to the bus and re-raises
 * the dispatch, task-binding and task-end events as named events on this object. When an idle
 * robot in a battery-replacing scene is at or below its power threshold, the nearest free
 * replacing zone that passes a collision check is bound and a task is inserted. A chargeflag is
 * passed back through the event objects to cancel the binding query. Later dispatch steps move the
 * robot to the zone, lift, send the begin command, and end the task once that command has
 * succeeded. The scene's zone pool and the robot's context beans hold the state shared across
 * these steps.
 */
package com.galsatec.agvserver.server.rcs.service.batteryreplacing

import com.galsatec.agvserver.server.alertcenter.planning.AgvPoseInvalidHelper
import com.galsatec.agvserver.server.autoparking.AutoParkingHelper
import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.constant.SceneChargeFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.event.QueryTaskBindingEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.BeginBatteryReplacingCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.agvserver.server.rcs.service.zonepool.IZonePool
import com.galsatec.agvserver.server.rcs.service.zonepool.ZonePoolingService
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Tuple2
import com.galsatec.common.strings.DoubleExtension
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton runnable, and its state is shared by every robot. Only the first call to run has any
 * effect.
 */
object BatteryReplacingExecutor : Runnable {

    /**
     * Writes one row to the robot Influx table, tagged with this class's simple name and the given
     * function label. The message defaults to "called".
     */
    private fun info(robot: Long, func: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot,
            robot, this::class.java.simpleName, func, msg)
    }

    /**
     * Set by the first run() and never reset, so the bus hooks are registered at most once.
     */
    private val runflag = AtomicBoolean(false)
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // compareAndSet lets exactly one caller through, even when run() is called concurrently.
        // Registering the hooks twice would raise every event twice.
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        // 订阅调度后事件
        EventBusService.hook(DefaultEventLoop::class) { raise("afterdispatch", it.robot) }
        // 订阅任务绑定事件
        EventBusService.hook(QueryTaskBindingEvent::class) { raise("beforetaskbinding", it) }
        // 订阅任务结束事件
        EventBusService.hook(TaskEndEvent::class, ::handletaskendevent)
    }

    /**
     * Frees the robot's replacing-zone binding when a battery-replacing task ends. The binding is
     * freed by robot id, whatever the outcome. Task ends of every other model are ignored.
     */
    internal fun handletaskendevent(e: TaskEndEvent) {
        val robot = e.robot
        val task = e.task
        // 仅处理电池更换任务
        if (task.modelCode != TaskModelCode.batteryreplacing.code) return
        // The task's remark holds the zone name and coordinates written by
        // afterbindingzonethen_createreplacingtask.
        logHandleTaskEnd(robot, "taskid=${task.taskId} zone=${task.remark}")
        // 释放充电/更换区
        this.zonemanagerof(robot.scenemodel())
            .free(
                robot.robotId,
                "${this::class.java.simpleName} 102")
    }

    /**
     * 查询充电/更换区占用
     */
    private fun zonemanagerof(robot: SmartAgv2403): IZonePool {
        // Delegates to the scene-based lookup so that both overloads return the same pool.
        return zonemanagerof(robot.scenemodel())
    }
    /**
     * There is one pool per scene for points of model replacingarea. Every step looks it up here,
     * so a bind made in one step is seen by the others.
     */
    private fun zonemanagerof(scenemodel: SceneModel) =
        ZonePoolingService.ofscene(scenemodel, PointModelCode.replacingarea)
    /**
     * 检测自动充电信号
     */
    fun beforetaskbindingthen_100_detectpowerlevel(e: QueryTaskBindingEvent) {
        val robot = e.robot
        logDetectPowerLevel(robot, "called")
        val scene = robot.scenemodel()
        if (scene.chargingmode != SceneChargeFlag.batteryreplacing) {
            logDetectPowerLevel(robot, "return !scene.chargingmode")
            return
        }
        // 忙时忽略
        if (robot.task().isnotempty()) {
            logDetectPowerLevel(robot, "return robot.task.isnotempty")
            return
        }
        val state = robot.robotstate() ?: let {
            logDetectPowerLevel(robot, "return null state")
            return
        }
        // 检测电量阈值
        val curPower = state.power.toInt()
        // The comparison is strict, so power equal to the threshold still counts as low.
        if (curPower > robot.info.chargingThreshold) {
            logDetectPowerLevel(robot, "power $curPower > threshold ${robot.info.chargingThreshold}")
            return
        }
        logDetectPowerLevel(robot, "power($curPower) <= threshold(${robot.info.chargingThreshold})")
        // 否则抛出需要充电事件
        AfterPowerLowEvent(robot).also {
            raise("afterpowerlow", it)
            e.cancelled = it.chargeflag
        }
    }

    /**
     * chargeflag is mutable so that handlers of the raised event can report back whether a
     * replacing task was created.
     */
    data class AfterPowerLowEvent(
        val robot: SmartAgv2403,
        var chargeflag: Boolean = false,
    )

    /**
     * 绑定一个更换区
     */
    fun afterpowerlowthen_bindreplacingzone(e: AfterPowerLowEvent) {
        /**
         * On every early return below, e.chargeflag stays false.
         */
        val robot = e.robot
        val scene = robot.scenemodel()
        // 充电/电池更换区占用管理
        val zonemanager = this.zonemanagerof(scene)
        // 获取当前位置
        val pos = robot.pos() ?: let {
            logBindReplacingZone(robot, "return null position")
            return
        }
        // 按距离从近到远的顺序
        val sortedzonelist = zonemanager.freezonelist()
            .mapNotNull { scene.pointOf(it) }
            .sortedBy { PointHelper.getManhattanDistance(it, pos) }
        /**
         * Zone ids with no point in the scene are dropped, and the rest are sorted by Manhattan
         * distance. With pos (0,0), a zone at (3,4) has distance 7 and one at (5,0) has distance
         * 5, so (5,0) is tried first.
         */
        val zone = if (sortedzonelist.isNotEmpty()) {
            // 以区中心为圆心、AGV最大半径的碰撞形状
            val collision = robot.collisionmanager()
            // 按距离遍历每个区，尝试抢占后返回
            sortedzonelist.firstOrNull {
                // 碰撞检测
                val collisionshape = collision.createCircleShape(
                    it.x, it.y, robot.info.maxradius())
                // bind is attempted only if the circle can be collision-locked, because of
                // short-circuit &&. If the lock succeeds but bind fails, the next zone is tried.
                // firstOrNull returns the first zone where both succeed.
                robot.collisionlockable(collisionshape)
                        // 抢占空闲更换区
                        && zonemanager.bind(
                    robot.robotId, it.pointId,
                    "${this::class.java.simpleName} 170")
            }
        } else {
            // The pool reports no free replacing zone in this scene.
            logBindReplacingZone(robot, "return none replacing zone")
            return
        } ?: let {
            // Reached when every candidate failed either the collision lock or the bind.
            logBindReplacingZone(robot, "return collision failed")
            return
        }
        logBindReplacingZone(robot, "zoneid=${zone.pointId}")
        // 更换区已确定
        val binedevent = AfterBindingZoneEvent(robot, zone)
        /**
         * The binding event's chargeflag is copied back so that AfterPowerLowEvent learns whether
         * the task was inserted.
         */
        raise("afterbindingzone", binedevent)
        e.chargeflag = binedevent.chargeflag
    }

    /**
     * Carries the bound zone to the task-creation step. chargeflag is its return channel.
     */
    data class AfterBindingZoneEvent(
        val robot: SmartAgv2403,
        val zone: PointModel,
        var chargeflag: Boolean = false,
    )

    /**
     * 任务入库
     */
    fun afterbindingzonethen_createreplacingtask(e: AfterBindingZoneEvent) {
        /**
         * The task is created already processing, with normal priority and dstlocid set to the
         * zone. The remark is name(x,y) with three decimals, for example "Z1(1.500,2.000)".
         */
        val robot = e.robot
        val parkingzone = e.zone
        val scene = robot.scenemodel()
        val task = TaskInfo().apply {
            modelCode = TaskModelCode.batteryreplacing.code
            sceneId = scene.info.sceneId
            statusId = TaskStatus.processing.code.toLong()
            priority = TaskPriorityCode.normal.code
            remark = "${parkingzone.pointname}(" +
                    "${DoubleExtension.format(parkingzone.x, 3)}," +
                    "${DoubleExtension.format(parkingzone.y, 3)})"
            robotId = robot.robotId
            creatorId = 1
            updatorId = 1
            dstlocid = parkingzone.pointId
        }
        /**
         * If the insert fails, the zone is freed so it is not held with no task. chargeflag stays
         * false, so the binding query is not cancelled.
         */
        if (!TaskInfoService.insert(task)) {
            logCreateReplacingTask(e, "return failed TaskInfoService.insert")
            // 任务插入失败时，释放更换区
            this.zonemanagerof(scene).free(
                robot.robotId,
                "${this::class.java.simpleName} 199")
            return
        }
        logCreateReplacingTask(e, "taskid=${task.taskId} zoneid=${parkingzone.pointId}")
        // 加入插入任务列表，待通知小车
        robot.toInsertTaskList(listOf(task))
        /**
         * This true value travels back through AfterPowerLowEvent and cancels the
         * QueryTaskBindingEvent.
         */
        e.chargeflag = true
    }

    /**
     * 移动
     */
    fun afterdispatchthen_200_trymove(robot: SmartAgv2403) {
        // Runs only when the robot is ready for chassis motion on a battery-replacing task. A null
        // pose raises a pose-invalid alert, and a known pose closes it.
        if (!robot.isReadyForChas(TaskModelCode.batteryreplacing)) return
        val robotstate = robot.robotstate ?: return
        val scene = robot.scenemodel()
        val pos = robot.pos()?: let {
            logTryMove(robot, "return pos null")
            AgvPoseInvalidHelper.raise(robot, this::class.java.simpleName, 257)
            return
        }
        AgvPoseInvalidHelper.close(robot)
        // The destination always comes from the current task's dstlocid, not from the pool.
        val dst = scene.pointOf(robot.task().dstlocid) ?: let {
            logTryMove(robot, "return dst null")
            return
        }
        // 更换区占用管理
        val zonemanager = this.zonemanagerof(scene)
        // pos 到达更换区
        if (pos.pointId == dst.pointId) {
            // 释放更换区
            zonemanager.free(
                robot.robotId,
                "${this::class.java.simpleName} 255")
            // The zone is freed on arrival. The lift, start and end steps check position against
            // dstlocid, so they do not need the binding.
            logTryMove(robot, "return pos == dst")
            return
        }
        // 刷新更换区预订
        if (!zonemanager.isbinding(robot.robotId, dst.pointId)
                && !zonemanager.bind(
                robot.robotId, dst.pointId,
                "${this::class.java.simpleName} 260")) {
            // The binding is re-checked on every dispatch. If the robot no longer holds dst and
            // cannot bind it again, the fallback parking handler is raised with pos and dst
            // instead of moving.
            logTryMove(robot, "WARNING: failed binding zone ${dst.pointId}")
            raise("afterFailedBindingZone", robot, pos, dst)
            return
        }
        logTryMove(robot, "moving from $pos to $dst")
        // Reached only while the robot is away from dst and holds its binding.
        robot.setTargetPoint(scene, pos, dst)
    }

    /**
     * Tries the parking point previously chosen for the current task, then every located
     * parking-area point in pointMap order, not by distance. It stops at the first point that
     * tryParkingPoint accepts.
     */
    fun afterFailedBindingZoneThen_100_gotoNearParkingPoint(
        robot: SmartAgv2403, pos: PointModel, replacingzone: PointModel
    ) {
        /**
         *  1、先尝试上次选定的停车点
         *  2、再尝试各停车区
         */
        val scene = robot.scenemodel()
        getChosenParkingPoint(robot).let {
            if (it.isNotEmpty() && tryParkingPoint(robot, scene, pos, it)) {
                return
            }
        }
        // Only points with locationFlag set and model parkingarea are candidates.
        val parklist = scene.pointMap.values.filter {
            it.locationFlag && it.modelcode == PointModelCode.parkingarea
        }
        parklist.forEach {
            if (tryParkingPoint(robot, scene, pos, it)) {
                return
            }
        }
        // No candidate was accepted, so the robot keeps its current target.
        logGotoNearParkingPoint(robot, "WARNING none parkable zone")
    }

    /**
     * The key is the same string for every robot. It stays per robot because it is stored in that
     * robot's own context.
     */
    fun keyOfParkingPoint(robot: SmartAgv2403) =
        "${this::class.java.simpleName}.parkingpoint"
    /**
     * The context entry is created as (current task id, empty point). When the stored task id
     * differs from the current one, it is reset to empty, so a point chosen for an earlier task is
     * never reused.
     */
    fun getChosenParkingPoint(robot: SmartAgv2403): PointModel =
        robot.require(keyOfParkingPoint(robot)) {
            Tuple2(robot.taskid(), PointModel.gEmptyPoint)
        }.apply {
            // The pair is reset in place when the task has changed.
            if (v1 != robot.taskid()) {
                v1 = robot.taskid()
                v2 = PointModel.gEmptyPoint
            }
        }.v2
    fun setChosenParkingPoint(robot: SmartAgv2403, point: PointModel) =
        robot.setcontextbean(keyOfParkingPoint(robot), point)

    /*
     * 升降机抬高
     */
    fun afterdispatchthen_300_trylift(robot: SmartAgv2403) {
        // Lifting starts only when the robot is lift-ready on a battery-replacing task and
        // standing on the destination point.
        if (!robot.isReadyForLift(TaskModelCode.batteryreplacing)) return
        val robotstate = robot.robotstate ?: return
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: let {
            logTryLift(robot, "return pos null")
            return
        }
        val dst = scene.pointOf(robot.task().dstlocid) ?: let {
            logTryLift(robot, "return dst null")
            return
        }
        // 更换区到达才下发
        if (pos.pointId != dst.pointId) {
            logTryLift(robot, "return pos != dst")
            return
        }
        // The target height is LIFTHEIGHT and the turn angle is LIFTANGLE.
        var liftheight = LIFTHEIGHT
        val liftangle = LIFTANGLE
        // 抬升高度下限为目标高度的80%
        val minliftheight = liftheight * 0.8
        // 抬升未到位
        if (robotstate.liftPos < minliftheight) {
            // The lower bound is 1.6 × 0.8 = 1.28. A liftPos of 1.2 sends the command, and 1.3
            // does not. The command is resent on every dispatch while the lift stays below 1.28.
            val cmd = LiftRevolveCmd(liftheight, liftangle, cmdno = robot.inccmdno())
            logTryLift(robot, "cmd=$cmd")
            robot.toSendRcsCmd(cmd)
            return
        }
        logTryLift(robot, "return lift=${DoubleExtension.format(robotstate.liftPos, 1)}")
    }

    /*
     * 开始更换电池
     */
    fun afterdispatchthen_400_trystartreplacing(robot: SmartAgv2403) {
        // Both chassis and lift must be ready, the robot must be at dst, and the lift must be at
        // least 1.28 before replacing begins.
        if (!robot.isReadyForChas(TaskModelCode.batteryreplacing)) return
        if (!robot.isReadyForLift(TaskModelCode.batteryreplacing)) return
        val robotstate = robot.robotstate ?: return
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: let {
            logTryStartReplacing(robot, "return pos null")
            return
        }
        val dst = scene.pointOf(robot.task().dstlocid) ?: let {
            logTryStartReplacing(robot, "return dst null")
            return
        }
        // 更换区到达才下发
        if (pos.pointId != dst.pointId) {
            logTryStartReplacing(robot, "return pos != dst")
            return
        }
        var liftheight = LIFTHEIGHT
        // 抬升高度下限为目标高度的80%
        val minliftheight = liftheight * 0.8
        // 抬升未到位
        if (robotstate.liftPos < minliftheight) {
            logTryStartReplacing(robot, "return lift.pos=${DoubleExtension.format(robotstate.liftPos, 1)}")
            return
        }
        // 未开始
        val replacinglog = robot.gentasklog("begin-battery-replacing")
        // A false save is treated as the begin log already existing. This keeps the begin command
        // from being sent again on later dispatches.
        if (!robot.savetasklog(replacinglog)) {
            logTryStartReplacing(robot, "return already begin")
            return
        }
        // 调度开始
        val cmd = BeginBatteryReplacingCmd(cmdno = robot.inccmdno())
        logTryStartReplacing(robot, "cmd=$cmd")
        // The command's taskNo is stored per robot so that afterdispatchthen_500_tryendtask can
        // look up its result.
        robot.setcontextbean(keyofreplacingcmdno(), cmd.taskNo)
        robot.toSendRcsCmd(cmd, replacinglog)
    }

    /**
     * The key combines this class's name and the command class's name. It is stored in each
     * robot's context.
     */
    private fun keyofreplacingcmdno(): String {
        return "${this::class.java.simpleName}.${BeginBatteryReplacingCmd::class.java.simpleName}.taskno"
    }

    /**
     * Ends the task only after every guard passes. Each failed guard returns, and the check runs
     * again on the next dispatch.
     */
    fun afterdispatchthen_500_tryendtask(robot: SmartAgv2403) {
        if (robot.isDisposed()) return
        val task = robot.currenttask()
        // Skips an empty task or one with a non-positive id.
        if (task.isempty() || task.taskId <= 0) {
            return
        }
        if (robot.info.sceneId <= 0) {
            return
        }
        // 仅处理电池更换任务
        if (task.modelCode != TaskModelCode.batteryreplacing.code) {
            return
        }
        if (robot.isOffline()) {
            logTryEndTask(robot, "return robot offline")
            return
        }
        if (!robot.isStateUpToDate()) {
            logTryEndTask(robot, "return state not updated")
            return
        }
        // The stored task row must still be processing or paused. Otherwise the task is treated as
        // broken.
        if (!TaskInfoService.istaskstatusin(task.taskId,
            TaskStatus.processing, TaskStatus.paused)) {
            logTryEndTask(robot, "return task broken(${task.taskId}/${task.statusId}" +
                    "/${TaskInfoService.get(task.taskId)?.statusId})")
            return
        }
        val robotstate = robot.robotstate ?: return
        // 仅处理电池更换
        if (!robotstate.batteryreplacing()) {
            logTryEndTask(robot, "return state != batteryreplacing")
            return
        }
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: let {
            logTryEndTask(robot, "return pos null")
            return
        }
        val dst = scene.pointOf(robot.task().dstlocid) ?: let {
            logTryEndTask(robot, "return dst null")
            return
        }
        // 到达更换区才结束
        if (pos.pointId != dst.pointId) {
            logTryEndTask(robot, "return pos != dst")
            return
        }
        // 释放更换区
        this.zonemanagerof(scene).free(
            robot.robotId,
            "${this::class.java.simpleName} 356")
        // 结束更换
        val replacinglog = robot.gentasklog("begin-battery-replacing")
        // 未开始时异常
        if (!robot.hastasklog(replacinglog)) {
            // The zone has already been freed above, even when this check fails for lack of a
            // begin log.
            logTryEndTask(robot, "return none begin log")
            return
        }
        // 处理响应
        val cmd = robot.getcontextbean(keyofreplacingcmdno()) ?: let {
            logTryEndTask(robot, "return cmd loss")
            return
        }
        // The context bean is untyped, so a non-Long value is rejected rather than cast.
        if (cmd !is Long) {
            logTryEndTask(robot, "return invalid cmd.taskno, expecting long but got $cmd")
            return
        }
        // Waits until the command-result service reports success for the stored taskNo.
        if (!CommandResultWatchService.succeeded(robot.robotId, cmd)) {
            logTryEndTask(robot, "return cmd not yet confirmed")
            return
        }
        val endlog = robot.gentaskendlog(true)
        // If saving the end log fails, the method returns and the next dispatch retries.
        if (!robot.savetasklog(endlog)) {
            logTryEndTask(robot, "return failed end log")
            return
        }
        // Task completion is raised on the robot itself.
        logTryEndTask(robot, "ending taskid=${robot.taskid()} dst=$dst")
        // 结束任务
        robot.raise("afterTaskDone")
    }

    /**
     * Each log helper below tags its rows with a fixed function label.
     */
    private fun logHandleTaskEnd(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "handletaskendevent", msg)
    }
    private fun logDetectPowerLevel(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "detectpowerlevel", msg)
    }
    private fun logBindReplacingZone(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "bindreplacingzone", msg)
    }
    private fun logCreateReplacingTask(e: AfterBindingZoneEvent, msg: Any) {
        info(e.robot.robotId, "createreplacingtask", msg)
    }
    private fun logTryMove(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "trymove", msg)
    }
    private fun logGotoNearParkingPoint(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "gotoNearParkingPoint", msg)
    }

    /**
     * Rejects an empty point or one with no parking angle. If AutoParkingHelper accepts the point
     * at that angle, it becomes the robot's target.
     */
    private fun tryParkingPoint(
        robot: SmartAgv2403,
        scene: SceneModel,
        pos: PointModel,
        it: PointModel
    ): Boolean {
        if (it.isEmpty()) {
            return false
        }
        val toscheduleTheta = AutoParkingHelper.getParkingAngle(it) ?: return false // 获取角度
        if (AutoParkingHelper.isNiceParkingPoint(robot, it, toscheduleTheta)) {
            logGotoNearParkingPoint(robot, "parking to $it")
            robot.setTargetPoint(scene, pos, it)
            return true
        }
        return false
    }

    private fun logTryLift(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "trylift", msg)
    }

    private fun logTryStartReplacing(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "trystartreplacing", msg)
    }

    private fun logTryEndTask(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "tryendtask", msg)
    }

    /**
     * LIFTHEIGHT is the lift target, and 80% of it is the reached threshold. LIFTANGLE is the turn
     * angle sent with the lift command.
     */
    private const val LIFTHEIGHT = 1.6
    private const val LIFTANGLE = 0.0
}
