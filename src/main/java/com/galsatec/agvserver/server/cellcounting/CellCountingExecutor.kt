/*
 * Runs a cell-counting task for a robot. Once started, every dispatch loop of a robot whose
 * current task is a cell-counting task raises "afterdispatch". The numbered afterdispatchthen_
 * steps then load the task's cells, move to the next cell that has no save log, send a scan
 * command at its picking point, store the box code from the command result, and end the task once
 * every cell is saved. Shared state lives in robot context beans under keys built from this
 * object's class name: the cell list, the current cell entry, the last scan info and the control
 * logs. A bean left over from another task id is reset or ignored. "save <cellid>" task logs
 * record progress, so repeated loops skip work that is already done.
 */
package com.galsatec.agvserver.server.cellcounting

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.DoingFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ScanBoxCmd
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.model.ControlLogs
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.agvserver.server.staticrules.rules.Rule75LiftBeforeParking
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

object CellCountingExecutor : Runnable {
    private const val MAXLIFTHEIGHTMISS = 0.02
    private const val MAXLIFTANGLEMISS = 3.0
    /**
     * Set by run so the event-loop hook is registered at most once.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Keys are built in init from the lowercased simple class name. keyOfCellEntry does not
     * lowercase its name.
     */
    private val keyofcontrollogs: String
    private val keyofcelllist: String
    private val keyoflastscaninfo: String

    init {
        val head=javaClass.simpleName.lowercase()
        keyofcontrollogs = "$head.controllogs"
        keyofcelllist = "$head.celllist"
        keyoflastscaninfo = "$head.lastscaninfo"
    }

    /**
     * Ties a sent scan command to its cell and task, so the save step can look up the result by
     * the command's taskNo.
     */
    data class ScanningInfo(val taskid: Long, val cell: CountingCell, val cmd: ScanBoxCmd)
    private fun info(robotId: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this.javaClass.simpleName, method, msg)
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * Creates the control logs on first use. When the robot has moved on to a new task, it takes
     * the new task id and clears the old items, so checks from the previous task do not carry
     * over.
     */
    private fun SmartAgv2403.getcontrollogs(): ControlLogs {
        return this.require(keyofcontrollogs) { ControlLogs(this.robotId, this.taskid()) }
            .also {
                if (it.taskid != this.taskid()) {
                    it.taskid = this.taskid()
                    it.items.clear()
                }
            }
    }

    override fun run() {
        // compareAndSet lets only the first call register the hook.
        if (!runflag.compareAndSet(false, true)) return
        EventBusService.hook<DefaultEventLoop> {
            if (it.robot.currenttask().modelCode == TaskModelCode.cellcounting.code) {
                raise("afterdispatch", it.robot)
            }
        }
    }

