/*
 * Generates RSA key pairs and encrypts or decrypts strings, passing keys and ciphertext as Base64
 * text. Public keys are read as X.509 bytes and private keys as PKCS8 bytes, the encodings
 * genRSAKeyPair emits, so its output feeds the other methods directly.
 */
package com.galsatec.agvserver.server.rsa

import com.galsatec.common.hex.toBase64
import com.galsatec.common.strings.fromBase64

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Security
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

import kotlin.text.Charsets

import org.bouncycastle.jce.provider.BouncyCastleProvider

object RSAHelper {

    init {
        // Runs once, on first use of the object; registering Bouncy Castle lets the "BC" lookups
        // in encryptPkcs1 and decryptPkcs1 succeed instead of throwing NoSuchProviderException.
        Security.addProvider(BouncyCastleProvider())
    }

    fun genRSAKeyPair(): RSAKeyPair {
        val keyPairGen = KeyPairGenerator.getInstance("RSA")
        // A 1024-bit modulus yields 128-byte ciphertext, so with PKCS1 padding a plaintext may be
        // at most 128 - 11 = 117 bytes.
        keyPairGen.initialize(1024, SecureRandom())
        val keyPair = keyPairGen.generateKeyPair()
        val privateKey = keyPair.private as RSAPrivateKey
        val publicKey = keyPair.public as RSAPublicKey
        return RSAKeyPair(
            privateKey.encoded.toBase64(),
            publicKey.encoded.toBase64()
        )
    }

    /**
     * 公钥加密
     */
    fun encryptByRSAPublicKey(str: String, publicKey: String): String {
        val publicBytes = publicKey.fromBase64()
        val pubKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(publicBytes))
        // Plain "RSA" leaves mode and padding to whichever provider the lookup selects, unlike the
        // fixed transformation in encryptPkcs1.
        val cipher = Cipher.getInstance("RSA")
        cipher.init(Cipher.ENCRYPT_MODE, pubKey)
        val outStr = cipher.doFinal(str.toByteArray())
        return outStr.toBase64()
    }

    /**
     * 私钥解密
     */
    fun decryptByRSAPrivateKey(str: String, privateKey: String): String {
        val inputByte: ByteArray = str.fromBase64()
        val privateBytes = privateKey.fromBase64()
        val priKey = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(privateBytes))
        val cipher = Cipher.getInstance("RSA")
        cipher.init(Cipher.DECRYPT_MODE, priKey)
        val outStr = cipher.doFinal(inputByte)
        return String(outStr)
    }

    fun encryptPkcs1(raw: String, publicKeyPkcs8: String): String {

        val pubKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(publicKeyPkcs8.fromBase64()))
        // PKCS1 padding is randomized, so encrypting the same text twice gives different Base64,
        // and a 128-byte result encodes to 172 characters.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC")
        cipher.init(Cipher.ENCRYPT_MODE, pubKey)
        return cipher.doFinal(raw.toByteArray(Charsets.UTF_8)).toBase64()
    }

    fun decryptPkcs1(encodedBase64: String, privateKeyPcks8: String): String {

        val priKey = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(privateKeyPcks8.fromBase64()))

        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC")
        cipher.init(Cipher.DECRYPT_MODE, priKey)
        // doFinal throws if the padding does not check out, for example when the private key does
        // not match the public key used to encrypt.
        return String(cipher.doFinal(encodedBase64.fromBase64()), Charsets.UTF_8)
    }
}
