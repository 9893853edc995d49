/*
 * Decodes standard Base64 text into bytes, either as a call or as a String extension.
 */
package com.galsatec.common.strings

import java.util.Base64

/** Decodes standard (RFC 4648) Base64. */
fun fromBase64(text: String): ByteArray = Base64.getDecoder().decode(text)

/**
 * Without its own JVM name, this extension would clash with the top-level function, which has the
 * same signature.
 */
@JvmName("fromBase64Text")
fun String.fromBase64(): ByteArray = fromBase64(this)
