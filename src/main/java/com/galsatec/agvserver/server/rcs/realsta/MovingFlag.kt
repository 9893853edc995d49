/*
 * Step kind of a plan node: string prints FORD, BACK and SIDE as moves to a point.
 */
package com.galsatec.agvserver.server.rcs.realsta

enum class MovingFlag {
    INIT, FORD, BACK,
    SIDE,
    ROTA,
    WAIT
}
