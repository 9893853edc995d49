/*
 * Turns internal box-handling events into WMS notifications published on GlobalEventBus, and turns
 * WMS replies back into internal WmsResponseEvent objects. afterrunthen_100_hookevents must run
 * before anything flows, since it registers every handler. Each outgoing path first checks the
 * box's notifyflag and looks up a gateway server matching the task's caller; if either fails,
 * nothing is published. Taking and putting send a notify followed 500 ms later by a status update,
 * while cancel, abort and bill-accepted paths all end in toNotifyBoxStatus. Bill-accepted notices
 * share one cache that suppresses repeats for 24 hours.
 */
package com.galsatec.agvserver.server.rgs.gateway

import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.TaskTransfer
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.event.AfterMergedNewBoxesEvent
import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import com.galsatec.agvserver.server.event.AfterTakingBoxEvent
import com.galsatec.agvserver.server.event.BeforePublishToWMSAfterPuttingEvent
import com.galsatec.agvserver.server.event.BeforePublishToWMSAfterTakingEvent
import com.galsatec.agvserver.server.event.BeforePublishToWMSBoxStatusEvent
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapDataService
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.ioswap.WmsAPI
import com.galsatec.agvserver.server.ioswap.event.WmsResponseEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.client.PublishRequest
import com.galsatec.agvserver.server.pubsub.model.box.BoxReleasedNotify
import com.galsatec.agvserver.server.pubsub.model.box.BoxReleasedNotifyResult
import com.galsatec.agvserver.server.pubsub.model.box.BoxStatusNotify
import com.galsatec.agvserver.server.pubsub.model.box.BoxStatusNotifyResult
import com.galsatec.agvserver.server.pubsub.model.box.BoxTakenNotify
import com.galsatec.agvserver.server.pubsub.model.box.BoxTakenNotifyResult
import com.galsatec.agvserver.server.pubsub.model.share.BoxInfo
import com.galsatec.agvserver.server.pubsub.model.share.CellInfo
import com.galsatec.agvserver.server.pubsub.model.share.ServerInfo as ServerInfoModel
import com.galsatec.agvserver.server.rcs.event.AfterTaskAbortedEvent
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rgs.AfterIOSwapCancelledEvent
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.agvserver.server.staticrules.rules.Rule113ReportBillAccepted
import com.galsatec.common.eventing.GlobalEventBus
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**
 * Singleton holding the handlers. Its only mutable state is gAcceptedCache, which is shared by
 * every robot and task that reaches toNotifyBillAccepted.
 */
object WMSGatewayService : ServiceBase() {

    /**
     * Every *_log helper below goes through here, so entries are tagged with this object's class
     * name and a method label in the rgs table.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.rgs, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * Internal events are hooked on EventBusService and WMS reply types on GlobalEventBus; until
     * this runs, none of the handlers in this object are called.
     */
    fun afterrunthen_100_hookevents() {
        EventBusService.hook(AfterTakingBoxEvent::class, this::handleAfterTakingBoxEvent)
        EventBusService.hook(AfterPuttingBoxEvent::class, this::handleAfterPuttingBoxEvent)
        EventBusService.hook(AfterIOSwapCancelledEvent::class, this::handleAfterIOSwapCancelledEvent)
        EventBusService.hook(AfterTaskAbortedEvent::class, this::handleAfterTaskAbortedEvent)
        EventBusService.hook(AfterTaskBindingEvent::class, this::onAfterTaskBound)
        EventBusService.hook(AfterMergedNewBoxesEvent::class, this::onAfterMergedNewBoxes)

        GlobalEventBus.hook(BoxTakenNotifyResult::class, this::handleBoxTakenNotifyResult)
        GlobalEventBus.hook(BoxReleasedNotifyResult::class, this::handleBoxReleasedNotifyResult)
        GlobalEventBus.hook(BoxStatusNotifyResult::class, this::handleBoxStatusNotifyResult)
    }

