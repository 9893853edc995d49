/*
 * Provides two AES schemes. The byte-array pair turns the key into an AES-128 key with MD5, then
 * runs CBC with PKCS7 padding under one fixed IV, and returns Base64 of the cipher output in both
 * directions. The string pair takes the first 16 bytes of SHA-256 of the secret as the key, runs
 * CTR with a fresh random IV, and puts that IV in front of the ciphertext inside the Base64 text.
 */
package com.galsatec.agvserver.server.aes

import com.galsatec.common.hex.fromHex
import com.galsatec.common.hex.toBase64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.util.Arrays
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider

object AESHelper {
    init {
        // 加入BC provider对象，要求必须
        Security.addProvider(BouncyCastleProvider())
    }

    /**
     * The same IV serves every CBC call, so equal data under an equal key always gives equal
     * output.
     */
    private val ivBytes: ByteArray? = "2DFA6405A5641E21DACBE3A73F1BD0F8".fromHex() // 16字节 (Hex 分组)

    fun encrypt(data: ByteArray, key: ByteArray): String = aes(data, key, Cipher.ENCRYPT_MODE)
    /**
     * The result is Base64 of the recovered plaintext bytes, so the caller must decode it again.
     */
    fun decrypt(data: ByteArray, key: ByteArray): String = aes(data, key, Cipher.DECRYPT_MODE)

    fun aes(data: ByteArray, key: ByteArray, mode: Int): String {
        // 1) 把 key 做一次 MD5，得到 16 字节真正的 AES-128 密钥
        var md5Key = md5(key) // md5 返回 16 字节
        val sk = SecretKeySpec(md5Key, ALGO)

        // The "PKCS7Padding" name is looked up through the Bouncy Castle provider that init
        // registers.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val iv = IvParameterSpec(ivBytes)
        cipher.init(mode, sk, iv)
        val out = cipher.doFinal(data)
        return out.toBase64()
    }

    fun md5(data: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("MD5")
        md.reset()
        md.update(data)
        return md.digest()
    }
    private const val ALGO = "AES"
    fun toKey(secret: String): SecretKeySpec {
        // 用 SHA-256(secret) 截取前16字节
        val md = MessageDigest.getInstance("SHA-256")
        val keyBytes = md.digest(secret.toByteArray(StandardCharsets.UTF_8))
        // Shortens the 32-byte SHA-256 digest to KEY_SIZE, which is 16 bytes.
        val key128 = java.util.Arrays.copyOf(keyBytes, KEY_SIZE)
        return SecretKeySpec(key128, ALGO)
    }

    // --- CTR 模式：输出 Base64(iv+cipher) ---
    private const val TRANS = "AES/CTR/NoPadding"
    private const val KEY_SIZE = 16 // 16 => AES-128

    @Throws(Exception::class)
    fun encrypt(secret: String, plaintext: String): String {
        val cipher = Cipher.getInstance(TRANS)
        val key = toKey(secret)

        // A new IV on each call makes repeated plaintexts encrypt differently.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val ct = cipher.doFinal(plaintext.toByteArray(StandardCharsets.UTF_8))

        val out = ByteArray(iv.size + ct.size)
        System.arraycopy(iv, 0, out, 0, iv.size)
        System.arraycopy(ct, 0, out, iv.size, ct.size)
        return Base64.getEncoder().encodeToString(out)
    }

    @Throws(Exception::class)
    fun decrypt(secret: String, data: String): String {
        val raw = Base64.getDecoder().decode(data)
        // The payload is laid out as IV(16) then ciphertext, so a 20-byte payload yields 4
        // plaintext bytes. If the payload is under 16 bytes, the next copyOfRange throws.
        val iv = Arrays.copyOfRange(raw, 0, 16)
        val ct = Arrays.copyOfRange(raw, 16, raw.size)

        val cipher = Cipher.getInstance(TRANS)
        val key = toKey(secret)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        val pt = cipher.doFinal(ct)
        return String(pt, StandardCharsets.UTF_8)
    }

}
