/*
 * Holds one path of a scene, from srcId to dstId, with separate head and back settings for
 * direction flags, speed, radar, shelf direction and move mode, plus curve control points c0 and
 * c1. Speeds are kept as whole mm/s and turned into m/s only when read.
 */
package com.galsatec.agvserver.server.domain

class MapPath {
    var pathId: Long = 0
    var sceneId: Long = 0
    var srcId: Long = 0
    var dstId: Long = 0
    var maxSpeed: Long = 0
    var lockFlag: Boolean = false

    var headForwardFlag: Boolean = false
    var headBackwardFlag: Boolean = false
    var backForwardFlag: Boolean = false
    var backBackwardFlag: Boolean = false
    // speeds are stored in mm/s
    var headSpeed: Long = METER_TO_MM
    var backSpeed: Long = METER_TO_MM
    var headRadarLength: Double = 0.0
    var backRadarLength: Double = 0.0
    var headRadarMode: Int = 1
    var backRadarMode: Int = 1
    var curveflag: Boolean = false
    var c0x: Double = 0.0
    var c0y: Double = 0.0
    var c1x: Double = 0.0
    var c1y: Double = 0.0
    var allowedVehicleTypes: String? = null
    var headShelfDirection: Int? = null
    var backShelfDirection: Int? = null
    var headMoveMode: Int = 0
    var backMoveMode: Int = 0

    // converts the stored mm/s speed to m/s
    fun head_speed_meters(): Double = headSpeed.toDouble() / METER_TO_MM
    /**
     * Both operands become Double before the division, so a backSpeed of 1500 gives 1.5, not the 1
     * that Long division would give.
     */
    fun back_speed_meters(): Double = backSpeed.toDouble() / METER_TO_MM

    companion object {
        val METER_TO_MM = 1000L
    }
}
