package com.galsatec.agvserver.server.config

import com.galsatec.agvserver.server.rsa.PKCSHelper
import com.galsatec.agvserver.server.rsa.RSAHelper
import com.galsatec.common.hex.toBase64
import com.galsatec.common.strings.fromBase64

/**
 * Server configuration, shared with the Magic module ConfigHelper. Callers need the server's RSA
 * key pair: HandshakeHandler sends config.server.rsaPublicKeyPkcs1 to the AGV, and AgvLoginService
 * decrypts the AGV register data with config.server.rsaPrivateKeyPkcs8. The pair is generated once
 * per process, when this object is first used; nothing stores it, so a restart hands out a new key
 * at the next handshake.
 */
object ConfigService {
    /**
     * Built on the first access of ConfigService, and key generation runs on the thread that makes
     * that access.
     */
    val config: AppConfig = AppConfig(ServerConfig.generate())
}

class AppConfig(val server: ServerConfig)

/**
 * Base64 keys: PKCS1 RSAPublicKey for the handshake, PKCS8 private key for RSAHelper.decryptPkcs1.
 */
class ServerConfig(
    val rsaPublicKeyPkcs1: String,
    val rsaPrivateKeyPkcs8: String,
) {
    companion object {
        fun generate(): ServerConfig {
            // The public key is Base64-decoded, converted and re-encoded. The private key string
            // is kept as returned. A null key throws NullPointerException here.
            val pair = RSAHelper.genRSAKeyPair()
            return ServerConfig(
                PKCSHelper.formatPublicKeyPKCS8ToPKCS1(pair.publicKey!!.fromBase64()).toBase64(),
                pair.privateKey!!,
            )
        }
    }
}