    /**
     * The "load" task log makes the cell list load once per task.
     */
    fun afterdispatchthen_100_loadcells(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.cellcounting)) return
        val loadlog = robot.gentasklog("load")
        if (robot.hastasklog(loadlog)) return
        val celllist = cellinfoservice().getbytaskid(robot.taskid())
        celllistof(robot).also {
            // Cells are sorted by pointx, then pointy, locationx, locationy and height, so two
            // cells at the same point are ordered by their location. This order is the visiting
            // order used by trymove.
            it.celllist = celllist.sortedWith(
                compareBy(CountingCell::pointx)
                    .thenBy(CountingCell::pointy)
                    .thenBy(CountingCell::locationx)
                    .thenBy(CountingCell::locationy)
                    .thenBy(CountingCell::height)
            ).map { CellEntry(it) }
        }
        robot.logLoadcells("${celllist.size} cells")
        robot.savetasklog(loadlog)
    }

    /**
     * Resets the list to empty when the stored task id differs, so a list from an old task never
     * serves the current one.
     */
    private fun celllistof(robot: SmartAgv2403): CountingInfoList {
        return robot.require(keyofcelllist) { CountingInfoList(robot.taskid()) }
            .also {
                if (it.taskid != robot.taskid()) {
                    it.taskid = robot.taskid()
                    it.celllist=listOf()
                }
            }
    }

    private fun cellinfoservice(): ICountingDataService {
        return ICountingDataService.instance()
    }

    fun afterdispatchthen_200_trymove(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.cellcounting)) return
        val celllist = celllistof(robot).celllist
        if (celllist.isEmpty()) return robot.logTrymove("return celllist.isNullOrEmpty")
        // The target is the first cell in sorted order that has no save log yet. When all cells
        // are saved it returns without logging, and tryfinish ends the task.
        val cellentry = celllist.firstOrNull {
            val savelog = robot.gentasklog("save ${it.cell.cellid}")
            !robot.hastasklog(savelog)
        } ?: return
        val cell = cellentry.cell
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: return robot.logTrymove("return pos is null")
        val dst = scene.pointOf(cell.pickingpointid) ?: return robot.logTrymove("return dst not found: ${cell.pickingpointid}")
        // Stored before the position check so the scan and finish steps find this entry even when
        // no move is needed.
        robot.setcontextbean(keyOfCellEntry(), cellentry)
        if (pos.pointId == dst.pointId) {
            cellentry.movingflag = DoingFlag.done
            return robot.logTrymove("already at ${dst.pointId}")
        }
        cellentry.movingflag = DoingFlag.doing
        // Raised before setTargetPoint so lift-reset handlers send their command ahead of the
        // move.
        raise("beforeMoving", robot, pos, dst)
        robot.setTargetPoint(scene, pos, dst)
        return robot.logTrymove("moving to $dst")
    }

    /**
     * The lift is reset only for a trip longer than 1.0 with liftPos at least 1.1. For example,
     * distance 0.8 is skipped, while distance 3 with liftPos 1.5 resets the lift.
     */
    fun beforeMovingThen_100_toResetLiftHeight(robot: SmartAgv2403, pos: PointModel, dst: PointModel) {
        val dis = PointHelper.getPoint2PointDistance(pos, dst)
        if (dis <= 1.0) return
        val state = robot.robotstate() ?: return
        if (state.liftPos < 1.1) return
        toResetLiftHeight(robot)
    }

    private fun keyOfCellEntry(): String {
        return "${this.javaClass.simpleName}.cellentry"
    }

    private fun dstCellEntry(robot: SmartAgv2403): CellEntry? {
        // takeIf drops an entry left over from an earlier task.
        return (robot.getcontextbean(keyOfCellEntry()) as? CellEntry)?.takeIf { it.cell.taskid == robot.taskid() }
    }

    fun afterdispatchthen_400_tryscanbox(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.cellcounting)) return
        if (!robot.isReadyForLift(TaskModelCode.cellcounting)) return
        val cell = dstCellEntry(robot)
            ?.cell ?: return robot.logTryscanbox("return dst cell is null")
        val cmdlog = robot.getcontrollogs()
        // A control-log entry keyed by ScanBox and the cell id stops the same cell from being
        // scanned again.
        if (cmdlog.succeeded(AgvActionFlag.ScanBox, cell.cellid.toString())) {
            return robot.logTryscanbox("return already scanned")
        }
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: return robot.logTryscanbox("return pos is null")
        val dst = scene.pointOf(cell.pickingpointid) ?: return robot.logTryscanbox("return dst not found: ${cell.pickingpointid}")
        // Scans only when the robot stands on the cell's picking point.
        if (pos.pointId != dst.pointId) {
            return robot.logTryscanbox("return not on position ${dst.pointId}")
        }
        val cmd = ScanBoxCmd(
            robot.inccmdno(),
            cell.locationx,
            cell.locationy,
            cell.height,
            cell.direction.roundToInt()
        )
        robot.logTryscanbox("cmd=$cmd")
        robot.toSendRcsCmd(cmd)
        cmdlog.put(AgvActionFlag.ScanBox, cell.cellid.toString(), cmd)
        // Saved so trysaveboxcode can find this command's number and cell on later loops.
        robot.setlastscaninfo(ScanningInfo(robot.taskid(), cell, cmd))
    }

    private fun SmartAgv2403.getlastscaninfo(): ScanningInfo? {
        return (this.getcontextbean(keyoflastscaninfo) as? ScanningInfo)?.takeIf {
            it.taskid == this.taskid()
        }
    }

    private fun SmartAgv2403.setlastscaninfo(scaninfo: ScanningInfo) {
        this.setcontextbean(keyoflastscaninfo, scaninfo)
    }

    fun afterdispatchthen_500_trysaveboxcode(robot: SmartAgv2403) {
        // Only lift readiness is checked here, not chassis readiness.
        if (!robot.isReadyForLift(TaskModelCode.cellcounting)) return
        val scaninfo = robot.getlastscaninfo() ?: return robot.logTrysaveboxcode("return last scan info null")
        val cmdno = scaninfo.cmd.taskNo
        val cell = scaninfo.cell
        val savelog = robot.gentasklog("save ${cell.cellid}")
        if (robot.hastasklog(savelog)) {
            // processed
            return robot.logTrysaveboxcode("return already saved ${cell.cellid}")
        }
        val cmdlog = robot.getcontrollogs()
        if (!cmdlog.succeeded(AgvActionFlag.ScanBox, cell.cellid.toString())){
            return robot.logTrysaveboxcode("return not scanned ${cell.cellid}")
        }
        // A null result means nothing is reported for this command number yet, so the step waits
        // for a later loop.
        val result = CommandResultWatchService.getResultMsg(robot.robotId, cmdno) ?: return robot.logTrysaveboxcode("return result msg null cmd=$cmdno")
        robot.logTrysaveboxcode("result=$result")
        // An error message of "nobox" is turned into an explicit hasbox:0, so a result with no box
        // still gets saved with boxflag false.
        if (result.errMsg?.lowercase() == "nobox") {
            result.paramlist.add("hasbox:0")
        }
        if (result.paramlist.isEmpty()) return robot.logTrysaveboxcode("return result.paramlist is empty cmd=$cmdno")
        val boxnotag = "boxid:"
        // The boxid: prefix is matched case-insensitively and the rest is trimmed. A missing tag
        // gives "".
        val boxno = result.paramlist.firstOrNull { it.startsWith(boxnotag, true) }?.substring(boxnotag.length)?.trim().orEmpty()
        val maxboxcodelength = 30
        // A code longer than 30 characters is not saved and gets no save log, so the cell stays
        // pending.
        if (boxno.length > maxboxcodelength) {
            return robot.logTrysaveboxcode("return box code.length exceeded(30): $boxno")
        }
        val boxflagtag = "hasbox:"
        var boxflag = boxno.isNotEmpty()
        // an explicit hasbox flag can only turn the flag on
        result.paramlist.firstOrNull { it.startsWith(boxflagtag, true) }?.also {
            val flag = it.substring(boxflagtag.length).trim()
            if (flag.isNotEmpty()) {
                // Only the first character counts: '1', 't' or 'y' in any case sets the flag. For
                // example, boxno "" with "hasbox:Yes" gives true, and boxno "A1" with "hasbox:0"
                // stays true.
                boxflag = flag.lowercase()[0] == '1' ||
                        flag.lowercase()[0] == 't' ||
                        flag.lowercase()[0] == 'y' ||
                        boxflag
            }
        }
        // The cell fields and the save log are written only when the update succeeds. On failure
        // the cell stays pending and is tried again.
        val rst = cellinfoservice().updatecell(cell.taskid, cell.cellid, boxno, boxflag)
        if (rst) {
            cell.boxno = boxno
            cell.boxflag = boxflag
            robot.savetasklog(savelog)
            return robot.logTrysaveboxcode("updateboxcode cell=${cell.cellid} boxno=$boxno boxflag=$boxflag")
        }
        return robot.logTrysaveboxcode("return failed updateboxcode cell=${cell.cellid} boxid=$boxno")
    }

    fun afterdispatchthen_600_tryfinish(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.cellcounting)) return
        if (!robot.isReadyForLift(TaskModelCode.cellcounting)) return
        val cellentry = dstCellEntry(robot) ?: return robot.logTryfinish("return dst cell is null")
        val cell = cellentry.cell
        // The finish check runs only after the current cell has been saved.
        robot.gentasklog("save ${cell.cellid}").also { savelog ->
            if (!robot.hastasklog(savelog)) return robot.logTryfinish("return none save log")
        }
        val celllist = celllistof(robot).celllist
        if (celllist.isEmpty()) return robot.logTryfinish("return celllist.isNullOrEmpty")
        // Counts the cells that still lack a save log. When none remain, it raises
        // beforeEndingTask before afterTaskDone, so the lift reset is sent before the task is
        // marked done.
        val waitingcount = celllist.count {
            val savelog = robot.gentasklog("save ${it.cell.cellid}")
            !robot.hastasklog(savelog)
        }
        if (waitingcount == 0) {
            robot.logTryfinish("task done, taskid=${robot.taskid()}")
            raise("beforeEndingTask", robot)
            robot.raise("afterTaskDone")
        } else {
            return robot.logTryfinish("return $waitingcount more cells")
        }
    }

    fun beforeEndingTaskThen_100_toResetLiftHeight(robot: SmartAgv2403){
        toResetLiftHeight(robot)
    }

    /**
     * Does nothing while the lift is busy or when rule 75 is disabled. Otherwise it sends a lift
     * command with the rule's height and yaw and a fresh command number.
     */
    fun toResetLiftHeight(robot: SmartAgv2403) {
        if (!robot.isLiftIdle()) return robot.logToResetLiftHeight("WARNING lift busy")
        val rule = Rule75LiftBeforeParking.ruleOf(robot.info)
        if (!rule.enabled) return robot.logToResetLiftHeight("return !rule75.enabled")
        val cmd = LiftRevolveCmd(rule.height, rule.yaw, 0, robot.inccmdno())
        robot.logToResetLiftHeight("cmd=$cmd")
        robot.toSendRcsCmd(cmd)
    }

    /**
     * These helpers tag each log entry with its step name so the steps can be told apart per
     * robot.
     */
    private fun SmartAgv2403.logLoadcells(msg: Any = "called") {
        info(this.robotId, "loadcells", msg)
    }

    private fun SmartAgv2403.logTrymove(msg: Any = "called") {
        info(this.robotId, "trymove", msg)
    }

    private fun SmartAgv2403.logTryscanbox(msg: Any = "called") {
        info(this.robotId, "tryscanbox", msg)
    }

    private fun SmartAgv2403.logTrysaveboxcode(msg: Any = "called") {
        info(this.robotId, "trysaveboxcode", msg)
    }

    private fun SmartAgv2403.logTryfinish(msg: Any = "called") {
        info(this.robotId, "tryfinish", msg)
    }

    private fun SmartAgv2403.logToResetLiftHeight(msg: Any = "called") {
        info(this.robotId, "toResetLiftHeight", msg)
    }
}
