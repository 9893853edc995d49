/*
 * Records a WebSocket session closing under a base path.
 */
package com.galsatec.agvserver.server.model

import javax.websocket.Session

data class WebSocketClosedMsg(
    val basePath: String,
    val session: Session
) {
    /**
     * Prints only the session id, not the whole Session.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}(basePath=$basePath, session=${session.id})"
    }
}
