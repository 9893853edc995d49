/*
 * Republishes the lifecycle and message callbacks of the /v1/agv/ws WebSocket endpoint on the
 * event bus, tagging each with the endpoint path and the session. Open, close and error are also
 * written to the websocket Influx table, but incoming messages are not. Open also attaches the
 * client IP taken from IPContextService.
 */
package com.galsatec.agvserver.server.websocket

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.core.IPContextService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.WebSocketClosedMsg
import com.galsatec.agvserver.server.model.WebSocketErrorMsg
import com.galsatec.agvserver.server.model.WebSocketOpenedMsg
import com.galsatec.agvserver.server.model.WebSocketPaths
import com.galsatec.agvserver.server.model.WebSocketReceivedMsg
import com.galsatec.agvserver.server.websocket.spring.HttpSessionConfigurator
import javax.websocket.OnClose
import javax.websocket.OnError
import javax.websocket.OnMessage
import javax.websocket.OnOpen
import javax.websocket.Session
import javax.websocket.server.ServerEndpoint
import org.springframework.stereotype.Controller

@ServerEndpoint(value = "/v1/agv/ws", configurator = HttpSessionConfigurator::class)
@Controller
class AGVWebsocketController {

    /**
     * All entries use -1 as the id and this class's simple name as the source, so rows are told
     * apart by the method name.
     */
    private fun info(method: String, msg: Any?) {
        val source = javaClass.simpleName
        InfluxLogger.log(InfluxTable.websocket, -1, source, method, msg)
    }

    @OnOpen
    fun onOpen(session: Session) {
        // The IP is read inside the callback, so it is whatever IPContextService holds for the
        // thread running onOpen.
        val ip = IPContextService.get()
        info("onOpen", "session=${session.id}, ip=$ip")
        EventBusService.raise(WebSocketOpenedMsg(WebSocketPaths.v1.agv_ws.path, session, ip))
    }

    @OnClose
    fun onClose(session: Session) {
        info("onClose", "session=${session.id}")
        EventBusService.raise(WebSocketClosedMsg(WebSocketPaths.v1.agv_ws.path, session))
    }

    @OnMessage
    fun onMessage(message: String, session: Session) {
        // The raw text is forwarded unparsed; parsing and replies are left to event bus
        // subscribers.
        EventBusService.raise(WebSocketReceivedMsg(WebSocketPaths.v1.agv_ws.path, session, message))
    }

    @OnError
    fun onError(session: Session, error: Throwable?) {
        // The error may be null, in which case the log shows "err=null" and the raised message
        // carries null.
        info("onError", "session=${session.id} err=${error?.message}")
        EventBusService.raise(WebSocketErrorMsg(WebSocketPaths.v1.agv_ws.path, session, error))
    }
}
