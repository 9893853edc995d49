/*
 * Turns a radar mode into the security JSON object, whose sensorClose array holds eight identical
 * booleans.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * 2403 固件激光数组 8 位。
 */
object HikSecuritySupport {
    const val SENSOR_CLOSE_LEN = 8

    /** 默认雷达模式 */
    const val DEFAULT_RADAR_MODE = 1

    /**
     * Radar off means the mode's radarflag is false. That result becomes every sensorClose entry,
     * so radar off closes all sensors.
     */
    fun radarOff(mode: Int): Boolean = !AgvRadarMode.fromCode(mode).radarflag

    fun sensorCloseArray(closeAll: Boolean): JsonArray =
        JsonArray().also { a -> repeat(SENSOR_CLOSE_LEN) { a.add(closeAll) } }

    /** security 对象：radarflag=false 时 sensorClose 全关，true 时全不关 */
    fun securityObjectForRadarMode(mode: Int): JsonObject =
        JsonObject().apply {
            add("sensorClose", sensorCloseArray(radarOff(mode)))
        }
}
