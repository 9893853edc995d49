package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.alertcenter.planning.RCSCellNotFoundEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.event.AfterNotifyPuttingDoneEvent
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.model.RCSCmdLog
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers

object IOSwapOrderExecutor : Runnable {

    private fun afterdispatchthen800TryRequestPuttingCallback(
        thisrequestid: Long,
        boxcode: String,
        requestlogs: IORequestMap,
        nextaction: IOSwapAction,
        deviceid: String,
        dstshelfname: String,
        scene: SceneModel,
        robot: SmartAgv2403,
        actiondstcell: CellInfo,
        roboterror_timestamp: Long,
        boxlist: List<IOSwapBox>,
        requestresultflag: IORequestResultFlag,
        result: RequestStoreResult.ResultContent?
    ) {
        // A newer putting request for this robot replaces the stored id, so a late callback from
        // an older request is dropped here and does not end or apply anything.
        if (thisrequestid != afterdispatchthen_800_tryRequestPutting_getRequestId(robot).get()) {
            return
        }
        afterdispatchthen_800_tryRequestPutting_log(robot, "request_putting.callback=$requestresultflag box=$boxcode result=$result")
        // The request log entry is ended on every callback, success or not, so a failed request
        // does not stay open.
        requestlogs.end(nextaction.opflag, deviceid)
        if (requestresultflag == IORequestResultFlag.SUCCEEDED) {
            val cells = result?.cells?.distinct()?.toMutableList() ?: mutableListOf<Int>()
            val finalcellname: String
            var finalcellno: Int = 0
            if (result == null || result.ready() == false) {
                afterdispatchthen_800_tryRequestPutting_log(robot, "WARNING none cell ready")
                return
            } else if (result.bak_cell_ready()) {
                finalcellname = result.bakcell ?: "empty bak cell"
            } else if (result.ibox_ready()) {
                // Prefers the cell the action was planned for; otherwise the first offered cell,
                // and 0 when the list is empty.
                finalcellno = cells.firstOrNull { it == actiondstcell.cellno } ?: cells.firstOrNull() ?: 0
                finalcellname = "$dstshelfname-$finalcellno"
            } else {
                finalcellname = "unexpected cell"
            }
            val finalcell = scene.cellof(finalcellname)
            if (finalcell == null) {
                afterdispatchthen_800_tryRequestPutting_log(robot, "WARNING cell not found: $finalcellname")
                EventBusService.raise(RCSCellNotFoundEvent(robot.robotId, finalcellname))
                return
            }
            afterdispatchthen_800_tryRequestPutting_log(robot, "finalcell=${finalcell.cellid}/${finalcellname}/${finalcell.aliasname}")
            // The chosen cell is taken out so the remaining cells are the ones reserved for the
            // other boxes; on the bak-cell path finalcellno stays 0 and only a cell numbered 0
            // would be removed.
            if (cells.isNotEmpty()) cells.remove(finalcellno)
            // With no alias on the cell nothing is recorded or sent, and the request is not marked
            // succeeded.
            finalcell.aliasname?.let { alias ->
                IOCellStatusServiceV2.onrequested(alias, deviceid, roboterror_timestamp)
                setLastReadyTime(robot, roboterror_timestamp)
                // Success is logged and the box destination is written inside the send block, so
                // they happen only when the robot runs it.
                robot.send {
                    requestlogs.succeed(nextaction.opflag, deviceid)
                    nextaction.box.apply {
                        dstcellid = finalcell.cellid
                        dstpointid = finalcell.pointid
                        dstheight = finalcell.height
                        dstshelfposx = finalcell.posx
                        dstshelfposy = finalcell.posy
                        dstshelfdir = finalcell.direction
                    }
                    nextaction.box.dstcellid = finalcell.cellid
                    nextaction.box.dstheight = finalcell.height
                    // 为其余箱子锁定cell == 预留合托位库位
                    if (cells.isNotEmpty()) {
                        // Reserves the leftover offered cells for the other boxes in boxlist, so
                        // they can be merged onto the same pallet position.
                        planOtherPuttingCells(robot, boxlist, boxcode, finalcell, cells)
                    }
                }
            }
        }
    }


