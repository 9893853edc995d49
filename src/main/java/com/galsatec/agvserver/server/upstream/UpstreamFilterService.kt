/*
 * Subscribes to PeerUpstreamMsg on the event bus and passes each message through the filters in
 * list order. Depending on the outcome, it publishes either UpstreamDeniedMsg or
 * UpstreamPassedMsg. run raises the afterRun event at most once. The hooking step registers the
 * handler at most once, and the activation step calls each filter's run, logging any failure and
 * continuing.
 */
package com.galsatec.agvserver.server.upstream

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.PeerUpstreamMsg
import com.galsatec.agvserver.server.model.UpstreamDeniedMsg
import com.galsatec.agvserver.server.model.UpstreamPassedMsg
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 上行过滤器服务。
 *
 * 对上行报文进行解析再过滤。
 */
object UpstreamFilterService: Runnable {
    /**
     * This flag keeps run from raising afterRun twice.
     */
    private val bRunFlag  = AtomicBoolean(false)
    /**
     * This flag keeps the handler from being registered on the bus twice.
     */
    private val bHookFlag = AtomicBoolean(false)

    /**
     * 拦截器列表。
     *
     * 拦截器可自定义规则对上行数据进行拦截。
     */
    private val filters = listOf<IUpstreamFilter>(
        HaStandbyUpstreamFilter,
        FormatFilter,
        GatewayHeaderFilter)

    private fun info(method: String, msg: Any?) =
        InfluxLogger.log(InfluxTable.root, 0L, javaClass.simpleName, method, msg)

    private fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)

    override fun run() {
        if (!bRunFlag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    fun afterRunThen_100_toHookMessageEvents() {
        logToHookMessageEvents("begin")
        // The "begin" line is logged even on a repeated call that then returns here.
        if (!bHookFlag.compareAndSet(false, true)) return

        EventBusService.hook(PeerUpstreamMsg::class, ::handlePeerUpstreamMsg)
    }

    fun afterRunThen_200_toActivateFilters() {
        logToActivateFilters("begin")
        filters.forEach { f ->
            logToActivateFilters("filter=${f::class.java.simpleName}")
            // A filter whose run throws is logged with up to 20 stack frames, and the remaining
            // filters are still activated.
            kotlin.runCatching { f.run() }.onFailure { e ->
                logToActivateFilters("WARNING failed activating ${f::class.java.simpleName}")
                e.stackTrace.take(20).forEach { logToActivateFilters(it) }
            }
        }
    }

    private fun handlePeerUpstreamMsg(e: PeerUpstreamMsg) {
        val ctx = UpstreamContext(e.basePath, e.peerID, e.sn, e.message)
        // Order matters here: the HA check rejects a message before any parsing, and FormatFilter
        // must fill json and header before GatewayHeaderFilter reads them.
        for (f in filters) {
            when (val code = f.filter(ctx)) {
                ErrorCode.OK       -> continue
                ErrorCode.Continue -> continue
                // Accepted skips the remaining filters, but json and header are still required
                // below.
                ErrorCode.Accepted -> break
                else               -> {
                    // Any other code, such as ServiceUnavailable, is forwarded together with the
                    // hint that the rejecting filter set.
                    EventBusService.raise(UpstreamDeniedMsg(e, code, ctx.hint))
                    return
                }
            }
        }

        // This guards against a filter chain that ended without FormatFilter storing the JSON.
        val json = ctx.json ?: run {
            EventBusService.raise(UpstreamDeniedMsg(e, ErrorCode.BadRequest, "bad json"))
            return
        }

        ctx.header.let { header ->
            if (header == null) {
                EventBusService.raise(UpstreamDeniedMsg(e, ErrorCode.BadRequest, "bad header"))
            } else {
                EventBusService.raise(UpstreamPassedMsg(e, json, header))
            }
        }
    }


    private fun logToHookMessageEvents(msg: Any?) = info("toHookMessageEvents", msg)
    private fun logToActivateFilters(msg: Any?) = info("toActivateFilters", msg)
}
