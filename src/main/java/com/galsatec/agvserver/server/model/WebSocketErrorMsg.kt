/*
 * Reports an error on a WebSocket session; the exception may be null.
 */
package com.galsatec.agvserver.server.model

import javax.websocket.Session

data class WebSocketErrorMsg(
    val basePath: String,
    val session: Session,
    val exception: Throwable? = null
)
