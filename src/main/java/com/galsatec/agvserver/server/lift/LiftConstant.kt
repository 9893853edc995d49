/*
 * Holds a shared floor-number constant for lift code, fixed at compile time.
 */
package com.galsatec.agvserver.server.lift

object LiftConstant {
    const val INVALID_FLOOR_NO = -999
}
