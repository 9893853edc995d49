/*
 * Extracts one IO word from raw data or a fallback value, optionally masks it, then tests it
 * against an expected value with an IoCompare operator; match chains actualWord into compare.
 */
package com.galsatec.agvserver.server.pipeline.config

/** 站点 IO 匹配/取值。 */
object IoComparator {

    /**
     * 取配置位的实际值：数据非空时取 [StationIoConfig.wordIndex] 处的字（越界落回首字），否则用 [value]；
     * 有 mask 时按位与。缺数 → null。
     */
    fun actualWord(
        raw: List<Long>,
        value: Long?,
        cfg: StationIoConfig,
    ): Long? {
        // A non-empty raw list wins even when value is set, e.g. raw=[5,7] with wordIndex=3 falls
        // back to 5; null results only from an empty list with null value.
        val actual = (if (raw.isNotEmpty()) raw.getOrNull(cfg.wordIndex) ?: raw.firstOrNull() else value) ?: return null
        val mask = cfg.mask
        // Example: actual 0b1011 with mask 0b0010 yields 2, which is then compared.
        return if (mask != null) actual and mask else actual
    }

    /** 当前 IO 数据是否匹配 [StationIoConfig]（按 wordIndex 取位 + mask + 比较符）。无数 → false。 */
    fun match(
        raw: List<Long>,
        value: Long?,
        cfg: StationIoConfig,
    ): Boolean {
        val actual = actualWord(raw, value, cfg) ?: return false
        return compare(actual, cfg.compare, cfg.expected)
    }

    fun compare(actual: Long, op: IoCompare, expected: Long): Boolean = when (op) {
        IoCompare.EQ -> actual == expected
        IoCompare.NE -> actual != expected
        IoCompare.GT -> actual > expected
        IoCompare.GE -> actual >= expected
        IoCompare.LT -> actual < expected
        IoCompare.LE -> actual <= expected
    }
}
