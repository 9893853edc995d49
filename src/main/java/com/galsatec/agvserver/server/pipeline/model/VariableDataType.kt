package com.galsatec.agvserver.server.pipeline.model

/**
 * Task-scoped variable data types.
 */
enum class VariableDataType {
    INT,
    DOUBLE,
    STRING;

    /** Returns a JSON-friendly initial literal (as string). */
    fun initialValue(): String = when (this) {
        INT -> "0"
        DOUBLE -> "0.0"
        STRING -> ""
    }

    /**
     * Parse a raw string into a typed value.
     * - INT -> Long
     * - DOUBLE -> Double
     * - STRING -> String (null becomes "")
     */
    fun parseValue(raw: String?): Any? = when (this) {
        // Surrounding whitespace is trimmed, and null or non-numeric input yields null rather than
        // throwing, e.g. " 42 " gives 42L and "4.2" gives null.
        INT -> raw?.trim()?.toLongOrNull()
        DOUBLE -> raw?.trim()?.toDoubleOrNull()
        // STRING is not trimmed, so "  a " keeps its spaces.
        STRING -> raw ?: ""
    }

    companion object {
        fun parse(raw: String?): VariableDataType? {
            // Blank or null names give null; matching ignores case, so " int " resolves to INT.
            if (raw.isNullOrBlank()) return null
            val key = raw.trim()
            return values().firstOrNull { it.name.equals(key, ignoreCase = true) }
        }
    }
}
