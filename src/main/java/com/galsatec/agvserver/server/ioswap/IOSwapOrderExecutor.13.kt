package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.ibox.IBOXRequestDeliversResult
import com.galsatec.agvserver.server.ibox.RequestTakingBatchEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestBatchTakingEvent
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import java.time.Duration
import java.util.concurrent.TimeUnit

object IOSwapOrderExecutor : Runnable {

    fun afterdispatchthen_401_tryRequestTakingBatch(
        robot: SmartAgv2403) {

        if (robot.notreadyforchas(TaskModelCode.ioswap)) {
            return
        }
        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return empty boxlist")
            return
        }
        val onaction = getWorkingTarget(robot)
        if (null == onaction) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return action null")
            return
        }

        when (onaction.opflag) {
            IOSwapOPFlag.ioswaptaking,
            IOSwapOPFlag.takinginside -> {}
            else -> {
                afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return not taking")
                return
            }
        }

        val scene = robot.scenemodel()
        val nextaction = onaction
        val state = robot.robotstate()
        if (null == state) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return state null")
            return
        }
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        // A box already in the robot's stack has been taken, so no request is needed for it.
        if (stacklist.any { it == nextaction.box.boxcode }) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return already in stack ${nextaction.box.boxid()}")
            return
        }

        val dst = scene.pointOf(nextaction.box.srcpointid)
        if (null == dst) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return op point null")
            return
        }
        val srccell = cellof(robot.robotId, scene, nextaction.box.srccellid, nextaction.box.srcalias)
        if (null == srccell) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return src cell not found: ${nextaction.box.srccellid}/${nextaction.box.srcalias}")
            return
        }

        // Readiness is checked against the source point and cell of the current action only, not
        // of every box in the batch.
        if (!isReadyIORequesting(robot, dst, srccell, true)) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return not ready requesting")
            return
        }

        val ioserver = getioserver(robot.robotId, srccell.ioserverid)
        if (null == ioserver) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return none server for ${srccell.cellname}")
            return
        }

        val proto = IOServerProto.of(ioserver.proto)
        // A missing or unknown protocol is treated the same as one without batch delivery support.
        if (Helpers.isNotTrue(proto?.requestDeliverBatch)) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return !proto.requestDeliverBatch")
            return
        }

        val boxbatch = gettakingbatch(robot, nextaction, boxlist)
        if (boxbatch.isEmpty()) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "WARNING return empty batch")
            return
        }
        val boxcodes = boxbatch.joinToString { it.boxcode }
        afterdispatchthen_401_tryRequestTakingBatch_log(robot, "boxbatch=${boxcodes}")

        val requestlogs = getiorequestlogs(robot)
        // If any box in the batch already succeeded within the server's retry window, or is still
        // awaiting a reply, the whole batch is skipped so no duplicate request is sent.
        for (it in boxbatch) {
            val it0 = requestlogs.get(nextaction.opflag, it.boxid())
            if (null != it0) {
                if (requestlogs.succeeded(nextaction.opflag, it.boxid(), Duration.ofSeconds(ioserver.retryseconds))) {
                    //夹取成功，不需要再申请了
                    afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return already succeeded ${boxcodes}")
                    return
                }
                if (it0.isStillRequesting()) {
                    afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return waiting reply ${boxcodes}")
                    return
                }
            }
        }

        // Listeners may cancel the request here; this runs before any request log is written, so a
        // cancelled attempt leaves no trace.
        val stbeforerequestevent = IOSwapBeforeRequestBatchTakingEvent(robot, boxlist, false)
        EventBusService.raise(stbeforerequestevent)
        if (stbeforerequestevent.cancelled) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return IOSwapBeforeRequestBatchTakingEvent.cancelled")
            return
        }

        //记录box的请求时间
        val requesttime = Helpers.now()
        // Every box is marked as requested before the event is raised, so a repeated call that
        // arrives before the callback sees the boxes as still requesting.
        boxbatch.forEach {
            requestlogs.set(nextaction.opflag, it.boxid())
            IOCellStatusServiceV2.onrequested(it.srcalias ?: "", it.boxcode, requesttime)
        }
        val taskinfo = robot.task()

        val requestevent = RequestTakingBatchEvent(
            robotid = robot.robotId,
            sceneModel = scene,
            boxlist = boxbatch,
            ioserver = ioserver, callback = {
                givenflag: IORequestResultFlag,
                result: IBOXRequestDeliversResult? ->

                when (givenflag) {
                    IORequestResultFlag.Succeeded -> {
                        //将所有box标识请求成功
                        boxbatch.forEach getboxbatch@{
                            val box = it
                            requestlogs.succeed(nextaction.opflag, box.boxid())
                            //通过box记录其来源单元格，供包装台使用
                            val cell = cellof(robot.robotId, scene, box.srccellid, box.srcalias) ?: return@getboxbatch
                            val cellname = cell.cellname ?: return@getboxbatch
                            val boxlist = IOSwapBoxListOfCell.getOrPut(cellname) { mutableListOf() }
                            // The newest box code goes to the front of the cell's list, so the
                            // list runs from newest to oldest.
                            boxlist.add(0, box.boxcode)
                            IOSwapBoxListOfCell[cellname] = boxlist
                        }

                        if (MyservicesController.isAllOfTaskExists(taskinfo)) {
                            MyservicesController.disableAll()
                        }

                        afterdispatchthen_401_tryRequestTakingBatch_log(robot, "Request.Succeeded ${boxcodes}")
                        addBox2Save_Step4_Succeeded(robot, srccell, requesttime)
                    }
                    else -> {
                        afterdispatchthen_401_tryRequestTakingBatch_log(robot, "Request.Error ${boxcodes}}")

                        // On failure only the first box of the batch is logged again, using "-"
                        // when the batch is empty.
                        requestlogs.set(nextaction.opflag, boxbatch.firstOrNull()?.boxid() ?: "-")
                        val msg = "申请夹取多箱失败${boxcodes}, ${result}"
                        EventBusService.raise(IobusEvent.ActionFailure(
                            robotId = robot.robotId,
                            point = scene.pointOf(nextaction.box.srcpointid),
                            action = nextaction.opflag.name,
                            message = msg))
                        AlarmServiceV2.raiseFailure(robot, msg)
                    }
                }
            })
        EventBusService.raise(requestevent)

    }

    /**
     * 将容器标记为请求成功，并按其来源单元格名记录到 requestMap 中
     */
    fun addBoxToRequestMap(
        robot: SmartAgv2403,
        requestLogs: IORequestMap,
        requestMap: MutableMap<String, MutableList<String>>,
        boxbatch: MutableList<IOSwapBox>,
        nextaction: IOSwapAction,
        boxcode: String,
        cause: String? = "?") {

        addBoxToRequestMap_log(robot, "box=${boxcode} cause=${cause}")

        val scene = robot.scenemodel()
        // If the code is not in the batch, nothing is marked and nothing is recorded.
        val box = boxbatch.firstOrNull({ it -> (it.boxcode == boxcode) }) ?: return
        requestLogs.succeed(nextaction.opflag, box.boxid())
        val cellname = cellof(robot.robotId, scene, box.srccellid, box.srcalias)
            ?.cellname ?: return
        // Unlike the callback in the batch request, codes are appended here, so the list runs from
        // oldest to newest.
        val list = requestMap[cellname] ?: mutableListOf<String>().also{ requestMap[cellname] = it}
        list.add(boxcode)
    }

    /**
     * 根据当前动作信息，确定应该申请的批量容器
     */
    private fun gettakingbatch(
        robot: SmartAgv2403,
        action: IOSwapAction,
        boxlist: List<IOSwapBox>): List<IOSwapBox> {

        return when(action.opflag) {
            IOSwapOPFlag.ioswaptaking,
            IOSwapOPFlag.takinginside -> {
                // The batch starts at the first untaken box whose source point matches the current
                // action; if none exists, the batch is empty.
                val indexfirst = boxlist.indexOfFirst { it.srcpointid == action.box.srcpointid && !hastaken(robot, it) }
                if (indexfirst < 0) return emptyList()
                var indexlast = indexfirst

                // Extend the run only over boxes directly following the first one with the same
                // source point, stopping at the first box from another point; with points A,A,B,A
                // and indexfirst 0, indexlast ends at 1.
                for (i in indexfirst + 1 until boxlist.size) {
                    if (boxlist[i].srcpointid == action.box.srcpointid) {
                        indexlast = i
                    } else {
                        break
                    }
                }
                // Boxes inside the run that were already taken are dropped, so the batch can be
                // shorter than the run or have gaps.
                boxlist.subList(indexfirst, indexlast + 1).filter { !hastaken(robot, it) }
            }
            else -> emptyList()
        }
    }

    /**
     * 就绪状态下检查每个 iobox 是否及时返回状态的超时时间（毫秒）
     */
    val IBOX_READY_TIMEOUT_MILLIS get() = TimeUnit.SECONDS.toMillis(RCSEnv.RCS_IBOX_TIMEOUT_SECONDS)

    /**
     * 最后一次就绪的时间，如果任务id有变化，则返回当前系统时间
     */
    private fun lastreadytimeof(
        robot: SmartAgv2403): LongArray {

        // The array holds [task id, ready time]; it starts as [0, 0] and is updated in place, so
        // callers share the same array.
        val prev = robot.require(keyoflastreadytime) { longArrayOf(0L, 0L) }
        val taskid = robot.taskid()
        // When the task id changes, the ready time is reset to now, so a new task never inherits
        // the previous task's timestamp.
        if (prev[0] == taskid) {
            return prev
        } else {
            prev[0] = taskid
            prev[1] = Helpers.now()
            return prev
        }
    }

    private fun getLastReadyTime(robot: SmartAgv2403) = lastreadytimeof(robot)[1]

    /**
     * The write goes through lastreadytimeof, so a task change first resets the pair and the new
     * time then overwrites it.
     */
    private fun setLastReadyTime(robot: SmartAgv2403, time: Long) { lastreadytimeof(robot)[1] = time }

}
