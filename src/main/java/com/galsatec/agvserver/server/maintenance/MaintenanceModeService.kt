/*
 * Runs a per-robot maintenance mode built from two parts: a maintenance flag stored in the
 * agv_robot table and the in-memory dutyflag of the online robot instance. The enter,
 * switchAutoAssist and exit methods each look up the online robot and reject missing or offline
 * ones. They then write the maintenance columns and reload the robot's info into the online
 * instance, so that isMaintenance and allowAutoAssist see the new flags. When a business task is
 * running, enter writes only the flag, and tryApplyNoticed sets NOTICED later, when TaskEndEvent
 * fires or during the boot restore pass. The bean registration, the task-end hook and the boot
 * restore run from the afterRunThen_ methods once run raises afterRun.
 */
package com.galsatec.agvserver.server.maintenance

import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.dutystate.CancelDutyRequest
import com.galsatec.agvserver.server.event.RobotInfoChangedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.model.ResultData
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.eventing.EventHelper
import java.sql.Timestamp
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicBoolean
import org.noear.wood.DataItem

/**
 * 维护模式编排服务
 *
 * 维护模式是独立标志 maintenance_flag + 正交判定。
 *
 * 判定（正交）：
 *   isMaintenance(robot)      = robot.dutyflag == NOTICED || robot.info.maintenanceFlag
 *   allowAutoAssist(robot)    = isMaintenance(robot) && robot.info.maintenanceAutoAssist
 *
 * 状态流转：
 *   enter：写 maintenance_flag=1 → 有未结束业务单则等其自然结束(TaskEndEvent)再落 NOTICED 降载；
 *          无单则立即 NOTICED。
 *   exit： 清 flag → NOTICED 按当前任务状态恢复为 UTILIZED / RESPECTED。
 */
object MaintenanceModeService : Runnable {

    private val runflag = AtomicBoolean(false)


    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // compareAndSet lets only the first caller raise afterRun, so the hooks are not registered
        // twice even when run is called again or concurrently.
        if (!runflag.compareAndSet(false, true)) return

