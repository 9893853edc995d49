/*
 * Mutable record for one point of a scene, with position posX/posY and per-point flags; rotateFlag
 * and radarflag default to true and radarmode to 1, while every other field starts false, 0 or
 * null.
 */
package com.galsatec.agvserver.server.domain

class MapPoint {
    var pointId: Long = 0
    var pointName: String? = null
    var sceneId: Long = 0
    var posX: Double = 0.0
    var posY: Double = 0.0
    var parkFlag: Boolean = false
    var dodgeFlag: Boolean = false
    var queueFlag: Boolean = false
    var rotateFlag: Boolean = true
    var checkpointFlag: Boolean = false
    var checkpointAngles: String? = null
    var navigationFlag: Int = 0
    var radarflag: Boolean = true
    var radarmode: Int = 1
    var heading: String? = null
    var safeflag: Boolean = false
    var allowedVehicleTypes: String? = null
}
