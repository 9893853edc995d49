/*
 * Sends each outgoing reply through an ordered filter chain until one filter claims it. Two
 * event-bus handlers feed the chain. Ordinary downstream messages enter as they are, while denied
 * upstream requests are first turned into a general error response for the same peer. The handlers
 * are registered only by afterRunThenHookSystemEvents, separately from run. Failures and unclaimed
 * replies are only logged.
 */
package com.galsatec.agvserver.server.downstream

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.message.common.GeneralErrorResponse
import com.galsatec.agvserver.message.common.RequestBase
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.PeerDownstreamMsg
import com.galsatec.agvserver.server.model.UpstreamDeniedMsg
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.JsonLib
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 下行过滤器服务
 */
object DownstreamFilterService : Runnable {
    //region private
    private fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.websocket, -1L, javaClass.simpleName, method, msg)
    private fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)
    //endregion

    //region implements Runnable
    private val bRunFlag = AtomicBoolean(false)

    override fun run() {
        // The compare-and-set lets only the first call raise afterRun.
        if (!bRunFlag.compareAndSet(false, true)) return
        //region Raise afterRun
        raise("afterRun")
        //endregion
    }
    //endregion

    //region hook system events
    private val bHookFlag = AtomicBoolean(false)

    fun afterRunThenHookSystemEvents() {
        // The guard keeps repeated calls from hooking either handler twice.
        if (!bHookFlag.compareAndSet(false, true)) return
        //region Hook system events
        EventBusService.hook(PeerDownstreamMsg::class, ::handlePeerDownstreamMsg)
        EventBusService.hook(UpstreamDeniedMsg::class, ::handleUpstreamDeniedMsg)
        //endregion
    }
    //endregion

    //region UpstreamDeniedMsg
    private fun handleUpstreamDeniedMsg(msg: UpstreamDeniedMsg) {
        val result = runCatching {
            // Rebuilds the original request from its text so the error reply can be made from it;
            // a parse error falls to the failure branch.
            val request = JsonLib.toObject(msg.src.message, RequestBase::class.java) as RequestBase
            // The reply is routed back to the peer by Header.RequestSN, which GatewayHeaderFilter
            // sets only on passed messages.
            GeneralErrorResponse.of(request, msg.code, msg.hint).also { it.header?.requestSN = msg.src.sn }
        }
        // On failure only a warning is logged, and the peer gets no reply.
        if (result.isFailure) {
            handleUpstreamDeniedMsgLog("WARNING: ${result.exceptionOrNull()?.message}")
        } else {
            result.getOrNull()?.let { handleDownstream(DownstreamContext(PeerDownstreamMsg(msg.src, it))) }
        }
    }

    private fun handleUpstreamDeniedMsgLog(msg: Any?) = log("handleUpstreamDeniedMsg", msg)
    //endregion

    //region PeerDownstreamMsg
    private fun handlePeerDownstreamMsg(msg: PeerDownstreamMsg) = handleDownstream(DownstreamContext(msg))

    private fun handleDownstream(context: DownstreamContext) {
        // OK or Continue moves on to the next filter, Accepted means a filter took the message,
        // and any other code is logged with the hint and ends the chain.
        for (flt in filters) when (val code = flt.filter(context)) {
            ErrorCode.OK, ErrorCode.Continue -> continue
            ErrorCode.Accepted -> return
            else -> {
                handleDownstreamLog("WARNING: ${code.name}, ${context.hint}")
                return
            }
        }
        // Reached only if every filter passed, for example a reply whose request base path is
        // neither the RESTful nor the WebSocket path.
        handleDownstreamLog("WARNING: msg ignored, ${context.msg.response.toJSON()}")
    }

    private fun handleDownstreamLog(msg: Any?) = log("handleDownstream", msg)
    //endregion

    /**
     * 过滤器列表
     */
    private val filters = listOf<IDownstreamFilter>(
        FormatFilter,
        RestfulResponseFilter,
        WebSocketResponseFilter
    )
}
