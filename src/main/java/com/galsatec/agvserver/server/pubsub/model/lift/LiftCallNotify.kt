/*
 * Carries one lift call: lift number, floor, and door and action as raw text plus a time string,
 * defaulting to the front door and the status action.
 */
package com.galsatec.agvserver.server.pubsub.model.lift

class LiftCallNotify {
    var lift: Int = 0
    var floor: Int = 0
    var door: String = LiftDoors.FRONT.code
    var action: String = LiftActions.STATUS.code
    var time: String = ""

    /**
     * Gives null when the door text matches no known door.
     */
    fun getDoorType(): LiftDoors? {
        return LiftDoors.of(door)
    }

    fun getActionType(): LiftActions? {
        return LiftActions.of(action)
    }

    override fun toString(): String {
        return "LiftCallNotify(lift=$lift, floor=$floor, door=$door, action='$action', time='$time')"
    }
}
