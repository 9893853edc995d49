/*
 * accept routes a message by base and command paths, and handle builds its reply.
 */
package com.galsatec.agvserver.server.api

import com.galsatec.agvserver.message.common.ResponseBase

interface IApiHandler {
    fun accept(basePath: String, cmdPath: String): Boolean

    fun handle(context: ApiContext): ResponseBase
}
