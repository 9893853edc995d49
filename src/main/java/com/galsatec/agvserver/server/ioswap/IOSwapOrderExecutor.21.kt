package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.alertcenter.planning.IBOXContainerNotFoundEvent
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.AfterNotifyTakingDoneEvent
import com.galsatec.agvserver.server.event.AfterTakingFailedEvent
import com.galsatec.agvserver.server.ibox.IBOXRequestDeliversResult
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.model.ControlLogs
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rgs.AfterIOSwapCancelledEvent

object IOSwapOrderExecutor : Runnable {

    // 检测车上是否没有已取未放的箱子
    private fun handleBeforeTaskCancelEventIsChasEmpty(
        boxlist: List<IOSwapBox>,
        controllogs: ControlLogs
    ): Boolean {
        // Returns true when no box in the list has a successful TakeBox logged without a matching
        // successful PutBox, so it is true for an empty list too.
        return !boxlist.any {
            controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
                    && !controllogs.succeeded(AgvActionFlag.PutBox, it.boxid())
        }
    }

    private fun handleBeforeTaskCancelEventReportUndoneBoxesAsCancelled(
        boxlist: List<IOSwapBox>,
        controllogs: ControlLogs,
        robot: SmartAgv2403,
        scene: SceneModel,
        task: TaskInfo,
        e: BeforeTaskCancelEvent
    ) {
        // 报告未完成的箱子所在的货位为已取消
        for (boxinfo in boxlist) {
            // A box with no successful TakeBox is reported as a cancelled take. A box that was
            // taken but not put is reported as a cancelled put. Boxes already put raise nothing.
            if (!controllogs.succeeded(AgvActionFlag.TakeBox, boxinfo.boxid())) {
                // agv未取到，取消取货
                val srccell = cellof(robot.robotId, scene, boxinfo.srccellid, boxinfo.srcalias)
                    ?: continue
                handleBeforeTaskCancelEventLog(e, "cancel taking box=${boxinfo.boxid()} cell=${srccell.cellid}/${srccell.cellname}")
                EventBusService.raise(AfterIOSwapCancelledEvent(robot, task, boxinfo, srccell, e.caller))
            } else if (!controllogs.succeeded(AgvActionFlag.PutBox, boxinfo.boxid())) {
                // agv已取到，未放下，取消放货
                val dstcell = cellof(robot.robotId, scene, boxinfo.srccellid, boxinfo.srcalias)
                    ?: continue
                handleBeforeTaskCancelEventLog(e, "cancel putting box=${boxinfo.boxid()} cell=${dstcell.cellid}/${dstcell.cellname}")
                EventBusService.raise(AfterIOSwapCancelledEvent(robot, task, boxinfo, dstcell, e.caller))
            }
        }
    }

    private fun toConfirmVirtualCellsLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toConfirmVirtalCells", msg)
    }

    private fun toCancelItemLog1(robot: SmartAgv2403, itemid: Long, msg: Any?) {
        info(robot.robotId, "toCancelItem item=${itemid}", msg)
    }
    private fun toCancelItemLog2(robot: SmartAgv2403, box: IOSwapBox, msg: Any?) {
        info(robot.robotId, "toCancelItem box=${box.boxid()}", msg)
    }

    private fun runAfterdispatch(loop: DefaultEventLoop) {
        raise("afterdispatch", loop.robot)
    }

    private fun setBoxListBoxText(box: IOSwapBox): CharSequence {
        // Example output: [boxcode, rgstaskid, srccellid, dstcellid] in that order, rendered with
        // List.toString.
        return listOf(box.boxcode, box.rgstaskid, box.srccellid, box.dstcellid).toString()
    }

    private fun doSelectTargetConfirmCells(robot: SmartAgv2403, mapItemid2Cell: Map<Long, CellInfo>) {
        toConfirmVirtualCells(robot, mapItemid2Cell)
    }

    // 可合并的入库单：同场景、等待中、同任务池(严格流程不限)、不在黑名单
    private fun beforeSelectTargetThen100TryMergeInboundBillsAcceptable(
        task: TaskInfo,
        strictflow: Boolean,
        blacklist: Set<Long>,
        robot: SmartAgv2403,
        ioshelfkey: String,
        bill: TaskInfo
    ): Boolean {
        // In strict flow the pool check is skipped, so bills from any pool qualify.
        // tryLaterInboundBill is evaluated last and only runs after the cheaper field checks pass.
        return bill.sceneId == task.sceneId && bill.statusId == TaskStatus.waiting.code
                && (strictflow || bill.poolid == task.poolid) && !blacklist.contains(bill.taskId)
                && completed(bill) && tryLaterInboundBill(robot, ioshelfkey, bill)
    }

    private fun beforeSelectTargetThen100TryMergeInboundBillsMarkMerged(bill: TaskInfo) {
        // Only the in-memory statusId is changed here; no storage update is made in this method.
        bill.statusId = TaskStatus.merged.code
    }

    private fun beforeQueryAdjustBillsThen100TryQueryAdjustBillsAcceptable(
        task: TaskInfo,
        robot: SmartAgv2403,
        ioshelf: String,
        bill: TaskInfo
    ): Boolean {
        // Unlike the inbound merge, this check has no blacklist and always requires the same pool.
        return bill.sceneId == task.sceneId && bill.statusId == TaskStatus.waiting.code
                && bill.poolid == task.poolid && completed(bill)
                && beforeQueryAdjustBillsThen100TryQueryAdjustBillsCheckLaterBizMergable(robot, ioshelf, bill)
    }

    private fun beforeQueryAdjustBillsThen100TryQueryAdjustBillsMarkMerged(bill: TaskInfo) {
        bill.statusId = TaskStatus.merged.code
    }

    // 可合并的出库单：同任务池、等待中、不在黑名单、未分配或已分配给本车
    private fun beforeSelectTargetThen200TryMergeLDOutboundBillsAcceptable(
        task: TaskInfo,
        blacklist: Set<Long>,
        robot: SmartAgv2403,
        bill: TaskInfo
    ): Boolean {
        // A robotId of 0 means the bill is unassigned. Bills assigned to another robot are never
        // merged.
        return completed(bill) && bill.poolid == task.poolid
                && !blacklist.contains(bill.taskId) && bill.statusId == TaskStatus.waiting.code
                && (bill.robotId == 0L || bill.robotId == robot.robotId)
    }

    private fun beforeSelectTargetThen200TryMergeLDOutboundBillsMarkMerged(bill: TaskInfo) {
        bill.statusId = TaskStatus.merged.code
    }

    private fun doRequestTakingCallback(
        srccell: CellInfo,
        nextaction: IOSwapAction,
        requestlogs: IORequestMap,
        boxid: String,
        robot: SmartAgv2403,
        requesttime: Long,
        flag: IORequestResultFlag
    ) {
        doRequestTakingLog(robot, "requesttaking.callback=$flag cell=${srccell.cellname} box=${nextaction.box.boxid()}")
        // The request is always ended before the flag is checked. Whatever the result, the pending
        // entry for this opflag and box is closed.
        requestlogs.end(nextaction.opflag, boxid)
        when (flag) {
            IORequestResultFlag.ok -> {
                // Success is recorded, and the ready time refreshed, only when the source cell has
                // an alias name. An ok result for a cell with a null alias only ends the request.
                srccell.aliasname?.let {
                    requestlogs.succeed(nextaction.opflag, boxid)
                    setLastReadyTime(robot, requesttime)
                }
            }
            else -> {}
        }
    }

    private fun afterdispatchthen401TryRequestTakingBatchBoxId(box: IOSwapBox): CharSequence {
        return box.boxid()
    }

    // 批量取货请求的回调：登记接受/拒绝的箱子，拒绝的箱子置为取消
    private fun afterdispatchthen401TryRequestTakingBatchCallback(
        srccell: CellInfo,
        boxcodes: String,
        boxbatch: List<IOSwapBox>,
        requestlogs: IORequestMap,
        nextaction: IOSwapAction,
        requesttime: Long,
        robot: SmartAgv2403,
        scene: SceneModel,
        taskinfo: TaskInfo,
        flag: IORequestResultFlag,
        response: IBOXRequestDeliversResult?
    ) {
        afterdispatchthen401TryRequestTakingBatchLog(robot, "requesttakingbatch.callback=$flag cell=${srccell.cellname} boxes=$boxcodes")
        // Every box in the batch is ended first, including boxes the response never mentions.
        // Those boxes are left ended but neither accepted nor rejected.
        boxbatch.forEach {
            requestlogs.end(nextaction.opflag, it.boxid())
        }
        val result = response?.result
        if (result != null) {
            afterdispatchthen401TryRequestTakingBatchLog(
                robot,
                "takable=${result.containerCodes?.map { it.containerCode }} faillist=${result.errorContainerCodes?.map { it.containerCode }}"
            )
            // Maps a cell key to the boxes requested at that cell. addBoxToRequestMap fills it for
            // both accepted and rejected codes, so rejected boxes also reach onRequestBatchTaking.
            val requestedMap = mutableMapOf<String, MutableList<IOSwapBox>>()
            result.containerCodes?.forEach { entry ->
                entry.containerCode?.let { boxcode ->
                    addBoxToRequestMap(robot, requestlogs, requestedMap, boxbatch, nextaction, boxcode, "accepted")
                    afterdispatchthen401TryRequestTakingBatchLog(robot, "accepted box=$boxcode")
                    entry.containerSpec?.let { boxspec ->
                        boxbatch.firstOrNull { boxcode.equals(it.boxcode, ignoreCase = true) }?.boxspec = boxspec
                    }
                    // An accepted container still raises IBOXContainerNotFoundEvent, with the flag
                    // set to true. The rejected branch raises the same event with false and the
                    // error message.
                    EventBusService.raise(
                        IBOXContainerNotFoundEvent(robot.robotId, nextaction.box.taskid, boxcode, true, boxcode)
                    )
                }
            }
            result.errorContainerCodes?.let { errlist ->
                errlist.forEach { erritem ->
                    erritem.containerCode?.let { boxcode ->
                        addBoxToRequestMap(robot, requestlogs, requestedMap, boxbatch, nextaction, boxcode, "rejected")
                        afterdispatchthen401TryRequestTakingBatchLog(robot, "rejected box=$boxcode")
                        boxbatch.firstOrNull { it.boxcode == boxcode }?.let { boxinfo ->
                            IOSwapDataService.instance().updateBoxStatus(boxinfo.itemid, IOBoxStatus.cancelled)
                            boxinfo.statusflag = IOBoxStatus.cancelled.code
                            cellof(robot.robotId, scene, boxinfo.srccellid, boxinfo.srcalias)?.let { cellinfo ->
                                EventBusService.raise(AfterTakingFailedEvent(robot, taskinfo, boxinfo, cellinfo, erritem.message))
                            }
                        }
                        EventBusService.raise(
                            IBOXContainerNotFoundEvent(robot.robotId, nextaction.box.taskid, boxcode, false, "$boxcode ${erritem.message}")
                        )
                    }
                }
            }
            // Cell status is updated only after both lists are processed, so each cell gets a
            // single onRequestBatchTaking call with all of its boxes. With a null result, neither
            // this update nor the ready-time refresh runs.
            for ((cellkey, boxes) in requestedMap) {
                IOCellStatusServiceV2.onRequestBatchTaking(cellkey, boxes, requesttime)
            }
            setLastReadyTime(robot, requesttime)
        } else {
            afterdispatchthen401TryRequestTakingBatchLog(robot, "WARNING requesttakingbatch.result is null")
        }
    }

    private fun afterdispatchthen420TryNotifyAfterTakingCallback(
        notifylogs: IORequestMap,
        boxid: String,
        robotId: Long,
        taskId: Long,
        itemId: Long,
        boxcode: String,
        robot: SmartAgv2403,
        flag: IORequestResultFlag
    ) {
        afterdispatchthen420TryNotifyAfterTakingLog(robot, "notifytaking.callback=$flag")
        // The taking notification is always ended under ioswaptaking. On ok the success is
        // recorded before AfterNotifyTakingDoneEvent and the afternotifytaking raise, so handlers
        // can see the box as notified.
        notifylogs.end(IOSwapOPFlag.ioswaptaking, boxid)
        when (flag) {
            IORequestResultFlag.ok -> {
                notifylogs.succeed(IOSwapOPFlag.ioswaptaking, boxid)
                EventBusService.raise(AfterNotifyTakingDoneEvent(robotId, taskId, itemId, boxcode))
                raise("afternotifytaking", robot)
            }
            else -> {}
        }
    }
}
