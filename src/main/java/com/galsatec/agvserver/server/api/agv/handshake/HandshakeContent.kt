/*
 * Carries the server's configured PKCS#1 RSA public key as handshake reply content.
 */
package com.galsatec.agvserver.server.api.agv.handshake

data class HandshakeContent(
    val PublicKey: String,
)
