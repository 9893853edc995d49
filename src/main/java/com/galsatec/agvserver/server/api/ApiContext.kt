/*
 * Bundles the base path, request header and raw message text for a handler.
 */
package com.galsatec.agvserver.server.api

import com.galsatec.agvserver.message.common.CommonHeader

data class ApiContext(
    val basePath: String,
    val header: CommonHeader,
    val message: String,
)
