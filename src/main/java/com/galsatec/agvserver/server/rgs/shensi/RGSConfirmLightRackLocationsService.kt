/*
 * Answers IOSwapQueryVirtualCellEvent by asking the RGS server for a location code for each task
 * id. The handler posts an authenticated JSON request, maps the returned task ids back to item
 * ids, and passes that item-to-cell map to the event's callback. run() raises "afterrun" only
 * once, and afterrunthen_100_hookevents hooks the handler on the event bus. The HTTP work is
 * queued on RGSNotifyService as an RGSRequest and retried there through tryRunning. When the
 * attempts end, the link state is published as an RGSLinkingStateEvent.
 */
package com.galsatec.agvserver.server.rgs.shensi

import com.galsatec.agvserver.server.alertcenter.planning.RGSLinkingStateEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.ioswap.event.IOSwapQueryVirtualCellEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rgs.BasicRGSResult
import com.galsatec.agvserver.server.rgs.RGSApi
import com.galsatec.agvserver.server.rgs.RGSApiConfig
import com.galsatec.agvserver.server.rgs.RGSRequest
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.net.NetHelper
import com.galsatec.common.strings.isJson
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import java.util.concurrent.atomic.AtomicBoolean

/**
 *the flow
① RCS requests WMS for the valid locations of light rack(光笼)
② WMS responds with one location for every task, which is handed back through the event callback
 */
object RGSConfirmLightRackLocationsService : Runnable {
    /**
     * success, message and error come from BasicRGSResult; result starts empty, so a reply without
     * that field yields no cells.
     */
    class GetLightRackEmptyLocationsResponse : BasicRGSResult() {
        var result: List<GetLightRackEmptyLocationsResultItem> = emptyList()
        override fun toString(): String {
            return "${javaClass.simpleName}(success=$success, result=$result, message=$message, error=$error)"
        }
    }

    /**
     * One task's answer; when fields are absent, taskId stays 0 and locationCode stays null, and
     * such items are skipped in the handler.
     */
    class GetLightRackEmptyLocationsResultItem {
        var taskId: Long = 0L
        var locationCode: String? = null
        override fun toString(): String {
            return "(taskId=$taskId, locationCode=$locationCode)"
        }
    }

