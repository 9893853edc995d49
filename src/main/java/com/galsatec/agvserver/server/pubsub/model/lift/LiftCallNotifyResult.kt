/*
 * Reports a lift's number, floor and door states as a list of name/state items. Reads and writes
 * normalise the door name the same way, so "FRONT" and " front " reach one item; the LiftDoors
 * overloads and front/back helpers pass each door's code down.
 */
package com.galsatec.agvserver.server.pubsub.model.lift

/** 电梯回传结果 */
class LiftCallNotifyResult {
    var lift = 0
    var floor = 0
    var doors: List<DoorStatusItem> = emptyList()

    fun getDoorStatus(door: String): DoorStatus {
        // A blank name, or a door not yet listed, gives UNKNOWN.
        val name = normalizeDoor(door) ?: return DoorStatus.UNKNOWN
        return doors.firstOrNull { it.name == name }?.status ?: DoorStatus.UNKNOWN
    }

    fun setDoorStatus(
        door: String,
        status: DoorStatus,
    ) {
        val name = normalizeDoor(door) ?: return
        val index = doors.indexOfFirst { it.name == name }
        // Builds a new list: an existing entry is replaced at its position, a new door is
        // appended, and a blank name leaves the list unchanged.
        doors =
            if (index >= 0) {
                doors.toMutableList().apply {
                    this[index] = DoorStatusItem(name = name, status = status)
                }
            } else {
                doors + DoorStatusItem(name = name, status = status)
            }
    }

    fun getDoorStatus(door: LiftDoors): DoorStatus {
        return getDoorStatus(door.code)
    }

    fun setDoorStatus(
        door: LiftDoors,
        status: DoorStatus,
    ) {
        setDoorStatus(door.code, status)
    }

    fun getFrontDoor(): DoorStatus {
        return getDoorStatus(LiftDoors.FRONT)
    }

    fun getBackDoor(): DoorStatus {
        return getDoorStatus(LiftDoors.BACK)
    }

    fun isFrontDoorOpened(): Boolean {
        return getFrontDoor() == DoorStatus.OPENED
    }

    fun isBackDoorOpened(): Boolean {
        return getBackDoor() == DoorStatus.OPENED
    }

    private fun normalizeDoor(door: String?): String? {
        return door?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    }

    override fun toString(): String {
        return "LiftCallNotifyResult(lift=$lift, floor=$floor, doors=$doors)"
    }
}
