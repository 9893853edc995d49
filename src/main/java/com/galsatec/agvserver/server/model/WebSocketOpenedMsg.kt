/*
 * Records a newly opened WebSocket session; the client IP may be null.
 */
package com.galsatec.agvserver.server.model

import javax.websocket.Session

data class WebSocketOpenedMsg(
    val basePath: String,
    val session: Session,
    val clientIP: String?
)
