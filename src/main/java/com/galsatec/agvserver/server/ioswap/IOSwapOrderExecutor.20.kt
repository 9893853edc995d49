package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeEndingTask
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapQueryAdjustBillsEvent
import com.galsatec.agvserver.server.ioswap.event.WmsNotifyFailedEvent
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rgs.AfterIOSwapCancelledEvent
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

object IOSwapOrderExecutor : Runnable {

    /**
     * Context key for the current working target on each robot; the class name prefix keeps it
     * apart from other beans stored on the same robot.
     */
    private val keyofWorkingTarget: String = this.javaClass.canonicalName + ".workingTarget"

    /**
     * A shelf that the scene does not know counts as not virtual.
     */
    fun isVirtualShelf(scene: SceneModel, shelfid: Long): Boolean {
        return scene.shelfof(shelfid)?.virtualflag ?: false
    }

    /**
     * Replaces the destination of boxes bound to a virtual shelf with the real cell and shelf
     * given by item id in newcells, then reselects the target and saves the changed boxes.
     */
    fun toConfirmVirtualCells(robot: SmartAgv2403, newcells: Map<Long, String>) {
        // update from newcells
        val scene = robot.scenemodel()
        val boxlist = getBoxList(robot)
        val changelist = mutableListOf<IOSwapBox>()
        for (b in boxlist) {
            // Boxes with no entry in newcells are left untouched, so an empty map changes nothing
            // and nothing is sent or written.
            val newcellcode = newcells[b.itemid] ?: continue
            val cell = scene.cellof(newcellcode)
            if (cell == null) {
                // An unknown cell or shelf code skips only that box; the rest of newcells is still
                // applied.
                toConfirmVirtualCellsLog(robot, "WARNING cell not found: $newcellcode")
                continue
            }
            val shelf = scene.shelfof(cell.locationid)
            if (shelf == null) {
                toConfirmVirtualCellsLog(robot, "WARNING shelf not found: ${cell.locationid}")
                continue
            }
            // Only boxes whose current destination shelf is virtual are retargeted; a box already
            // bound to a real shelf keeps its destination even if newcells lists it.
            if (isVirtualShelf(scene, b.dstshelfid)) {
                b.dstcellid = cell.cellid
                b.dstalias = newcellcode
                b.dstheight = cell.height
                b.dstpointid = shelf.pointId
                b.dstshelfid = shelf.locationId
                b.dstshelfdir = shelf.direction.toInt()
                b.dstshelfposx = shelf.locationx
                b.dstshelfposy = shelf.locationy
                b.dstshelfname = shelf.locationName
                changelist.add(b)

                toConfirmVirtualCellsLog(
                    robot,
                    "${b.boxid()} : ${cell.cellname}(${cell.aliasname})"
                )
            }
        }

        if (changelist.isNotEmpty()) {
            robot.send {
                // The box list and target selection are updated inside robot.send, while the
                // database write below runs on the calling thread afterwards; a failed write is
                // only logged, so the in-memory boxes keep the new destinations even when the
                // database does not.
                setBoxList(robot, boxlist)
                doSelectTarget(robot)
            }
            // to update boxes to database;
            runCatching {
                val service = IOSwapDataService.instance()
                service.updateDstCells(changelist)
            }.apply {
                if (isFailure) {
                    val e = exceptionOrNull()
                    // show error
                    if (e != null) {
                        toConfirmVirtualCellsLog(robot, "WARNING ${e.message}")
                        // Only the first five stack frames are logged to keep the log short.
                        for (p in e.stackTrace.take(5)) {
                            toConfirmVirtualCellsLog(robot, p)
                        }
                    }
                }
            }

        }
    }

