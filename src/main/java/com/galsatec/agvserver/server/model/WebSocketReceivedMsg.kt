/*
 * Carries text received on a WebSocket session under a base path.
 */
package com.galsatec.agvserver.server.model

import javax.websocket.Session

data class WebSocketReceivedMsg(
    val basePath: String,
    val session: Session,
    val message: String? = null
) {
    /**
     * Prints the session id instead of the Session; a null message prints as 'null'.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}(basePath='$basePath', session=${session.id}, message='$message')"
    }
}
