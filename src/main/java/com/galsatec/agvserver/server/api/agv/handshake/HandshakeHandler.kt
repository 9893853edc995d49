/*
 * Answers the handshake command on the AGV websocket path. It returns the PKCS#1 RSA public key
 * from the server config, wrapped in a response whose header is derived from the request header.
 */
package com.galsatec.agvserver.server.api.agv.handshake

import com.galsatec.agvserver.message.common.ResponseBase
import com.galsatec.agvserver.server.api.ApiContext
import com.galsatec.agvserver.server.api.IApiHandler
import com.galsatec.agvserver.server.config.ConfigService
import com.galsatec.agvserver.server.model.WebSocketPaths

object HandshakeHandler : IApiHandler {
    private const val CMD_PATH = "/handshake"

    override fun accept(basePath: String, cmdPath: String): Boolean {
        return basePath == WebSocketPaths.v1.agv_ws.path && cmdPath == CMD_PATH
    }

    override fun handle(context: ApiContext): ResponseBase {
        return HandshakeResponse(
            HandshakeContent(
                ConfigService.config.server.rsaPublicKeyPkcs1
            )
        ).apply {
            // The reply header comes from the request header's respond(), so the reply is tied to
            // the incoming request.
            header = context.header.respond()
        }
    }
}
