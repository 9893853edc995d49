/*
 * Request message for the echo test command, carrying an optional EchoContent payload.
 */
package com.galsatec.agvserver.server.api.agv.test.echo

import com.galsatec.agvserver.message.common.RequestBase

class EchoCmd : RequestBase() {
    var Content: EchoContent? = null
}