    /**
     * Marks one item of the robot's box list as cancelled, in the database and in memory, and
     * raises AfterIOSwapCancelledEvent; every early return only logs.
     */
    fun toCancelItem(robot: SmartAgv2403, itemid: Long) {
        // check
        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            toCancelItemLog1(robot, itemid, "return boxlist.isEmpty")
            return
        }
        // Item ids are taken as unique in the list; only the first match is cancelled.
        val box = boxlist.firstOrNull { it.itemid == itemid }
        if (box == null) {
            toCancelItemLog1(robot, itemid, "return box not found")
            return
        }
        if (box.statusflag !in arrayOf(IOBoxStatus.todo.code, IOBoxStatus.taken.code)) {
            toCancelItemLog2(robot, box, "return box.statusflag==${box.statusflag}")
            return
        }
        val scene = robot.scenemodel()
        // A box that has been taken is reported against its source cell, otherwise against its
        // destination cell.
        val cell = if (hastaken(robot, box)) {
            scene.cellof(box.srccellid)
        } else {
            scene.cellof(box.dstcellid)
        }
        if (cell == null) {
            toCancelItemLog2(robot, box, "WARNING cell not found")
            return
        }

        // The database status is written before the in-memory status, so a failed write returns
        // early and leaves the box unchanged in memory and no cancel event is raised.
        val result = runCatching {
            val service = IOSwapDataService.instance()
            service.updateBoxStatus(box.itemid, IOBoxStatus.cancelled)
        }
        if (result.isFailure) {
            val e = result.exceptionOrNull()
            toCancelItemLog2(robot, box, "WARNING failed write db: ${e?.message}")
            return
        }
        box.statusflag = IOBoxStatus.cancelled.code
        // If the cancelled box is the current working target, the target is dropped from the robot
        // context so the next selection does not keep acting on it.
        this.getWorkingTarget(robot)?.apply {
            val p = this.box
            if (p != null && p.itemid == itemid) {
                p.statusflag = IOBoxStatus.cancelled.code
                toCancelItemLog2(robot, box, "removing working target")
                robot.delContextBean(keyofWorkingTarget)
            }
        }
        toCancelItemLog2(
            robot,
            box,
            "notify cancelled: cell=${cell.aliasname} wmsid=${box.rgstaskid}"
        )
        // 取消note
        val event = AfterIOSwapCancelledEvent(robot, robot.task(), box, cell, SystemCaller.rcs)
        EventBusService.raise(event)
    }

    private fun getBoxListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "getBoxList.reload ${robot.taskid()}", msg)
    }

    private fun setBoxListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "setBoxList", msg)
    }

    private fun clearWorkingTargetLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "clearWorkingTarget", msg)
    }

    private fun afterdispatchthen_100_toCheckNewBoxListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toCheckNewBoxList", msg)
    }

    private fun toAppendNewBoxListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toAppendNewBoxList", msg)
    }

    private fun afterdispatchthen_900_trySelectTargetLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "trySelectTarget", msg)
    }

    private fun doSelectTargetLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "doSelectTarget", msg)
    }

    private fun beforeSelectTargetThen_100_tryMergeInboundBillsLog(
        event: IOSwapBeforeSelectTargetEvent,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryMergeInboundBills", msg)
    }

    private fun tryLaterInboundBillLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryLaterInboundBill", msg)
    }

    private fun beforeQueryAdjustBillsThen_100_tryQueryAdjustBillsLog(
        event: IOSwapQueryAdjustBillsEvent,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryQueryAdjustBills", msg)
    }

    // a later bill is mergable when it is an adjust bill of the io shelf
    private fun beforeQueryAdjustBillsThen_100_tryQueryAdjustBillsCheckLaterBizMergable(
        robot: SmartAgv2403,
        ioshelf: String,
        bill: TaskInfo
    ): Boolean {
        // The decision depends only on the scene, the io shelf and the bill's bizflag.
        return Rule39WaitToMergeLaterBills.isAdjustBill(robot.info.sceneId, ioshelf, bill.bizflag)
    }

    private fun beforeSelectTargetThen_110_tryWaitForMoreBillsLog(
        event: IOSwapBeforeSelectTargetEvent,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryWaitForMoreBills", msg)
    }

    private fun isOutboundMergableLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "isOutboundMergable", msg)
    }

    private fun beforeSelectTargetThen_200_tryMergeLDOutboundBillsLog(
        event: IOSwapBeforeSelectTargetEvent,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryMergeLDOutboundBills", msg)
    }

    private fun handleAfterTaskBindingEventLog(e: AfterTaskBindingEvent, msg: Any?) {
        info(e.robot.robotId, "handleAfterTaskBindingEvent", msg)
    }

    private fun cellofLog(robotid: Long, msg: Any?) {
        info(robotid, "cellof", msg)
    }

    private fun nearestInsideTakingBoxLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "nearestInsideTakingBox", msg)
    }

    internal fun sortInsideTakingListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "sortInsideTakingList", msg)
    }

    private fun calcPathWeightToPointLog(robotId: Long, msg: Any?) {
        info(robotId, "calcPathWeightToPoint", msg)
    }

    private fun nextIOSwapActionLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "nextIOSwapAction", msg)
    }

    private fun swaptakingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "swaptaking", msg)
    }

    private fun swapputtingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "swapputting", msg)
    }

    private fun isReadyIOTakingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "isReadyIOTaking", msg)
    }

    private fun hasInterServerLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "hasinterserver", msg)
    }

    private fun nearestInsidePuttingBoxLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "nearestInsidePuttingBox", msg)
    }

    internal fun sortInsidePuttingListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "sortInsidePuttingList", msg)
    }

    private fun nearestLDAdjustActionLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "nearestLDAdjustAction", msg)
    }

    private fun firstInsideAdjustActionLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "firstInsideAdjustAction", msg)
    }

    // puts the outer box back: ioswapputting when its destination cell has an inter server, else puttinginside
    private fun firstInsideAdjustActionGenPutBackOuterAction(
        robot: SmartAgv2403,
        outerbox: IOSwapBox
    ): IOSwapAction {
        // The put-back action kind follows the destination cell, so an outer box whose cell has an
        // inter server goes through the io swap put path.
        return if (hasInterServer(
                robot,
                outerbox.dstcellid,
                outerbox.dstalias
            )
        ) {
            IOSwapAction(outerbox, IOSwapOPFlag.ioswapputting)
        } else {
            IOSwapAction(outerbox, IOSwapOPFlag.puttinginside)
        }

    }

    // takes the outer box first: ioswaptaking when its source cell has an inter server, else takinginside
    private fun firstInsideAdjustActionGenPreTakingOuterAction(
        robot: SmartAgv2403,
        outerbox: IOSwapBox
    ): IOSwapAction {
        // The taking action kind follows the source cell, mirroring the put-back rule above.
        return if (hasInterServer(robot, outerbox.srccellid, outerbox.srcalias)) {
            IOSwapAction(outerbox, IOSwapOPFlag.ioswaptaking)
        } else {
            IOSwapAction(outerbox, IOSwapOPFlag.takinginside)
        }
    }

    /**
     * A robot id of zero or below means no robot context, so nothing is logged.
     */
    private fun isOuterWhenTakingInnerLog(robotid: Long, msg: Any?) {
        if (robotid > 0L) info(robotid, "isOuterWhenTakingInner", msg)
    }

    private fun isOuterWhenPuttingInnerLog(robotid: Long, msg: Any?) {
        if (robotid > 0L) info(robotid, "isOuterWhenPuttingInner", msg)
    }

    private fun isInsideAdjustOuterBoxLog(robotid: Long, msg: Any?) {
        if (robotid > 0L) info(robotid, "isInsideAdjustOuterBox", msg)
    }

    private fun afterdispatchthen_910_tryMovingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryMoving", msg)
    }

    private fun afterdispatchthen_300_tryLiftLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryLift", msg)
    }

    private fun afterdispatchthen_400_tryRequestTakingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryRequestTaking", msg)
    }

    private fun doRequestTakingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "doRequestTaking", msg)
    }

    private fun isReadyIORequestingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "isReadyIORequesting", msg)
    }

    // true when the angle to the cell direction is a right angle within maxAngleMiss
    private fun isReadyIORequestingIsAngleMatchesShelf(
        scene: SceneModel,
        cell: CellInfo,
        angle: Double
    ): Boolean {
        // With maxAngleMiss 5 the accepted range is 85..95 degrees; abs folds a negative inter
        // angle onto the same range, so -90 matches too.
        val anglerange = (90 - scene.info.maxAngleMiss)..(90 + scene.info.maxAngleMiss)
        val mangle = abs(PointHelper.getInterAngle(cell.direction, angle))
        return mangle in anglerange
    }

    private fun afterdispatchthen_401_tryRequestTakingBatchLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryRequestTakingBatch", msg)
    }

    private fun addBoxToRequestMapLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "addBoxToRequestMap", msg)
    }

    private fun afterdispatchthen_410_tryTakingBoxLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryTakingBox", msg)
    }

    private fun afterdispatchthen_420_tryNotifyAfterTakingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryNotifyAfterTaking", msg)
    }

    private fun afternotifytakingthen_100_tryrequestnexttakingLog(
        robot: SmartAgv2403,
        msg: Any?
    ) {
        info(robot.robotId, "tryrequestnexttaking", msg)
    }

    private fun afterdispatchthen_500_tryStoreBoxLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryStoreBox", msg)
    }

    private fun afterdispatchthen_600_tryPickingBoxLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryPickingBox", msg)
    }

    private fun afterdispatchthen_800_tryRequestPuttingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryRequestPutting", msg)
    }

    /**
     * The counter lives on the robot and is created at zero on first use, so each robot numbers
     * its putting requests on its own.
     */
    private fun afterdispatchthen_800_tryRequestPuttingGetRequestId(robot: SmartAgv2403): AtomicLong {
        return robot.require(this.javaClass.simpleName + ".requestPutting") {
            AtomicLong(0)
        }
    }

    private fun planOtherPuttingCellsLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "planNextPuttingCells", msg)
    }

    private fun afterdispatchthen_801_tryRequestPuttingBatchLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryRequestPuttingBatch", msg)
    }

    /**
     * Kept under a different key from the single putting counter so batch and single requests are
     * numbered separately.
     */
    private fun afterdispatchthen_801_tryRequestPuttingBatchGetRequestId(robot: SmartAgv2403): AtomicLong {
        return robot.require(this.javaClass.simpleName + ".requestPuttingBatch") {
            AtomicLong(0)
        }
    }

    private fun afterdispatchthen_810_tryPuttingBoxLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryPuttingBox", msg)
    }

    private fun doNotifyAfterPuttingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "doNotifyAfterPutting", msg)
    }

    private fun afterdispatchthen_830_tryNotifyWMSLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryNotifyWMS", msg)
    }

    private fun getioserverLog(robotid: Long, msg: Any?) {
        info(robotid, "getioserver", msg)
    }

    private fun afterdispatchthen_990_tryEndTaskLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryEndTask", msg)
    }

    private fun toCheckBoxDoneLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toCheckBoxDone", msg)
    }

    private fun afterWmsNotifyFailedEventThen_100_toRaiseAlarmLog(
        e: WmsNotifyFailedEvent,
        msg: Any?
    ) {
        info(e.robot.robotId, "afterWmsNotifyFailed", msg)
    }

    private fun isWaitingForMoreLDBillsLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "isWaitingForMoreLDBills", msg)
    }

    private fun beforeEndingTaskThen_110_resetLiftHeightLog(
        event: IOSwapBeforeEndingTask,
        msg: Any?
    ) {
        info(event.robot.robotId, "resetLiftHeight", msg)
    }

    private fun beforeEndingTaskThen_100_tryWaitForLaterBillsLog(
        event: IOSwapBeforeEndingTask,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryWaitForLaterBills", msg)
    }

    private fun handleBeforeTaskCancelEventLog(e: BeforeTaskCancelEvent, msg: Any?) {
        info(e.robot.robotId, "handleBeforeTaskCancelEvent", msg)
    }
}
