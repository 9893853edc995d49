/*
 * Echo test reply; its Content is the object taken from the request.
 */
package com.galsatec.agvserver.server.api.agv.test.echo

import com.galsatec.agvserver.message.common.ResponseBase

class EchoRes : ResponseBase() {
    var Content: EchoContent? = null
}
