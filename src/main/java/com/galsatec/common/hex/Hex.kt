package com.galsatec.common.hex

import java.util.Base64

/** Two lower-case hex digits per byte, no separator. */
fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/** Parses hex digits of either case; null when the text is not whole bytes of hex. */
fun String.fromHex(): ByteArray? {
    // An odd length cannot be whole bytes.
    if (length % 2 != 0) return null
    return ByteArray(length / 2) {
        val hi = Character.digit(this[2 * it], 16)
        val lo = Character.digit(this[2 * it + 1], 16)
        // This return leaves fromHex from inside the initializer, so one bad digit gives null for
        // the whole text.
        if (hi < 0 || lo < 0) return null
        (hi * 16 + lo).toByte()
    }
}

/** Standard padded Base64 without line breaks. */
fun toBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/**
 * JvmName keeps this extension from clashing on the JVM with toBase64(ByteArray) above, which has
 * the same signature.
 */
@JvmName("toBase64Bytes")
fun ByteArray.toBase64(): String = toBase64(this)
