package com.galsatec.common.strings

import java.util.Locale

object DoubleExtension {
    /** Fixed-point text with exactly [digits] decimals, rounded half-up, '.' as separator, no grouping. */
    fun format(v: Double, digits: Int): String = String.format(Locale.ROOT, "%.${digits}f", v)

    /**
     * Without this JvmName it would clash on the JVM with format(Double, Int).
     */
    @JvmName("formatExt")
    fun Double.format(digits: Int): String = format(this, digits)
}
