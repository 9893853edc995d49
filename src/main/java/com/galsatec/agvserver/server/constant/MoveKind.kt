/*
 * Movement kinds with display labels; none marks an illegal pose and is the only kind that is not
 * movable.
 */
package com.galsatec.agvserver.server.constant

enum class MoveKind(
    val label: String
) {
    forward("前进"),
    backward("后退"),
    sideForward("侧向前移"),
    sideBackward("侧向后移"),
    none("姿态非法");

    fun isSide(): Boolean = this == sideForward || this == sideBackward
    fun movable(): Boolean = this != none
}
