/*
 * Routes upstream messages from the event bus to the first handler whose accept matches the
 * sender's base path and the header path. The handler's response goes back to the same source as a
 * downstream message. If no handler matches, the source gets a NotFound error response; if the
 * handler throws, it gets an InternalServerError response carrying the exception message. run only
 * raises "afterRun" once, and afterRunThenHookSystemEvents subscribes to the bus once, so nothing
 * is dispatched before that hook. Messages whose header has no path are dropped without any reply.
 */
package com.galsatec.agvserver.server.api

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.message.common.GeneralErrorResponse
import com.galsatec.agvserver.message.common.RequestBase
import com.galsatec.agvserver.server.api.agv.handshake.HandshakeHandler
import com.galsatec.agvserver.server.api.agv.magic.MagicHandler
import com.galsatec.agvserver.server.api.agv.test.echo.TestEchoHandler
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.model.PeerDownstreamMsg
import com.galsatec.agvserver.server.model.UpstreamPassedMsg
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object APIDispatchService : Runnable {
    private val bRunFlag = AtomicBoolean(false)
    private val bHookFlag = AtomicBoolean(false)
    private var handlers: List<IApiHandler> = listOf(
        HandshakeHandler,
        MagicHandler,
        TestEchoHandler,
    )

    private fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    fun register(handler: IApiHandler) {
        synchronized(bRunFlag) {
            // Builds a new list and swaps the reference, so a dispatch iterating the old list is
            // undisturbed; added handlers come after the built-in ones.
            handlers = handlers.toMutableList().apply { add(handler) }
        }
    }

    override fun run() {
        if (!bRunFlag.compareAndSet(false, true)) {
            return
        }
        raise("afterRun")
    }

    fun afterRunThenHookSystemEvents() {
        if (!bHookFlag.compareAndSet(false, true)) {
            return
        }
        EventBusService.hook(UpstreamPassedMsg::class, ::handleUpstreamPassedMsg)
    }

    internal fun handleUpstreamPassedMsg(msg: UpstreamPassedMsg) {
        val basePath = msg.src.basePath
        val cmdPath = msg.header.path ?: return

        // The first match wins, so if two handlers accept the same path, the one earlier in the
        // list handles it.
        val handler = handlers.firstOrNull { it.accept(basePath, cmdPath) }
        if (handler == null) {
            EventBusService.raise(PeerDownstreamMsg(msg.src,
                GeneralErrorResponse.of(RequestBase().also { it.header = msg.header }, ErrorCode.NotFound)))
            return
        }

        // runCatching turns an exception from handle into an error reply instead of letting it
        // escape the bus callback.
        handler.runCatching {
            handle(ApiContext(basePath, msg.header, msg.src.message))
        }.onFailure {
            EventBusService.raise(PeerDownstreamMsg(msg.src,
                GeneralErrorResponse.of(RequestBase().also { it.header = msg.header }, ErrorCode.InternalServerError, it.message)))
        }.onSuccess {
            if (it != null) {
                EventBusService.raise(PeerDownstreamMsg(msg.src, it))
            }
        }
    }
}
