/*
 * Motion states with integer codes 0 to 3, in declaration order.
 */
package com.galsatec.agvserver.server.constant

enum class MovingFlags(
    val code: Int,
) {
    Stopped(0),
    Forwarding(1),
    Backwarding(2),
    Rotating(3),
}
