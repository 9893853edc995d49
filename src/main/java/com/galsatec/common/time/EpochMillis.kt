package com.galsatec.common.time

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** Epoch milliseconds as local date-time in the system default zone. */
fun ofEpochMillis(millis: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())

/**
 * Without this JvmName it would have the same JVM signature as ofEpochMillis(Long).
 */
@JvmName("ofEpochMillisExt")
fun Long.ofEpochMillis(): LocalDateTime = ofEpochMillis(this)
