/*
 * Describes one lift stop by scene, lift, floor, map and three point ids, and every field has a
 * default.
 */
package com.galsatec.agvserver.server.lift

import com.galsatec.agvserver.server.pubsub.model.lift.LiftDoors

data class LiftPoint(
    var sceneId: Long = 0,
    var liftNo: Int = 0,
    var floorNo: Int = 0,
    var liftPointId: Long = 0,
    var waitPointId: Long = 0,
    var exitPointId: Long = 0,
    var door: String? = null,
    var mapId: String? = null,
) {
    /**
     * Computed from door on each read, since it is a getter with no backing field.
     */
    val doorType get() = LiftDoors.of(door)
}