    private fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.rgs, -1L, javaClass.simpleName, method, msg)
    }

    fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * compareAndSet lets only the first run() pass, so "afterrun" is raised once even if run() is
     * called repeatedly.
     */
    private val runflag = AtomicBoolean(false)
    override fun run() {
        if (!runflag.compareAndSet(false, true))
            return
        raise("afterrun")
    }

    fun afterrunthen_100_hookevents() {
        EventBusService.hook(IOSwapQueryVirtualCellEvent::class, ::handleIOSwapQueryVirtualCellEvent)
    }

    fun handleIOSwapQueryVirtualCellEvent(e: IOSwapQueryVirtualCellEvent) {
        logEvent(e, e)
        // Without server info or an access token the event is dropped after a log entry, and its
        // callback is never invoked.
        val ioserver = (RGSTokenService.getRGSServerInfo(e.taskinfo.caller)) ?: (run{
            logEvent(e, "return rgs server null")
           return
        })
        // The server's remark JSON supplies the API path, protocol, retry count, retry interval
        // and expiry used below.
        val config = RGSApiConfig.fromjson(ioserver.remark)
        val apipath = config[RGSApi.GetLightRackEmptyLocations]

        val accesstoken = RGSTokenService.accesstoken(e.taskinfo.caller) ?: (run{
            logEvent(e, "return access token null")
            return
        })
        val url = (config.httpproto()) + "://" + ioserver.httphost + ":" + ioserver.httpport + apipath
        // Body is {"Caller":"RCS","TaskIds":[...]} with task ids in vboxlist order.
        val datamap = MagicHelper.gson.toJson(mapOf("Caller" to "RCS", "TaskIds" to e.vboxlist.map { it.rgstaskid }))
        val headers = HttpHeaders().also {
            it["Authorization"] = "Bearer $accesstoken"
            it["Cookie"] = "Abp.TenantId=${RGSTokenService.tenantid(e.taskinfo.caller)}"
            it.contentType = MediaType.APPLICATION_JSON
        }
        logEvent(e, "url=$url datamap=${datamap} header=${headers.keys}")
        // If two vboxes share a task id, the later item id wins.
        val mapTaskid2Itemid = mutableMapOf<Long, Long>()
        e.vboxlist.forEach {
            mapTaskid2Itemid[it.rgstaskid] = it.itemid
        }
        val entity = HttpEntity<String>(datamap, headers)
        // The key text lists the task ids sorted, so the same set in any order gives the same
        // text, e.g. tl=[3, 7].
        RGSNotifyService.submit(RGSRequest(RGSApi.GetLightRackEmptyLocations, "r=${e.robot.robotId},tl=${e.vboxlist.map{it.rgstaskid}.sorted()}", config.requestMaxRetry, config.requestExpireSeconds, "agv:${e.robot.robotId}") {
            // Holds the outcome of the most recent reachability check; it stays false if the host
            // is null or no check ran.
            var reached = false
            val r = RGSNotifyService.tryRunning(
                config.requestMaxRetry,
                config.requestRetryIntervalMillis
            ) {
                // Every early exit returns true, which tryRunning counts as success, so only
                // thrown exceptions trigger another try.
                val serverhost = (ioserver.httphost) ?: (run{
                    logEvent(e, "WARNING rgs.host null")
                    return@tryRunning true
                })

                if (NetHelper.reachable(serverhost).also { reached = it }.not()) {
                    logEvent(e, "WARNING rgs.server not reachable")
                    return@tryRunning true
                }

                // Because RGSErrorHandler does not flag 500, that status returns here and fails
                // the OK check; other error statuses throw and are retried.
                val response = RGSNotifyService.getRestClient().exchange(url, HttpMethod.POST, entity, String::class.java)
                val body = response.body
                logEvent(e, "response.code=${response.statusCode} body=$body")
                if (response.statusCode != HttpStatus.OK) {
                    logEvent(e, "return response not ok")
                    return@tryRunning true
                }

                if (body.isNullOrBlank() || body.isJson().not()) {
                    logEvent(e, "WARNING body is not json")
                    return@tryRunning true
                }

                val result = MagicHelper.gson.fromJson(body, GetLightRackEmptyLocationsResponse::class.java)
                // When success is false the callback is not called. Items with no location or an
                // unknown task id are left out, e.g. task 7 → item 70 with "A1" gives {70="A1"}.
                if (result.success) {
                    val mapItemid2Cell = mutableMapOf<Long, String>()
                    result.result.forEach {
                        val cellname = it.locationCode ?: return@forEach
                        val itemid =  mapTaskid2Itemid[it.taskId] ?: return@forEach
                        mapItemid2Cell[itemid] = cellname
                    }
                    e.callback.invoke(mapItemid2Cell)
                }

                logEvent(e, "result=$result")
                return@tryRunning true
            }

            if (r.isFailure) {
                logEvent(e, "WARNING failed: ${r.exceptionOrNull()?.message}")
            }

            // The link is reported up only when tryRunning ended without an exception and the last
            // reachability check passed.
            EventBusService.raise(
                RGSLinkingStateEvent(e.robot.robotId,r.isSuccess && reached,ioserver.httphost,ioserver.httpport))
            // This Boolean goes back to RGSNotifyService and is false whenever every try threw.
            r.isSuccess && Helpers.isTrue(r.getOrNull())
        })
    }

    /**
     * Puts the robot id in the logged method name so entries can be filtered per AGV.
     */
    private fun logEvent(e: IOSwapQueryVirtualCellEvent, msg: Any?) {
        log("handleIOSwapQueryVirtualCellEvent agv:${e.robot.robotId}", msg)
    }
}