    private fun afterdispatchthen801TryRequestPuttingBatchCallback(
        thisrequestid: Long,
        puttablelist: List<IOSwapBox>,
        requestlogs: IORequestMap,
        nextaction: IOSwapAction,
        requesearched_dstshelf: String,
        robotid: Long,
        taskid: Long,
        requestwhen: Long,
        fromopflag: IOSwapOPFlag,
        robot: SmartAgv2403,
        requestresultflag: IORequestResultFlag
    ) {
        // Same stale-request guard as the single-box callback: only the latest batch request id is
        // acted on.
        if (thisrequestid != afterdispatchthen_801_tryRequestPuttingBatch_getRequestId(robot).get()) {
            return
        }
        afterdispatchthen_801_tryRequestPuttingBatch_log(robot, "request.result=$requestresultflag")
        puttablelist.forEach { requestlogs.end(nextaction.opflag, it.boxid()) }
        when (requestresultflag) {
            IORequestResultFlag.SUCCEEDED -> {
                val deviceIds = puttablelist.map { it.boxid() }
                IOCellStatusServiceV2.onRequestBatchPutting(requesearched_dstshelf, robotid, taskid, deviceIds, requestwhen)
                // Success is recorded under fromopflag while end used nextaction.opflag, so the
                // two can refer to different operations.
                puttablelist.forEach { requestlogs.succeed(fromopflag, it.boxid()) }
            }
            else -> Unit
        }
    }

    private fun doNotifyAfterPuttingCallback(
        notifylogs: IORequestMap,
        boxid: String,
        robotid: Long,
        taskid: Long,
        itemid: Long,
        box: String,
        robot: SmartAgv2403,
        requestresultflag: IORequestResultFlag
    ) {
        doNotifyAfterPutting_log(robot, "notifyputting.callback=$requestresultflag")
        notifylogs.end(IOSwapOPFlag.ioswapputting, boxid)
        if (requestresultflag == IORequestResultFlag.SUCCEEDED) {
            notifylogs.succeed(IOSwapOPFlag.ioswapputting, boxid)
            // The event is raised only after a successful notify, after the log is marked
            // succeeded.
            EventBusService.raise(AfterNotifyPuttingDoneEvent(robotid, taskid, itemid, box))
        }
    }

    private fun beforeEndingTaskThen110LiftRevolveFilter(it: RCSCmdLog): Boolean {
        return it.cmd is LiftRevolveCmd
    }

    data class IntervalBean(
            val key: String,
            var taskid: Long,
            var updatetime: Long = 0L,
    )

    /**
     * @param bills 该料箱有多个bill，在当前taskid内，有些bill无法合托，导致这些bill无法合并到对应的放料任务中。
     */
    data class UnmergableBills(
        var taskid: Long,
        val bills: MutableSet<Long> = linkedSetOf()
    )

    /**
     * Fields are volatile because they are read and reset from different threads without a lock.
     */
    data class WaitingForMoreBillsInfo(
            @Volatile var taskid: Long,
            @Volatile var updatenanos: Long = Helpers.nanos(),
    ) {
        fun resetUpdateTime() { updatenanos = Helpers.nanos() }

        /**
         * 类似删除(只是不会删除), 实现方式是更新超时时间, 设置更新时间为0
         */
        fun cancel() { updatenanos = 0L }

        /**
         * Example: updated at 1_000 and checked at 6_000 with timeout 5_000 gives 5_000 >= 5_000,
         * so it counts as expired.
         */
        fun expired(timeoutnanos: Long) = (Helpers.nanos() - updatenanos) >= timeoutnanos
    }


}
