/*
 * Maps the VDA5050 header's manufacturer string to one of four vendors. fromEnvelopeManufacturer
 * trims the input and compares it case-insensitively, so " hikrobot " yields HIK.
 */
package com.galsatec.agvserver.server.vda5050.spi

/**
 * VDA5050 **头字段识别的厂家**，由 `manufacturer` 字段值（大小写不敏感）解析。
 */
enum class Vda5050Vendor {
    SEER,
    HIK,
    /** `manufacturer` 为 zhiqian（大小写不敏感） */
    ZHIQIAN,
    /** `manufacturer` 为 `irayple`（大小写不敏感）— 华睿 */
    HUARAY;

    companion object {
        /**
         * @param manufacturer 厂商字符串；允许 **SEER**、**HikRobot**、**zhiqian**、**irayple**（大小写不敏感，两端空白忽略）；其余抛出异常。
         */
        fun fromEnvelopeManufacturer(manufacturer: String): Vda5050Vendor {
            val m = manufacturer.trim()
            // Only whole-string matches after trimming count, so a value such as "SEER Robotics"
            // falls through to error and throws IllegalStateException instead of returning a
            // vendor.
            return when {
                m.equals("HikRobot", ignoreCase = true) || m.equals("HIKROBOT", ignoreCase = true) -> HIK
                m.equals("SEER", ignoreCase = true) -> SEER
                m.equals("zhiqian", ignoreCase = true) || m.equals("ZHIQIAN", ignoreCase = true) -> ZHIQIAN
                m.equals("irayple", ignoreCase = true) -> HUARAY
                else -> error(
                    "vda_manufacturer=$manufacturer 未识别，仅支持 SEER（仙工）、HikRobot（海康）、zhiqian（智千）或 irayple（华睿）",
                )
            }
        }
    }
}
