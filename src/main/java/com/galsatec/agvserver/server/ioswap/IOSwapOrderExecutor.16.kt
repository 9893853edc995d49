package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.ibox.RequestPuttingBatchEvent
import com.galsatec.agvserver.server.ibox.RequestPuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestBatchPuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestPuttingEvent
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone
import com.galsatec.common.Helpers
import java.time.Duration

object IOSwapOrderExecutor: Runnable {
    private val gDefaultSortRule: Rule56SortPuttingOrderAtIOZone

    fun afterdispatchthen_800_tryRequestPutting(robot: SmartAgv2403) {
        if (robot.notreadyforchas(TaskModelCode.ioswap)) { return }
        val nextaction = getWorkingTarget(robot) ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return action null")
            return
        }
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> { }
            else -> {
                afterdispatchthen800TryRequestPuttingLog(robot, "return not putting")
                return
            }
        }
        //1 基本检查 属于可执行的状态 下框动作已完成 仍然有下框的任务
        val scene = robot.scenemodel()
        val state = robot.robotstate() ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return state null")
            return }
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        // An empty stacking state, or an empty first entry, means nothing is carried, so there is
        // nothing to put.
        if (stacklist.isEmpty() || stacklist.first().isEmpty()) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return stacklist.first.isEmpty")
            return
        }
        // The target box must be physically in the robot's stack before asking the server where to
        // put it.
        if (stacklist.none { it == nextaction.box.boxcode }) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return not in stack ${nextaction.box.boxcode}")
            return
        }
        //2 询问可用 mapshelf cell 是否处于可请求状态
        val dst = scene.pointOf(nextaction.box.dstpointid) ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return dst point null")
            return }
        val dstcell = cellof(robot.robotId, scene, nextaction.box.dstcellid, nextaction.box.dstalias) ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return dst cell not found: ${nextaction.box.dstcellid}/${nextaction.box.dstalias}")
            return
        }
        if (!isReadyIORequesting(robot, dst, dstcell)) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return not ready requesting")
            return
        }

        //3 询问可用 nextaction 是否能够执行呢，是否可放呢
        val ioserver = getioserver(robot.robotId, dstcell.ioserverid) ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return none server for ${dstcell.cellname}")
            return
        }
        // Servers that accept batch storage are handled by the batch path, so the single path
        // steps aside even when requestStore is also true.
        if (IOServerProto.of(ioserver.proto)?.requestStoreBatch == true) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return proto.requestStoreBatch")
            return
        }
        if (IOServerProto.of(ioserver.proto)?.requestStore != true) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return !proto.requestStore")
            return
        }

        // 单放前置事件，可被取消
        val beforeReqPuttingEvt = IOSwapBeforeRequestPuttingEvent(robot, nextaction.box, false)
        EventBusService.raise(beforeReqPuttingEvt)
        if (beforeReqPuttingEvt.cancelled) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return IOSwapBeforeRequestPuttingEvent.cancelled")
            return
        }

        //4 检查箱子是否就绪
        val boxcode = nextaction.box.boxcode ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return boxcode null")
            return
        }
        val boxid = nextaction.box.boxid()
        val requestlogs = getiorequestlogs(robot)
        // When the cell status already reports this box ready, the attempt is marked succeeded and
        // no new request is sent, so a box is never re-requested once the I/O server confirmed it.
        if (IOCellStatusServiceV2.isReadyPuttingBox(boxid, ioserver.retryseconds)) {
            requestlogs.succeed(nextaction.opflag, boxid)
            afterdispatchthen800TryRequestPuttingLog(robot, "return ready putting $boxid")
            return
        }
        //5 检查是否需要执行 request 或 retry
        requestlogs.get(nextaction.opflag, boxid)?.let {
            // A success younger than retryseconds suppresses a repeat; after that window the box
            // may be requested again.
            if (requestlogs.succeeded(nextaction.opflag, boxid, Duration.ofSeconds(ioserver.retryseconds))) {
                afterdispatchthen800TryRequestPuttingLog(robot, "return already succeeded ${nextaction.box.boxid()}")
                return
            }
            // A request still awaiting its reply blocks a second one, so at most one outstanding
            // single-putting request exists per opflag and box.
            if (it.isStillRequesting()) {
                afterdispatchthen800TryRequestPuttingLog(robot, "return waiting reply $boxid")
                return
            }
        }
        //6 已决断，可执行请求操作啦
        do {
            // The log entry is set before the event is raised, so a callback that fires
            // synchronously already finds the pending entry it must resolve.
            requestlogs.set(nextaction.opflag, boxid)
            // Each attempt takes a fresh id from the per-robot counter; the callback carries it so
            // a reply can be matched to the attempt that produced it.
            val requestId = afterdispatchthen800TryRequestPuttingRequestId(robot).incrementAndGet()
            val requesttime = Helpers.now()
            val boxlist = getBoxList(robot)
            val dstshelfname = nextaction.box.dstshelfname

            val cbRequestPutting = { resultFlag: IORequestResultFlag, resultContent: RequestStoreResult.ResultContent ->
                afterdispatchthen800TryRequestPuttingCallback(requestId, boxcode, requestlogs, nextaction, boxid, dstshelfname, scene, robot, dstcell, requesttime, boxlist, resultFlag, resultContent)
            }

            val puttingevent = RequestPuttingEvent(
                robot.robotId,
                dstcell,
                nextaction.box,
                ioserver,
                robot.task(),
                cbRequestPutting
            )
            EventBusService.raise(puttingevent)
        } while (false)
    }

    /**
     * Assigns the boxes that follow currboxcode in boxlist to successive cells of the same shelf,
     * using allowcells in order. Example: current at index 2 and allowcells [3,5] plans index 3 to
     * "<shelf>-3" and index 4 to "<shelf>-5".
     */
    fun planOtherPuttingCells(robot: SmartAgv2403, boxlist: List<IOSwapBox>, currboxcode: String, currcell: CellInfo, allowcells: List<Int>) {
        val scene = robot.scenemodel()
        var cellindex = 0
        // If currboxcode is absent, indexOfFirst gives -1 and planning starts from the first box.
        boxlist.indexOfFirst { it.boxcode == currboxcode }.let { currindex ->
            var puttingindex = currindex + 1
            while (puttingindex < boxlist.size) {
                // Stops when the allowed cells run out; later boxes keep their previous
                // destination.
                if (cellindex >= allowcells.size) { break }
                val puttinginfo = boxlist[puttingindex]
                // Planning covers only the consecutive run of boxes bound for the same point as
                // the current cell; the first box for another point ends it.
                if (puttinginfo.dstpointid != currcell.pointid) { break }
                val plancellname = "${puttinginfo.dstshelfname}-${allowcells[cellindex]}"
                val plancell = scene.cellof(plancellname)
                // A missing cell stops planning instead of skipping, so cells stay assigned in
                // allowcells order without gaps.
                if (null == plancell) {
                    planOtherPuttingCellsLog(robot, "WARNING planned cell not found ${plancellname}")
                    break
                }
                // setup cell info into puttinginfo
                puttinginfo.dstcellid = plancell.cellid
                puttinginfo.dstalias = plancell.aliasname
                puttinginfo.dstheight = plancell.height
                puttinginfo.dstshelfid = plancell.locationid
                puttinginfo.dstshelfposx = plancell.posx
                puttinginfo.dstshelfposy = plancell.posy
                planOtherPuttingCellsLog(robot, "planning box=${puttinginfo.boxcode} cell=${plancellname}")
                cellindex += 1
                puttingindex += 1
            }
        }
    }

    fun afterdispatchthen_801_tryRequestPuttingBatch(robot: SmartAgv2403) {
        if (robot.notreadyforchas(TaskModelCode.ioswap)) { return }
        val nextaction = getWorkingTarget(robot) ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return action null")
            return
        }
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> { }
            else -> {
                afterdispatchthen801TryRequestPuttingBatchLog(robot, "return not putting")
                return
            }
        }
        //1 基本检查 属于可执行的状态 下框动作已完成 仍然有下框的任务
        val scene = robot.scenemodel()
        val state = robot.robotstate() ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return state null")
            return
        }
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        if (stacklist.isEmpty() || stacklist.first().isEmpty()) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return stacklist.first.isEmpty")
            return
        }
        if (stacklist.none { it == nextaction.box.boxcode }) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return not in stack ${nextaction.box.boxcode}")
            return
        }
        //2 询问可用 mapshelf cell 是否处于可请求状态
        val dst = scene.pointOf(nextaction.box.dstpointid) ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return dst point null")
            return
        }
        val dstcell = cellof(robot.robotId, scene, nextaction.box.dstcellid, nextaction.box.dstalias) ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return dst cell not found: ${nextaction.box.dstcellid}/${nextaction.box.dstalias}")
            return
        }
        if (!isReadyIORequesting(robot, dst, dstcell)) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return not ready requesting")
            return
        }

        //3 询问可用 nextaction 是否能够执行呢，是否可放呢
        val ioserver = getioserver(robot.robotId, dstcell.ioserverid) ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return none server for ${dstcell.cellname}")
            return
        }
        val proto = IOServerProto.of(ioserver.proto)
        // This path runs only for servers with batch storage, the complement of the check in the
        // single path.
        if (proto?.requestStoreBatch != true) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return !proto.requestStoreBatch")
            return
        }

        val dstShelfName = scene.shelfof(dstcell.locationid)?.locationName ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "WARNING dest shelf not found")
            return
        }
        val robotid = robot.robotId
        val taskid = robot.taskid()
        // While the shelf still awaits a batch-putting notify for this robot and task, no new
        // batch is requested.
        if (IOCellStatusServiceV2.isWaitingBatchPuttingNotify(dstShelfName, robotid, taskid)) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return waiting batch putting notify")
            return
        }

        //5 构造列表，过滤掉已放的
        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return boxlist.isEmpty")
            return
        }
        // Keeps boxes bound for the same cell or, case-insensitively, the same shelf, and drops
        // those already put.
        val filtered = boxlist.filter {
            (it.dstcellid == dstcell.cellid || it.dstshelfname?.equals(dstShelfName, true) == true) &&
                    !hasputted(robot, it)
        }
        // The first sorting rule whose zone covers the destination point wins; otherwise the
        // default rule applies.
        val zone = Rule56SortPuttingOrderAtIOZone.cachedlist.bysceneid(scene.info.sceneId).firstOrNull {
            it.zone.covers(dst.x, dst.y)
        } ?: gDefaultSortRule
        val puttablelist = sortPuttingBoxList(scene, dst, filtered, zone)
        if (puttablelist.isEmpty()) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return putablelist.isEmpty")
            return
        }
        val requestlogs = getiorequestlogs(robot)
        val opflag = nextaction.opflag
        val readylist = mutableListOf<Any>()
        puttablelist.forEach { box ->
            if (IOCellStatusServiceV2.isReadyPuttingBox(box.boxid())) {
                requestlogs.succeed(opflag, box.boxid())
                readylist.add(box.boxid())
            }
        }
        // Any box already reported ready ends this round without a batch request, letting the
        // putting proceed first.
        if (readylist.isNotEmpty()) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return readylist=${readylist}")
            return
        }
        // A single box with a pending reply holds back the whole batch; the return leaves the
        // outer function, not just the lambda.
        puttablelist.forEach { box ->
            requestlogs.get(opflag, box.boxid())?.let {
                if (it.isStillRequesting()) {
                    afterdispatchthen801TryRequestPuttingBatchLog(robot, "return waiting reply ${box.boxid()}")
                    return
                }
            }
        }
        val beforeReqPuttingEvt = IOSwapBeforeRequestBatchPuttingEvent(robot, puttablelist, false)
        EventBusService.raise(beforeReqPuttingEvt)
        if (beforeReqPuttingEvt.cancelled) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return IOSwapBeforeRequestBatchPuttingEvent.cancelled")
            return
        }
        do {
            // 每一条都标记 set
            puttablelist.forEach { box ->
                requestlogs.set(nextaction.opflag, box.boxid())
            }
            val requesttime = Helpers.now()
            val requestId = afterdispatchthen801TryRequestPuttingBatchRequestId(robot).incrementAndGet()
            // The callback keeps robotid, taskid and shelf name as captured now, so the reply is
            // tied to this attempt even if the robot's task changes later.
            val cbRequestPuttingBatch = { resultFlag: IORequestResultFlag ->
                afterdispatchthen801TryRequestPuttingBatchCallback(
                    requestId, puttablelist, requestlogs, nextaction, dstShelfName, robotid, taskid, requesttime, opflag, robot, resultFlag
                )
            }
            val puttingbatchevent = RequestPuttingBatchEvent(
                robot, puttablelist, ioserver, cbRequestPuttingBatch
            )
            EventBusService.raise(puttingbatchevent)
        } while (false)
        return
    }
}
