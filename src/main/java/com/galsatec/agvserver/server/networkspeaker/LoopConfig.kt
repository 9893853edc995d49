/*
 * Holds two mutable integers with defaults: times is 1 and gap is 2.
 */
package com.galsatec.agvserver.server.networkspeaker

data class LoopConfig(
    var times: Int = 1,
    var gap: Int = 2
)
