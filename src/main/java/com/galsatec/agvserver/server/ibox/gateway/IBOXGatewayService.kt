/*
 * Relays taking and putting traffic between robot-side events on EventBusService and IBOX messages
 * on GlobalEventBus. Robot requests and done notifications whose server proto has a gateway flag
 * are recorded in a per-robot log under a robot/cell/box key, then republished as PublishRequest
 * payloads. Results from the IBOX side are matched to the newest logged entry with the same key,
 * type-checked, and answered through that event's fncallback. Ready flags and ready notifies are
 * turned into IOCellReady events on EventBusService. All handlers share gRequestCache, and nothing
 * flows until the hooks are registered.
 */
package com.galsatec.agvserver.server.ibox.gateway

import com.galsatec.agvserver.server.collections.ConcurrentBoundedList
import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.ibox.NotifyPuttingDoneEvent
import com.galsatec.agvserver.server.ibox.NotifyTakingDoneEvent
import com.galsatec.agvserver.server.ibox.RequestPuttingEvent
import com.galsatec.agvserver.server.ibox.RequestTakingEvent
import com.galsatec.agvserver.server.ioswap.IORequestResultFlag
import com.galsatec.agvserver.server.ioswap.RequestStoreResult
import com.galsatec.agvserver.server.ioswap.event.IOCellReadyPuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOCellReadyTakingEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.client.PublishRequest
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingDoneNotify
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingDoneNotifyResult
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingReadyNotify
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingRequest
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingRequestResult
import com.galsatec.agvserver.server.pubsub.model.share.BoxInfo
import com.galsatec.agvserver.server.pubsub.model.share.CellInfo
import com.galsatec.agvserver.server.pubsub.model.share.ServerInfo
import com.galsatec.agvserver.server.pubsub.model.taking.TakingDoneNotify
import com.galsatec.agvserver.server.pubsub.model.taking.TakingDoneNotifyResult
import com.galsatec.agvserver.server.pubsub.model.taking.TakingReadyNotify
import com.galsatec.agvserver.server.pubsub.model.taking.TakingRequest
import com.galsatec.agvserver.server.pubsub.model.taking.TakingRequestResult
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.GlobalEventBus
import com.galsatec.common.service.ServiceBase
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object IBOXGatewayService: ServiceBase() {

    /**
     * Registers all ten handlers: four for robot-side events and six for IBOX replies. None of the
     * handlers below react to bus traffic until this has run.
     */
    fun afterrunthen_100_hookevents() {
        info("afterrunthen_100_hookevents")
        EventBusService.hook(::handleRcsRequestTakingEvent)
        EventBusService.hook(::handleRcsNotifyTakingDoneEvent)
        EventBusService.hook(::handleRcsRequestPuttingEvent)
        EventBusService.hook(::handleRcsNotifyPuttingDoneEvent)

        // IBOX replies arrive on GlobalEventBus, the same bus the outgoing PublishRequest payloads
        // are raised on.
        GlobalEventBus.hook(::handleIboxTakingRequestResult)
        GlobalEventBus.hook(::handleIboxTakingReadyNotify)
        GlobalEventBus.hook(::handleIboxTakingDoneNotifyResult)

        GlobalEventBus.hook(::handleIboxPuttingRequestResult)
        GlobalEventBus.hook(::handleIboxPuttingReadyNotify)
        GlobalEventBus.hook(::handleIboxPuttingDoneNotifyResult)
    }

    // per-robot log of recent requests, dropped after 7 days without access
    private val gRequestCache = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS)
        .build<Long, ConcurrentBoundedList<Pair<String, Any>>>()

    /**
     * Guava's get with a loader creates a list bounded at 32 the first time a robot is seen, and
     * loads at most once per key under concurrent first calls. Each call also resets the seven-day
     * access timer for that robot.
     */
    fun getRequestQueue(robotID: Long): ConcurrentBoundedList<Pair<String, Any>> {
        return gRequestCache.get(robotID) { ConcurrentBoundedList(32) }
    }

    /**
     * Appends without deduplicating, so repeating the same robot/cell/box request adds another
     * entry with the same key.
     */
    fun addRequestLog(robotID: Long, key: String, value: Any) {
        val gRequestQueue = getRequestQueue(robotID)
        gRequestQueue.add(Pair(key, value))
    }

    /**
     * lastOrNull scans for the newest entry with a matching key. A done notify logged after a
     * request for the same robot, cell and box therefore shadows the request. In that case a late
     * request result finds the notify and fails its type check. Returns null when the robot's list
     * holds no such key.
     */
    fun getRequestLog(robotID: Long, key: String): Any? {
        val gRequestQueue = getRequestQueue(robotID)
        return gRequestQueue.lastOrNull { it.first == key }?.second
    }

    @Suppress("SameParameterValue")
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.ibox, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * An unknown or null proto gives a null IOServerProto, which falls back to false. The calling
     * handler then drops the event silently, without logging it.
     */
    private fun checkproto(proto: String?): Boolean {
        val p = IOServerProto.of(proto)
        return p?.gatewayFlag ?: false
    }

    /**
     * Robot asked to take a box from a cell: log the event, then publish a TakingRequest for the
     * IBOX side.
     */
    private fun handleRcsRequestTakingEvent(e: RequestTakingEvent) {
        if (!checkproto(e.serverinfo.proto))
            return
        handleRcsRequestTakingEvent_log("robotid=${e.robotid} cell=${e.cellinfo.cellid}/${e.cellinfo.aliasname} box=${e.boxinfo.boxcode} server=${e.serverinfo.proto}@${e.serverinfo.httphost}:${e.serverinfo.httpport}")
        // For example, robot 5, cell 12 and box B1 give "r=5,c=12,b=B1". A null cell id or box
        // code becomes the text "null", so it only matches a reply carrying the same nulls.
        val k = keyof(e.robotid, e.cellinfo.cellid, e.boxinfo.boxcode)
        // The event is logged before it is published, so a reply raised during publishing can
        // still find it. The logged event is also the object whose fncallback later receives the
        // result.
        addRequestLog(e.robotid, k, e)
        GlobalEventBus.raise(PublishRequest(TakingRequest().also {
            it.robotid = e.robotid
            it.cell = CellInfo.of(e.cellinfo)
            // Request payloads carry the task info in BoxInfo. The done-notify payloads below are
            // built without it.
            it.box = BoxInfo.of(e.boxinfo, e.taskInfo)
            it.server = ServerInfo.of(e.serverinfo)
        }))
    }
    private fun keyof(robotid: Long, cellid: Long?, boxcode: String?): String {
        return "r=${robotid},c=${cellid},b=${boxcode}"
    }

    /**
     * Mirrors the taking request path with PuttingRequest. The logged RequestPuttingEvent also
     * supplies the cell number used in the reply content.
     */
    private fun handleRcsRequestPuttingEvent(e: RequestPuttingEvent) {
        if (!checkproto(e.serverinfo.proto))
            return
        handleRcsRequestPuttingEvent_log("robotid=${e.robotid} cell=${e.cellinfo.cellid}/${e.cellinfo.aliasname} box=${e.boxinfo.boxcode} server=${e.serverinfo.proto}@${e.serverinfo.httphost}:${e.serverinfo.httpport}")
        val k = keyof(e.robotid, e.cellinfo.cellid, e.boxinfo.boxcode)
        addRequestLog(e.robotid, k, e)
        GlobalEventBus.raise(PublishRequest(PuttingRequest().also {
            it.robotid = e.robotid
            it.cell = CellInfo.of(e.cellinfo)
            it.box = BoxInfo.of(e.boxinfo, e.taskInfo)
            it.server = ServerInfo.of(e.serverinfo)
        }))
    }

    /**
     * Logged under the same key as the taking request. From then on it is the entry getRequestLog
     * returns for that robot, cell and box.
     */
    private fun handleRcsNotifyTakingDoneEvent(e: NotifyTakingDoneEvent) {
        if (!checkproto(e.serverinfo.proto))
            return
        val msg = "robotid=${e.robotid} cell=${e.cellinfo.cellid}/${e.cellinfo.aliasname} box=${e.boxinfo.boxcode} server=${e.serverinfo.proto}@${e.serverinfo.httphost}:${e.serverinfo.httpport}"
        handleRcsNotifyTakingDoneEvent_log(msg)
        val k = keyof(e.robotid, e.cellinfo.cellid, e.boxinfo.boxcode)
        addRequestLog(e.robotid, k, e)
        GlobalEventBus.raise(PublishRequest(TakingDoneNotify().also {
            it.robotid = e.robotid
            it.cell = CellInfo.of(e.cellinfo)
            it.box = BoxInfo.of(e.boxinfo)
            it.server = ServerInfo.of(e.serverinfo)
        }))
    }

    /**
     * Mirrors the taking-done path for putting, and likewise shadows the earlier putting request
     * in the log.
     */
    private fun handleRcsNotifyPuttingDoneEvent(e: NotifyPuttingDoneEvent) {
        if (!checkproto(e.serverinfo.proto))
            return
        val msg = "robotid=${e.robotid} cell=${e.cellinfo.cellid}/${e.cellinfo.aliasname} box=${e.boxinfo.boxcode} server=${e.serverinfo.proto}@${e.serverinfo.httphost}:${e.serverinfo.httpport}"
        handleRcsNotifyPuttingDoneEvent_log(msg)
        val k = keyof(e.robotid, e.cellinfo.cellid, e.boxinfo.boxcode)
        addRequestLog(e.robotid, k, e)
        GlobalEventBus.raise(PublishRequest(PuttingDoneNotify().also {
            it.robotid = e.robotid
            it.cell = CellInfo.of(e.cellinfo)
            it.box = BoxInfo.of(e.boxinfo)
            it.server = ServerInfo.of(e.serverinfo)
        }))
    }

    /**
     * Rebuilds the key from the reply's robot, cell and box, and looks up the logged event. A
     * missing entry or an entry of another type is only logged, and no callback fires.
     */
    private fun handleIboxTakingRequestResult(r: TakingRequestResult) {
        handleIboxTakingRequestResult_log(r)
        val k = keyof(r.robotid, r.cell?.cellid, r.box?.boxcode)
        val o = getRequestLog(r.robotid, k)
        if (o == null) {
            handleIboxTakingRequestResult_log("WARNING request not found")
            return
        }
        if (o !is RequestTakingEvent) {
            handleIboxTakingRequestResult_log("expecting RequestTakingEvent but: " + o::class.java.simpleName)
            return
        }
        // The callback runs first. Only a successful reply with readyflag set also announces that
        // the cell is ready to take from, using the alias and box code of the logged request.
        if (r.success) {
            o.fncallback(IORequestResultFlag.SUCCEEDED)
            if (r.readyflag) {
                raiseIOCellReadyTakingEvent(o.cellinfo.aliasname, o.boxinfo.boxcode)
            }
        } else {
            o.fncallback(IORequestResultFlag.FAILED)
        }
    }

    /**
     * Same lookup and type check as the taking result, but the callback also receives a
     * ResultContent describing where the box goes.
     */
    private fun handleIboxPuttingRequestResult(r: PuttingRequestResult) {
        handleIboxPuttingRequestResult_log(r)
        val k = keyof(r.robotid, r.cell?.cellid, r.box?.boxcode)
        val o = getRequestLog(r.robotid, k)
        if (o == null) {
            handleIboxPuttingRequestResult_log("WARNING request not found")
            return
        }
        if (o !is RequestPuttingEvent) {
            handleIboxPuttingRequestResult_log("expecting RequestPuttingEvent but: " + o::class.java.simpleName)
            return
        }
        if (r.success) {
            o.fncallback(IORequestResultFlag.SUCCEEDED, RequestStoreResult.ResultContent().also {
                it.iBoxResult = true
                it.containerCode = r.box?.boxcode
                // A non-blank bakcell makes the result carry only that alternate cell. A null or
                // blank bakcell falls to the else branch, which sets wait 0, the reply's cell
                // alias and the requested cell number. For example, bakcell "" with requested
                // cellno 3 gives cells [3].
                if (r.bakcell?.isNotBlank() ?: false) {
                    it.bakcell = r.bakcell
                } else {
                    it.wait = 0
                    it.locationCode = r.cell?.cellalias
                    it.cells = arrayListOf(o.cellinfo.cellno)
                }
            })
            if (r.readyflag) {
                raiseIOCellReadyPuttingEvent(o.cellinfo.aliasname, o.boxinfo.boxcode)
            }
        } else {
            // On failure the content reports wait 1 and an empty cell list. The container code and
            // location code are still taken from the reply, and either may be null.
            o.fncallback(IORequestResultFlag.FAILED, RequestStoreResult.ResultContent().also {
                it.iBoxResult = false
                it.containerCode = r.box?.boxcode
                it.locationCode = r.cell?.cellalias
                it.wait = 1
                it.cells = arrayListOf()
            })
        }
    }

    /**
     * Ready notifies are not matched against the request log and have no proto check. Every notify
     * raises a ready event for whatever cell alias and box code it carries.
     */
    private fun handleIboxTakingReadyNotify(n: TakingReadyNotify) {
        handleIboxTakingReadyNotify_log(n)
        raiseIOCellReadyTakingEvent(n.cellalias, n.boxcode)
    }

    /**
     * Shared by the ready notify and the ready flag in the request result, so both paths produce
     * the same IOCellReadyTakingEvent.
     */
    private fun raiseIOCellReadyTakingEvent(cellalias: String?, boxcode: String?) {
        raiseIOCellReadyTakingEvent_log("cell=${cellalias} box=${boxcode}")
        // The event is raised inside Helpers.launch rather than directly in this method.
        Helpers.launch {
            EventBusService.raise(IOCellReadyTakingEvent().also {
                it.cellalias = cellalias
                it.boxcode = boxcode
            })
        }
    }

    private fun handleIboxPuttingReadyNotify(n: PuttingReadyNotify) {
        handleIboxPuttingReadyNotify_log(n)
        raiseIOCellReadyPuttingEvent(n.cellalias, n.boxcode)
    }

    /**
     * Putting counterpart of raiseIOCellReadyTakingEvent, used by the putting ready notify and by
     * the putting request result.
     */
    private fun raiseIOCellReadyPuttingEvent(cellalias: String?, boxcode: String?) {
        raiseIOCellReadyPuttingEvent_log("cell=${cellalias} box=${boxcode}")
        Helpers.launch {
            EventBusService.raise(IOCellReadyPuttingEvent().also {
                it.cellalias = cellalias
                it.boxcode = boxcode
            })
        }
    }

    /**
     * Completes a taking-done notify. The type check rejects an entry for the same key that is
     * still a RequestTakingEvent.
     */
    private fun handleIboxTakingDoneNotifyResult(r: TakingDoneNotifyResult) {
        handleIboxTakingDoneNotifyResult_log(r)
        val k = keyof(r.robotid, r.cell?.cellid, r.box?.boxcode)
        val o = getRequestLog(r.robotid, k)
        if (o == null) {
            handleIboxTakingDoneNotifyResult_log("WARNING request not found")
            return
        }
        if (o !is NotifyTakingDoneEvent) {
            handleIboxTakingDoneNotifyResult_log("expecting NotifyTakingDoneEvent but: " + o::class.java.simpleName)
            return
        }
        if (r.success) {
            o.fncallback(IORequestResultFlag.SUCCEEDED)
        } else {
            o.fncallback(IORequestResultFlag.FAILED)
        }
    }

    /**
     * Completes a putting-done notify in the same way, with NotifyPuttingDoneEvent as the expected
     * type.
     */
    private fun handleIboxPuttingDoneNotifyResult(r: PuttingDoneNotifyResult) {
        handleIboxPuttingDoneNotifyResult_log(r)
        val k = keyof(r.robotid, r.cell?.cellid, r.box?.boxcode)
        val o = getRequestLog(r.robotid, k)
        if (o == null) {
            handleIboxPuttingDoneNotifyResult_log("WARNING request not found")
            return
        }
        if (o !is NotifyPuttingDoneEvent) {
            handleIboxPuttingDoneNotifyResult_log("expecting NotifyPuttingDoneEvent but: " + o::class.java.simpleName)
            return
        }
        if (r.success) {
            o.fncallback(IORequestResultFlag.SUCCEEDED)
        } else {
            o.fncallback(IORequestResultFlag.FAILED)
        }
    }

    /**
     * These wrappers tag each log line with the handler name, so every entry in the ibox Influx
     * table can be traced to its handler.
     */
    private fun handleRcsRequestTakingEvent_log(msg: Any) { info("handleRcsRequestTakingEvent", msg) }
    private fun handleRcsRequestPuttingEvent_log(msg: Any) { info("handleRcsRequestPuttingEvent", msg) }
    private fun handleRcsNotifyTakingDoneEvent_log(msg: Any) { info("handleRcsNotifyTakingDoneEvent", msg) }
    private fun handleRcsNotifyPuttingDoneEvent_log(msg: Any) { info("handleRcsNotifyPuttingDoneEvent", msg) }

    private fun handleIboxTakingRequestResult_log(msg: Any) { info("handleIboxTakingRequestResult", msg) }
    private fun handleIboxPuttingRequestResult_log(msg: Any) { info("handleIboxPuttingRequestResult", msg) }
    private fun handleIboxTakingReadyNotify_log(msg: Any) { info("handleIboxTakingReadyNotify", msg) }
    private fun raiseIOCellReadyTakingEvent_log(msg: Any) { info("raiseIOCellReadyTakingEvent", msg) }
    private fun handleIboxPuttingReadyNotify_log(msg: Any) { info("handleIboxPuttingReadyNotify", msg) }
    private fun raiseIOCellReadyPuttingEvent_log(msg: Any) { info("raiseIOCellReadyPuttingEvent", msg) }
    private fun handleIboxTakingDoneNotifyResult_log(msg: Any) { info("handleIboxTakingDoneNotifyResult", msg) }
    private fun handleIboxPuttingDoneNotifyResult_log(msg: Any) { info("handleIboxPuttingDoneNotifyResult", msg) }
}
