/*
 * Holds the single Msg text that the echo test sends and gets back.
 */
package com.galsatec.agvserver.server.api.agv.test.echo

data class EchoContent(
    var Msg: String
)