        raise("afterRun")
    }

    /**
     * 注册 beans
     */
    fun afterRunThen_100_registerBean() {
        MagicHelper.beans[javaClass.simpleName] = this
    }

    /**
     * 监听任务结束事件（自然结束复位闭环）
     */
    fun afterRunThen_150_hookTaskEnd() {
        EventBusService.hook(TaskEndEvent::class, ::onTaskEndEvent)
    }

    /**
     * 启动恢复：重启后已进维护但 dutyflag 未落 NOTICED 的机器补落降载。
     * 只看持久维护位；若启动中恰有业务单，TaskEndEvent 闭环时也会补落。
     */
    fun afterRunThen_200_restoreAfterBoot() {
        restoreAfterBoot()
    }


    /**
     * 该机器人当前是否处于维护模式
     */
    fun isMaintenance(robot: SmartAgv2403): Boolean {
        // Either condition is enough. A robot that is draining (flag set, still UTILIZED) already
        // counts as in maintenance, and a NOTICED robot counts even when its info flag reads
        // false.
        return robot.dutyflag == RobotDutyFlag.NOTICED || robot.info.maintenanceFlag
    }


    /**
     * 该机器人能否在维护模式内承接自主派发（停靠点/充电/体检）。
     * 维护模式且开关开启才允许。
     */
    fun allowAutoAssist(robot: SmartAgv2403): Boolean {
        return isMaintenance(robot) && robot.info.maintenanceAutoAssist
    }


    /**
     * 维护标志已落但 dutyflag 仍为 UTILIZED（尚未落 NOTICED）即视为正在排空；
     * 落 NOTICED 后该判定自然不再成立。
     */
    fun isDraining(robot: SmartAgv2403): Boolean {
        return robot.info.maintenanceFlag && robot.dutyflag == RobotDutyFlag.UTILIZED
    }


    /**
     * 进入维护模式（建标志 maintenanceAutoAssist；标志已存在时仅切换自动开关）
     * 若有业务单，仍接受进入但跳过 dutyflag 变更，等自然结束 → onTaskEndEvent 落降载。
     */
    fun enter(robotId: Long, remark: String? = null, operator: String? = null, autoAssist: Boolean = true): ResultData {
        val robot = RobotLsmService.get(robotId)
        if (robot == null) {
            val r = ResultData.failed("机器人不存在或未上线")
            enterLog(robotId, r.msg); return r
        }
        if (robot.isOffline()) {
            val r = ResultData.failed("机器人离线")
            enterLog(robotId, r.msg); return r
        }

        // 已在维护中：幂等，直接切换自动开关
        if (robot.dutyflag == RobotDutyFlag.NOTICED || robot.info.maintenanceFlag) {
            val r = switchAutoAssist(robotId, autoAssist, operator)
            enterLog(robotId, "already in maintenance, switch autoAssist=$autoAssist ok=${r.ok}")
            return r
        }

        // 就绪态才可进：UTILIZED(闲置/跑任务) 或 RESPECTED 且已在充电。
        // 充电占用的判据：
        //   1) chasStateFlag 为 charging（车给的实时底盘状态）；2) 当前任务是充电单。
        // RESPECTED 不满足这两条 → 拒绝。
        val task = robot.task()
        // For example, RESPECTED with chasStateFlag charging is accepted, and RESPECTED with a
        // charging task is accepted. RESPECTED with neither is rejected, and any duty flag other
        // than UTILIZED or RESPECTED is always rejected.
        val chargingOccupied = robot.dutyflag == RobotDutyFlag.RESPECTED && (
                robot.robotstate().chasStateFlag == ChasStateFlag.charging.code ||
                (task.isnotempty() && task.modelCode == TaskModelCode.charging.code))
        if (robot.dutyflag != RobotDutyFlag.UTILIZED && !chargingOccupied) {
            val r = ResultData.failed("仅就绪状态可进入维护模式(duty=${robot.dutyflag})")
            enterLog(robotId, r.msg); return r
        }

        // 当前为停车等待单时先取消（raise("afterTaskCancelled")）再继续。仅停车模型，不碰充电。
        if (task.isnotempty() && task.modelCode == TaskModelCode.parking.code) {
            enterLog(robotId, "cancelling parking task=${task.taskId}")
            // The cancellation goes out as an event raised on the robot. The parking exclusion in
            // hasBusiness below means that a parking task still reported as current does not delay
            // NOTICED.
            robot.raise("afterTaskCancelled",
                CancelDutyRequest(robot, task.taskId, SystemCaller.rcs)
            )
        }

        // 先落库（已存在行刷新为维护模式，不新插入）
        val saved = updateMaintenanceColumns(robotId, true, autoAssist)
        if (!saved.ok) { enterLog(robotId, saved.msg); return saved }

        // Reloading info sets robot.info.maintenanceFlag in memory, so from here on isDraining is
        // true for a UTILIZED robot that still holds a business task.
        refreshRobotInfo(robotId)

        val cur = robot.task()
        val hasBusiness = cur.isnotempty() && cur.modelCode != TaskModelCode.parking.code
        // Trace for a charging robot: RESPECTED with a charging task gives hasBusiness=true, so it
        // drains. RESPECTED that is charging with no task gets NOTICED at once. A charging task
        // counts as business because only parking is excluded.
        if (!hasBusiness) {
            // 无业务单：立即置 NOTICED
            robot.dutyflag = RobotDutyFlag.NOTICED
            enterLog(robotId, "ok dutyflag >> NOTICED autoAssist=$autoAssist remark=$remark operator=$operator")
        } else {
            // 有单：标志已落库，等当前单自然结束(TaskEndEvent)再落 NOTICED 降载
            enterLog(robotId, "ok draining task=${cur.taskId}/${cur.modelCode} autoAssist=$autoAssist remark=$remark operator=$operator")
        }

        return ResultData.succeeded
    }


    /**
     * 维护中只切自动指派开关，不动 dutyflag。
     */
    fun switchAutoAssist(robotId: Long, autoAssist: Boolean, operator: String? = null): ResultData {
        val robot = RobotLsmService.get(robotId)
        if (robot == null) {
            val r = ResultData.failed("机器人不存在或未上线")
            switchAutoAssistLog(robotId, r.msg); return r
        }
        if (robot.isOffline()) {
            val r = ResultData.failed("机器人离线")
            switchAutoAssistLog(robotId, r.msg); return r
        }
        if (!isMaintenance(robot)) {
            val r = ResultData.failed("当前不在维护模式")
            switchAutoAssistLog(robotId, r.msg); return r
        }

        // The flag is always written as 1 here, so the switch keeps the robot in maintenance and
        // changes only the auto-assist column.
        val saved = updateMaintenanceColumns(robotId, true, autoAssist)
        if (!saved.ok) { switchAutoAssistLog(robotId, saved.msg); return saved }

        refreshRobotInfo(robotId)
        switchAutoAssistLog(robotId, "ok autoAssist=$autoAssist operator=$operator")
        return ResultData.succeeded
    }


    /**
     * 退出维护模式（清标志 + 重置自动开关；NOTICED 时按当前任务状态恢复 dutyflag）
     */
    fun exit(robotId: Long, operator: String? = null): ResultData {
        val robot = RobotLsmService.get(robotId)
        if (robot == null) {
            val r = ResultData.failed("机器人不存在或未上线")
            exitLog(robotId, r.msg); return r
        }
        if (robot.isOffline()) {
            val r = ResultData.failed("机器人离线")
            exitLog(robotId, r.msg); return r
        }
        // Exit is accepted on either signal: a NOTICED dutyflag or the stored flag.
        if (robot.dutyflag != RobotDutyFlag.NOTICED && !robot.info.maintenanceFlag) {
            val r = ResultData.failed("当前不在维护模式")
            exitLog(robotId, r.msg); return r
        }

        // Both columns are cleared, so auto-assist is reset to false whatever it was before, and a
        // later enter must pass autoAssist again.
        val saved = updateMaintenanceColumns(robotId, false, false)
        if (!saved.ok) { exitLog(robotId, saved.msg); return saved }

        // NOTICED 时须显式恢复可调度态。依据当前任务状态定：挂起 → RESPECTED；否则 → 闲置 UTILIZED。
        if (robot.dutyflag == RobotDutyFlag.NOTICED) {
            val t = robot.task()
            robot.dutyflag = when {
                t.isempty() -> RobotDutyFlag.UTILIZED
                // A paused current task restores RESPECTED. Any other status, or no task at all,
                // restores UTILIZED.
                t.statusId.toInt() == TaskStatus.paused.code -> RobotDutyFlag.RESPECTED
                else -> RobotDutyFlag.UTILIZED
            }
            exitLog(robotId, "dutyflag >> ${robot.dutyflag} after exit")
        }

        // Until this reload, info.maintenanceFlag is still true in memory, so isMaintenance keeps
        // returning true even though dutyflag has already changed.
        refreshRobotInfo(robotId)
        exitLog(robotId, "ok operator=$operator")
        return ResultData.succeeded
    }


    /**
     * 启动恢复：重启后已进维护但 dutyflag 未落 NOTICED 的机器补落降载。
     * 由上方 afterRunThen_200_restoreAfterBoot 触发。
     */
    fun restoreAfterBoot() {
        // Only robots currently held by RobotLsmService are examined, and the check uses their
        // in-memory info flag.
        val candidates = RobotLsmService.filter { it.info.maintenanceFlag }
        restoreAfterBootLog("candidates=${candidates.map { it.robotId }}")
        for (robot in candidates) {
            tryApplyNoticed(robot, "restoreAfterBoot")
        }
    }


    /**
     * 任务结束事件：维护模式下排空中的业务单结束（完工或被取消）后尝试落 NOTICED。
     */
    fun onTaskEndEvent(e: TaskEndEvent) {
        // Passing the ending task id keeps that task from counting as outstanding business if
        // robot.task() still returns it while the event is handled.
        tryApplyNoticed(e.robot, "TaskEndEvent task=${e.task.taskId}", e.task.taskId)
    }


    /**
     * 尝试在维护模式下落 NOTICED 降载（幂等、受闸）
     * 闸：已维护 && 当前 dutyflag 为 UTILIZED/IGNORED && 无「非结束中且非停车」业务单 → 落降载。
     * 其它 dutyflag（如 RESPECTED）跳过。
     */
    fun tryApplyNoticed(robot: SmartAgv2403, cause: String, endingTaskId: Long = 0L) {
        if (!robot.info.maintenanceFlag) return
        if (robot.dutyflag == RobotDutyFlag.NOTICED) return
        // IGNORED is accepted as well as UTILIZED. RESPECTED robots, such as one that entered
        // while charging, are skipped and stay RESPECTED until something else changes their
        // dutyflag.
        if (robot.dutyflag != RobotDutyFlag.UTILIZED && robot.dutyflag != RobotDutyFlag.IGNORED) {
            tryApplyNoticedLog(robot, "skip duty=${robot.dutyflag} cause=$cause")
            return
        }

        val t = robot.task()
        // For example, with endingTaskId=42: a current task 42 does not block, so NOTICED is set;
        // a current non-parking task 43 blocks. With the default 0, any non-empty non-parking task
        // blocks unless its id is 0.
        val hasBusiness = t.isnotempty() && t.taskId != endingTaskId && t.modelCode != TaskModelCode.parking.code
        if (hasBusiness) {
            tryApplyNoticedLog(robot, "skip still has business task=${t.taskId}/${t.modelCode} cause=$cause")
            return
        }
        robot.dutyflag = RobotDutyFlag.NOTICED
        tryApplyNoticedLog(robot, "dutyflag >> NOTICED cause=$cause")
    }


    /**
     * 更新 agv_robot 的维护标志列（IWoodORM/DataItem）
     */
    private fun updateMaintenanceColumns(robotId: Long, flag: Boolean, autoAssist: Boolean): ResultData {
        // Any Throwable, including a failure to get the database context, becomes a failed
        // ResultData carrying the exception message or a fixed fallback. Nothing is rethrown to
        // the callers.
        return try {
            val db = IWoodORM.instance().context()

            val data = DataItem().apply {
                set("maintenance_flag", if (flag) 1 else 0)
                set("maintenance_auto_assist", if (autoAssist) 1 else 0)
                set("update_time", Timestamp.valueOf(LocalDateTime.now()))
            }

            // Only the row matching robot_id is updated; no row is inserted.
            db.table("agv_robot").whereEq("robot_id", robotId).update(data)

            ResultData.succeeded
        } catch (e: Throwable) {
            val msg = e.message ?: "update maintenance columns failed"
            updateMaintenanceColumnsLog(robotId, "WARNING $msg")
            ResultData.failed(msg)
        }
    }


    /**
     * 发出 RobotInfoChangedEvent 并将最新 info 同步进在线实例
     */
    private fun refreshRobotInfo(robotId: Long) {
        // The event is raised before the online instance's info is replaced below, so the two
        // steps are separate.
        val evt = RobotInfoChangedEvent().also {
            it.robotId = robotId
        }
        EventBusService.raise(evt)

        // If the info lookup returns null, or the robot is no longer online, the in-memory info is
        // left unchanged.
        RobotInfoService.get(robotId)?.let { info ->
            RobotLsmService.get(robotId)?.let {
                it.info = info
            }
        }
    }

    private fun enterLog(robotId: Long, msg: Any?) {
        robotLog(robotId, "enter", msg)
    }

    private fun switchAutoAssistLog(robotId: Long, msg: Any?) {
        robotLog(robotId, "switchAutoAssist", msg)
    }

    private fun exitLog(robotId: Long, msg: Any?) {
        robotLog(robotId, "exit", msg)
    }

    private fun restoreAfterBootLog(msg: Any?) {
        // Robot id 0 is used because this entry covers the whole boot pass rather than one robot.
        robotLog(0, "restoreAfterBoot", msg)
    }

    private fun tryApplyNoticedLog(robot: SmartAgv2403, msg: Any?) {
        robotLog(robot.robotId, "tryApplyNoticed", msg)
    }

    private fun updateMaintenanceColumnsLog(robotId: Long, msg: Any?) {
        robotLog(robotId, "updateMaintenanceColumns", msg)
    }

    private fun robotLog(robotId: Long, method: String, msg: Any?) {
        // Every log helper ends here, writing to the robot table tagged with this class's simple
        // name and a method label.
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }
}