    /**
     * Reloads all servers on each call and returns the first whose name equals caller ignoring
     * case and whose proto maps to an IOServerProto with gatewayFlag true. A null name, an unknown
     * proto or a null flag puts null in the list, so all { it == true } fails and the entry is
     * skipped. For example, caller "wms1" matches a server named "WMS1" only if that server is a
     * gateway.
     */
    fun getWMSServerInfo(caller: String?): ServerInfo? {
        return IServerInfoDataService.instance()
            .loadall()
            .firstOrNull {
                listOf(
                    it.name?.equals(caller, true),
                    IOServerProto.of(it.proto)?.gatewayFlag
                ).all { it == true }
            }
    }

    //AGV 提货: notify WMS of the taken box, then report EXECUTING
    fun handleAfterTakingBoxEvent(e: AfterTakingBoxEvent) {

        // The event is logged before any check, so skipped events still leave a trace.
        handleAfterTakingBoxEvent_log(e)

        if (e.boxinfo.notifyflag.not()) {
            handleAfterTakingBoxEvent_log("return box.notifyflag=false")
            return
        }

        // With no matching gateway, neither the notify nor the delayed EXECUTING status is sent.
        val server = getWMSServerInfo(e.taskinfo.caller)
        if (server == null) {
            handleAfterTakingBoxEvent_log("return none wms")
            return
        }

        // The copies are handed to BeforePublishToWMSAfterTakingEvent, and the notify is built
        // from these same objects after that raise, not from e.boxinfo and e.cell.
        val box = e.boxinfo.copy()
        val cell = e.cell.copy()

        EventBusService.raise(
            BeforePublishToWMSAfterTakingEvent(e.robot, box, cell)
        )

        val notify = BoxTakenNotify().also {
            it.robotid = e.robot.robotId
            it.cell = CellInfo.of(cell)
            it.box = BoxInfo.of(box, e.taskinfo)
            it.server = ServerInfoModel.of(server)
        }

        handleAfterTakingBoxEvent_log(
            "publish BoxTakenNotify server=${server.name}/${server.httphost}:${server.httpport}"
        )
        GlobalEventBus.raise(
            PublishRequest(notify)
        )

        // The EXECUTING status is scheduled 500 ms after the notify is raised, not raised at once.
        // The closure reuses the box, cell and server captured in this call.
        TimerService.delay(500) {
            val status = BoxStatusNotify().also {
                it.robotid = e.robot.robotId
                it.box = BoxInfo.of(box, e.taskinfo)
                it.cell = CellInfo.of(cell)
                it.server = ServerInfoModel.of(server)
                it.status = "EXECUTING"
            }
            GlobalEventBus.raise(PublishRequest(status))
        }

    }

    //AGV 放货: notify WMS of the released box, then report COMPLETE
    fun handleAfterPuttingBoxEvent(e: AfterPuttingBoxEvent) {

        // Follows the same steps as the taking handler but raises
        // BeforePublishToWMSAfterPuttingEvent, sends BoxReleasedNotify and then COMPLETE.
        handleAfterPuttingBoxEvent_log(e)

        if (e.boxinfo.notifyflag.not()) {
            handleAfterPuttingBoxEvent_log("return box.notifyflag=false")
            return
        }

        val server = getWMSServerInfo(e.taskinfo.caller)
        if (server == null) {
            handleAfterPuttingBoxEvent_log("return none wms")
            return
        }

        val box = e.boxinfo.copy()
        val cell = e.cell.copy()

        EventBusService.raise(
            BeforePublishToWMSAfterPuttingEvent(e.robot, box, cell)
        )

        val notify = BoxReleasedNotify().also {
            it.robotid = e.robot.robotId
            it.cell = CellInfo.of(cell)
            it.box = BoxInfo.of(box, e.taskinfo)
            it.server = ServerInfoModel.of(server)
        }

        handleAfterPuttingBoxEvent_log(
            "publish BoxReleasedNotify server=${server.name}/${server.httphost}:${server.httpport}"
        )
        GlobalEventBus.raise(
            PublishRequest(notify)
        )

        // As on the taking side, the status goes out 500 ms after the notify, here with COMPLETE.
        TimerService.delay(500) {
            //任务完成
            val status = BoxStatusNotify().also {
                it.robotid = e.robot.robotId
                it.box = BoxInfo.of(box, e.taskinfo)
                it.cell = CellInfo.of(cell)
                it.server = ServerInfoModel.of(server)
                it.status = "COMPLETE"
            }
            GlobalEventBus.raise(PublishRequest(status))
        }

    }

