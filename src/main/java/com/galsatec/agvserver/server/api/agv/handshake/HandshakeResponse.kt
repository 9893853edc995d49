/*
 * Response envelope for the handshake; Content starts null until a key is supplied.
 */
package com.galsatec.agvserver.server.api.agv.handshake

import com.galsatec.agvserver.message.common.ResponseBase

data class HandshakeResponse(
    var Content: HandshakeContent? = null,
) : ResponseBase()
