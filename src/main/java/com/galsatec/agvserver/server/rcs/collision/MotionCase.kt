/*
 * Speed-profile labels Movement.getMotionCase returns; Unknown makes its callers throw.
 */
package com.galsatec.agvserver.server.rcs.collision

enum class MotionCase(val code: Int) {
    Unknown(0),
    Dec(1),
    HorDec(2),
    IncDec(3),
    IncHorDec(4)
}