    fun handleAfterIOSwapCancelledEvent(e: AfterIOSwapCancelledEvent) {

        // Checks the flag here so the skip is logged with the box id, which toNotifyBoxCancelled's
        // own silent check would not do.
        if (e.boxinfo.notifyflag.not()) {
            handleAfterIOSwapCancelledEvent_log(e, "return box.notifyflag=false")
            return
        }

        toNotifyBoxCancelled(e.taskinfo, e.boxinfo, e.robot.robotId)
    }

    /**
     * Sends status CANCEL. robotid defaults to 0 for callers with no robot, such as the
     * aborted-task path.
     */
    fun toNotifyBoxCancelled(
        task: TaskInfo,
        boxinfo: IOSwapBox,
        robotid: Long = 0) {

        if (boxinfo.notifyflag.not()) {
            return
        }

        toNotifyBoxStatus(task, boxinfo, "CANCEL", robotid)
    }

    /**
     * The shared end point for CANCEL and ACCEPTED. notifyflag is checked again here so every
     * caller is covered, even those that already checked it.
     */
    fun toNotifyBoxStatus(
        task: TaskInfo,
        boxinfo: IOSwapBox,
        status: String,
        robotid: Long = 0,
    ) {

        toNotifyBoxStatus_log(boxinfo,
            "begin status=$status caller=${task.caller} notifyflag=${boxinfo.notifyflag}")

        if (boxinfo.notifyflag.not()) {
            toNotifyBoxStatus_log(boxinfo, "return box.notifyflag=false")
            return
        }

        val server = getWMSServerInfo(task.caller)
        if (server == null) {
            toNotifyBoxStatus_log(boxinfo, "return none wms for task=${task.taskId}")
            return
        }

        // The copy goes to BeforePublishToWMSBoxStatusEvent together with status and robot id, and
        // the notify below is built from that copy.
        val box = boxinfo.copy()
        EventBusService.raise(
            BeforePublishToWMSBoxStatusEvent(task, box, status, robotid)
        )

        val notify = BoxStatusNotify().also {
            it.robotid = robotid
            it.box = BoxInfo.of(box, task)
            // No live cell is available here, so the cell is built from the box's destination.
            // cellname and cellalias both take dstalias.
            it.cell = CellInfo().also { c ->
                c.cellid = box.dstcellid
                c.cellname = box.dstalias
                c.cellalias = box.dstalias
            }
            it.server = ServerInfoModel.of(server)
            it.status = status
        }


        // Logs the whole notify object, which makes the final payload visible for this path.
        toNotifyBoxStatus_log(boxinfo, notify)

        GlobalEventBus.raise(PublishRequest(notify))
    }

