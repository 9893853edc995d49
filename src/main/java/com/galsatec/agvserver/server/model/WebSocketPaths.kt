/*
 * Groups WebSocket endpoint paths by API version.
 */
package com.galsatec.agvserver.server.model

object WebSocketPaths{

    enum class v1(val path: String) {
        agv_ws("/v1/agv/ws")
    }
}
