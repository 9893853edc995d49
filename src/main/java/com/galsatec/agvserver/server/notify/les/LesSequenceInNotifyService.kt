/*
 * Turns sequence-in events into LES report messages. run raises afterRun, and
 * afterRunThen_100_HookSystemEvent registers handlers for car-arrive and task-done events on the
 * event bus. Each handler logs the event, builds a LesReportMsg with its status code and stock
 * type, and queues the JSON through LesNotifyService.append.
 */
package com.galsatec.agvserver.server.notify.les

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.notify.les.seqin.SeqinChasArriveEvent
import com.galsatec.agvserver.server.notify.les.seqin.SeqinTaskDoneEvent
import com.galsatec.agvserver.server.notify.wms.BoxNotifyMsg
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * LES入库消息队列
 */
object LesSequenceInNotifyService : Runnable {

    private val mNotifyMap = ConcurrentHashMap<Long, BoxNotifyMsg>()

    private fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.les, 0L, this::class.java.simpleName, method, msg)
    }

    /**
     * There is no guard here, so each call raises afterRun again.
     */
    override fun run() {
        raise("afterRun")
    }

    fun afterRunThen_100_HookSystemEvent() {
        // Each handler runs when the event bus delivers an event of that class.
        EventBusService.hook(SeqinChasArriveEvent::class) { handleSeqinChasArriveEvent(it) }
        EventBusService.hook(SeqinTaskDoneEvent::class) { handleSeqinTaskDoneEvent(it) }
    }

    private fun handleSeqinChasArriveEvent(e: SeqinChasArriveEvent) {
        info(::handleSeqinChasArriveEvent.name, e)
        LesNotifyService.append(
            LesNotifyMsg(
                e.toString(),
                LesReportMsg(e.taskId, LesReportMsg.STATUS_CHAS_ARRIVE, type = if(e.takingFlag) LesReportMsg.TYPE_STOCK_IN else LesReportMsg.TYPE_STOCK_OUT).toJson()
            )
        )
    }

    private fun handleSeqinTaskDoneEvent(e: SeqinTaskDoneEvent) {
        info(::handleSeqinTaskDoneEvent.name, e)
        LesNotifyService.append(
            LesNotifyMsg(
                e.toString(),
                LesReportMsg(e.taskId, LesReportMsg.STATUS_TASK_DONE, type = if(e.takingFlag) LesReportMsg.TYPE_STOCK_IN else LesReportMsg.TYPE_STOCK_OUT).toJson()
            )
        )
    }
}