    /**
     * An ioswap task reports CANCEL for each of its flagged boxes. A transfer task reports one box
     * converted from its TaskTransfer row. Any other modelCode is only logged. No robot id is
     * passed, so these notices carry 0.
     */
    fun handleAfterTaskAbortedEvent(e: AfterTaskAbortedEvent) {

        val task = e.task

        when (task.modelCode) {
            "ioswap" -> {

                handleAfterTaskAbortedEvent_log(task)

                IOSwapDataService.instance()
                    .loadboxlist(task.taskId)
                    .forEach { boxinfo ->
                        if (boxinfo.notifyflag) {
                            toNotifyBoxCancelled(e.task, boxinfo)
                        }
                    }
            }
            "transfer" -> {

                handleAfterTaskAbortedEvent_log(task)

                val transfer = TaskTransfer.getByTaskID(task.taskId)

                // A missing transfer row ends the handler with a warning and sends no cancel.
                if (transfer == null) {
                    handleAfterTaskAbortedEvent_log("WARNING task_transfer(${task.taskId}) not found")
                    return
                }

                toNotifyBoxCancelled(e.task, transfer.toBox())
            }
            else -> {
                //not concerned
                handleAfterTaskAbortedEvent_log("WARNING task.modelcode=${task.modelCode}")
            }
        }
    }

    /**
     * Replies become WmsResponseEvent tagged with the WmsAPI that produced them. A missing box
     * gives a null boxcode and wmstaskid 0; a missing cell gives cellid 0 and a null alias.
     */
    fun handleBoxTakenNotifyResult(r: BoxTakenNotifyResult) {

        handleBoxTakenNotifyResult_log(r)

        val event = WmsResponseEvent(
            r.success,
            r.message,
            WmsAPI.BoxTakenNotify,
            r.robotid,
            r.box?.boxcode,
            r.box?.wmstaskid ?: 0,
            r.cell?.cellid ?: 0,
            r.cell?.cellalias,
        )

        EventBusService.raise(event)
    }

    /**
     * A released-box reply is tagged WmsAPI.BoxPuttedNotify.
     */
    fun handleBoxReleasedNotifyResult(r: BoxReleasedNotifyResult) {

        handleBoxReleasedNotifyResult_log(r)

        val event = WmsResponseEvent(
            r.success,
            r.message,
            WmsAPI.BoxPuttedNotify,
            r.robotid,
            r.box?.boxcode,
            r.box?.wmstaskid ?: 0,
            r.cell?.cellid ?: 0,
            r.cell?.cellalias,
        )

        EventBusService.raise(event)
    }

    /**
     * This is the only reply of the three whose status is forwarded into the event.
     */
    fun handleBoxStatusNotifyResult(r: BoxStatusNotifyResult) {

        handleBoxStatusNotifyResult_log(r)

        val event = WmsResponseEvent(
            r.success,
            r.message,
            WmsAPI.TaskStatusNotify,
            r.robotid,
            r.box?.boxcode,
            r.box?.wmstaskid ?: 0,
            r.cell?.cellid ?: 0,
            r.cell?.cellalias,
            r.status,
        )

        EventBusService.raise(event)
    }

    /**
     * Runs only when rule 113 is enabled for the robot's scene. Each box in the robot's IOSwap
     * list then gets an ACCEPTED notice for the robot's current task.
     */
    fun onAfterTaskBound(e: AfterTaskBindingEvent) {

        if (Rule113ReportBillAccepted.isEnabled(e.robot.info.sceneId).not()) {
            return
        }

        IOSwapOrderExecutor.getBoxList(e.robot).forEach { box ->
            toNotifyBillAccepted(
                e.robot.robotId,
                e.robot.taskid(),
                box,
                e.robot.info.sceneId)
        }
    }

