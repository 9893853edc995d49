/*
 * Pairs a door name with its state; toString prints e.g. front=OPENED.
 */
package com.galsatec.agvserver.server.pubsub.model.lift

/** 单个门的开关状态。 */
data class DoorStatusItem(
    val name: String = LiftDoors.FRONT.code,
    val status: DoorStatus = DoorStatus.UNKNOWN,
) {
    override fun toString(): String {
        return "$name=$status"
    }
}
