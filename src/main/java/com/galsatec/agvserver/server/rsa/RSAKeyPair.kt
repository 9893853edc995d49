package com.galsatec.agvserver.server.rsa

/**
 * RSA公钥私钥，Base64编码
 */
data class RSAKeyPair(
    val privateKey: String? = null,
    val publicKey: String? = null)