    /**
     * Returns early with a warning when the task id has no TaskInfo, so nothing is cached for it.
     */
    fun toNotifyBillAccepted(robotId: Long,
                             taskId: Long,
                             box: IOSwapBox,
                             sceneId: Long = 0) {

        val task: TaskInfo = TaskInfoService.get(taskId)
            ?: run {
                toNotifyBillAccepted_log(robotId,
                    taskId,
                    box,
                    "WARNING: task not found")
                return
            }

        // A positive sceneId from the caller wins; 0 or less falls back to the task's scene. For
        // example, sceneId 0 with task.sceneId 5 checks the rule for scene 5.
        val sid = if (sceneId > 0) sceneId else task.sceneId

        if (Rule113ReportBillAccepted.isEnabled(sid).not()) return

        // A key already marked true means this task/box/rgs-task combination was accepted within
        // the cache lifetime, so the notice is dropped.
        val key = getAcceptedKey(taskId, box)
        if (gAcceptedCache.getIfPresent(key) == true) {
            toNotifyBillAccepted_log(robotId,
                taskId,
                box,
                "WARNING: duplicate notification")
            return
        }

        // The key is stored before toNotifyBoxStatus runs. If that call returns early because of
        // the flag or a missing gateway, later attempts with the same key within 24 hours are
        // still dropped.
        gAcceptedCache.put(key, true)

        toNotifyBillAccepted_log(
            robotId,
            taskId,
            box,
            "src=${box.srcalias} " +
                    "dst=${box.dstalias} " +
                    "status=ACCEPTED " +
                    "scene=${sid}"
        )

        toNotifyBoxStatus(task,
            box,
            "ACCEPTED",
            robotId)
    }

    /**
     * Combines the task id, box code and rgstaskid. For example, task 42, box "B7" and rgstaskid 3
     * give "42:B7:3", while the same box under rgstaskid 4 gets its own key.
     */
    fun getAcceptedKey(
        taskid: Long,
        box: IOSwapBox): String {
        return "$taskid:${box.boxcode}:${box.rgstaskid}"
    }

    /**
     * Entries expire 24 hours after being written, after which the same key can trigger another
     * ACCEPTED notice.
     */
    private val gAcceptedCache: Cache<String, Boolean> = CacheBuilder
        .newBuilder()
        .expireAfterWrite(24, TimeUnit.HOURS)
        .build()

    /**
     * Reports only the newly merged boxes. Boxes already covered by onAfterTaskBound for the same
     * task hit the cache and are skipped.
     */
    fun onAfterMergedNewBoxes(e: AfterMergedNewBoxesEvent) {

        if (Rule113ReportBillAccepted.isEnabled(e.robot.info.sceneId).not()) {
            return
        }

        e.boxes.forEach { box ->

            toNotifyBillAccepted(
                e.robot.robotId,
                e.robot.taskid(),
                box,
                e.robot.info.sceneId
            )
        }
    }

    private fun handleAfterTakingBoxEvent_log(msg: Any?) {
        info("handleAfterTakingBoxEvent", msg)
    }

    private fun handleAfterPuttingBoxEvent_log(msg: Any?) {
        info("handleAfterPuttingBoxEvent", msg)
    }

    /**
     * The box id goes into the method label so entries for different boxes can be told apart.
     */
    private fun handleAfterIOSwapCancelledEvent_log(e: AfterIOSwapCancelledEvent, msg: Any?) {

        info("handleAfterIOSwapCancelledEvent ${e.boxinfo.boxid()}", msg)
    }

    private fun toNotifyBoxStatus_log(boxinfo: IOSwapBox, msg: Any?) {
        info("toNotifyBoxStatus ${boxinfo.boxid()}", msg)
    }

    private fun handleAfterTaskAbortedEvent_log(msg: Any?) {
        info("handleAfterTaskAbortedEvent", msg)
    }

    private fun handleBoxTakenNotifyResult_log(msg: Any?) {
        info("handleBoxTakenNotifyResult", msg)
    }

    private fun handleBoxReleasedNotifyResult_log(msg: Any?) {
        info("handleBoxReleasedNotifyResult", msg)
    }

    private fun handleBoxStatusNotifyResult_log(msg: Any?) {
        info("handleBoxStatusNotifyResult", msg)
    }

    /**
     * Robot, task and box ids go into the label so warnings about a missing task or a duplicate
     * can be traced to one box.
     */
    private fun toNotifyBillAccepted_log(robotId: Long,
                                         taskId: Long,
                                         box: IOSwapBox,
                                         msg: Any?) {
        info("toNotifyBillAccepted robot=$robotId task=$taskId box=${box.boxid()}", msg)
    }


}
