/*
 * ok gives a default response with code 0; fail sets both code and message.
 */
package com.galsatec.agvserver.server.areadenial

fun ok(): AreaDenialResponse = AreaDenialResponse()

fun fail(code: Int, message: String): AreaDenialResponse = AreaDenialResponse().apply {
    this.code = code
    this.message = message
}
