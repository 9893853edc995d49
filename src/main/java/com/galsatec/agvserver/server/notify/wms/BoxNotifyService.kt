/*
 * Turns taking and putting commands at IO cells into reports. Box messages from the event bus
 * register a pending BoxNotifyMsg keyed by cmdNo, and a later command result with that number
 * either drops it as failed or marks it done and queues it. One daemon thread drains the queue and
 * raises beforeNotifyMsg, whose handler appends a JSON report to LesNotifyService. Nothing is
 * reported until both the hook step and the loop step have been called.
 */
package com.galsatec.agvserver.server.notify.wms

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.service.ShelfCellService
import com.galsatec.agvserver.server.event.CommandResultEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.PuttingBoxMsg
import com.galsatec.agvserver.server.model.TakingBoxMsg
import com.galsatec.agvserver.server.model.TaskStateFlag
import com.galsatec.agvserver.server.notify.les.LesNotifyMsg
import com.galsatec.agvserver.server.notify.les.LesNotifyService
import com.galsatec.agvserver.server.notify.les.LesReportMsg
import com.galsatec.common.eventing.EventHelper
import com.alibaba.druid.util.DaemonThreadFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BoxNotifyService : Runnable {

    private var bRunFlag = false


    /**
     * Commands awaiting a result, keyed by cmdNo; a repeated cmdNo replaces the earlier entry.
     */
    private val mNotifyMap = ConcurrentHashMap<Long, BoxNotifyMsg>()

    /**
     * A single thread keeps queued reports in their arrival order.
     */
    private val mNotifyExecutor: ExecutorService = Executors.newSingleThreadExecutor(
        DaemonThreadFactory(BoxNotifyService::class.java.simpleName)
    )


    /**
     * Finished messages waiting to be reported; the result handler fills it and the notify loop
     * drains it.
     */
    private val mNotifyQueue = ConcurrentLinkedQueue<BoxNotifyMsg>()


    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.les, 0, this::class.java.simpleName, method, msg)
    }


    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }



    /**
     * Only raises afterRun; the hooks and the loop start in the afterRunThen_ methods.
     */
    override fun run() {
        raise("afterRun")
    }

    fun afterRunThen_100_HookMsgs() {
        EventBusService.hook(TakingBoxMsg::class, ::handleTakingBoxMsg)
        EventBusService.hook(PuttingBoxMsg::class, ::handlePuttingBoxMsg)
        EventBusService.hook(CommandResultEvent::class, ::handleTaskResultEvent)
    }

    /**
     * Results for commands not registered here are ignored. Done moves the message to the report
     * queue, error drops it without a report, and any other flag leaves it pending.
     */
    private fun handleTaskResultEvent(e: CommandResultEvent) {

        handleTaskResultEvent_log(e.toString())
        // e.opno is matched against the cmdNo key, so removing by msg.cmdNo below removes this
        // same entry.
        val msg = mNotifyMap.get(e.opno) ?: return

        when (e.flag) {

            TaskStateFlag.done -> {
                handleTaskResultEvent_log("done $msg")
                msg.ioStatus = IOStatus.Done
                mNotifyMap.remove(msg.cmdNo)
                mNotifyQueue.offer(msg)
            }

            TaskStateFlag.error -> {
                handleTaskResultEvent_log("failed $msg")
                msg.ioStatus = IOStatus.Failed
                mNotifyMap.remove(msg.cmdNo)
            }

            else -> Unit

        }

    }

    /**
     * Cells that are not IO cells are skipped, so their results are never reported.
     */
    private fun handleTakingBoxMsg(msg: TakingBoxMsg) {
        if (!ShelfCellService.isIOCell(msg.cellNo)) return handleTakingBoxMsg_log("ignore $msg")
        // Taking is always recorded as Instock with takingFlag true; putting below is the reverse.
        mNotifyMap.put(
            msg.cmdNo, BoxNotifyMsg(
                taskId = msg.taskId,
                cmdNo = msg.cmdNo,
                cellNo = msg.cellNo,
                boxCode = msg.boxCode,
                ioFlag = IOFlag.Instock,
                takingFlag = true,
            )
        )
        handleTakingBoxMsg_log(msg.toString())
    }

    private fun handlePuttingBoxMsg(msg: PuttingBoxMsg) {
        if (!ShelfCellService.isIOCell(msg.cellNo)) return handlePuttingBoxMsg_log("ignore $msg")
        mNotifyMap.put(
            msg.cmdNo, BoxNotifyMsg(
                taskId = msg.taskId,
                cmdNo = msg.cmdNo,
                cellNo = msg.cellNo,
                boxCode = msg.boxCode,
                ioFlag = IOFlag.Outstock,
                takingFlag = false,
            )
        )
        handlePuttingBoxMsg_log(msg.toString())
    }

    fun afterRunThen_300_BeginNotifyLoop() {
        mNotifyExecutor.submit {
            toNotifyForever()
        }
    }

    /**
     * Polls without blocking and sleeps 500 ms only when the queue is empty; any exception is
     * logged and the loop carries on.
     */
    private fun toNotifyForever() {
        while (true) runCatching {
            mNotifyQueue.poll()?.also { msg ->
                toNotifyMsg(msg)
            } ?: Thread.sleep(500)
        }.onFailure { toNotifyForever_log(it) }
    }

    private fun toNotifyMsg(msg: BoxNotifyMsg) {
        toNotifyMsg_log("msg=$msg")
        raise("beforeNotifyMsg", msg)
    }


    fun beforeNotifyMsgThen_NotifyLesServer(msg: BoxNotifyMsg) {
        // Status is 6 for taking and 8 for putting, and type is 1 for Instock and 0 for Outstock,
        // so given the handlers above a taking report is 6/1 and a putting report is 8/0.
        LesNotifyService.append(
            LesNotifyMsg(
                msg.toString(),
                LesReportMsg(
                    taskId = msg.taskId,
                    status = if (msg.takingFlag) 6 else 8,
                    boxNumber = msg.boxCode,
                    type = when (msg.ioFlag) {
                        IOFlag.Instock -> 1
                        IOFlag.Outstock -> 0
                    },
                ).toJson(),
            )
        )
    }


    private fun handleTaskResultEvent_log(msg: Any?) = info("handleTaskResultEvent", msg)
    private fun handleTakingBoxMsg_log(msg: Any?) = info("handleTakingBoxMsg", msg)
    private fun handlePuttingBoxMsg_log(msg: Any?) = info("handlePuttingBoxMsg", msg)
    private fun toNotifyForever_log(msg: Any?) = info("toNotifyForever", msg)
    private fun toNotifyMsg_log(msg: Any?) = info("toNotifyMsg", msg)

}
