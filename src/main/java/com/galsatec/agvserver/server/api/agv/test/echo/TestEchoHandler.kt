/*
 * Answers the "/test/echo" command, but only when the base path is the v1 AGV websocket path. The
 * raw message is parsed into an EchoCmd. The reply header comes from header.respond(), and the
 * parsed Content is placed in an EchoRes unchanged. The client therefore gets back the same Msg it
 * sent, or null Content if the request had none.
 */
package com.galsatec.agvserver.server.api.agv.test.echo

import com.galsatec.agvserver.message.common.CommonHeader
import com.galsatec.agvserver.message.common.ResponseBase
import com.galsatec.agvserver.server.api.ApiContext
import com.galsatec.agvserver.server.api.IApiHandler
import com.galsatec.agvserver.server.model.WebSocketPaths
import com.galsatec.common.json.JsonLib

object TestEchoHandler : IApiHandler {
    private val CMD_PATH: String = "/test/echo"
    override fun accept(basePath: String, cmdPath: String): Boolean {
        return basePath == WebSocketPaths.v1.agv_ws.path && cmdPath == CMD_PATH
    }

    override fun handle(context: ApiContext): ResponseBase {
        val header = context.header

        val msg = context.message

        val cmd = JsonLib.toObject(msg, EchoCmd::class.java);

        val res = EchoRes().apply {
            this.header = header.respond()
            this.Content = cmd.Content
        }
        return res
    }

}
