/*
 * Comparison operators for IO word matching, parsed leniently from configuration text.
 */
package com.galsatec.agvserver.server.pipeline.config

/** IO 字匹配比较符（等于/不等于/大于/大于等于/小于/小于等于）。 */
enum class IoCompare {
    EQ, NE, GT, GE, LT, LE;

    companion object {
        /** 按名称解析（忽略首尾空白与大小写）；空或未识别 → EQ。 */
        fun parse(raw: String?): IoCompare {
            // Null, blank or unrecognised text all yield EQ; " ge " parses to GE.
            val key = raw?.trim()?.uppercase() ?: return EQ
            if (key.isEmpty()) return EQ
            return entries.firstOrNull { it.name == key } ?: EQ
        }
    }
}
