/*
 * One failover-timing stage: wall-clock time, epoch, role transition, owner, reason and
 * milliseconds since the last active change.
 */
package com.galsatec.agvserver.server.ha

data class HaFailoverEvent(
    val wallTime: String,
    val wallEpochMs: Long,
    val stage: String,
    val epoch: Int,
    val fromActive: Boolean,
    val toActive: Boolean,
    val owner: String,
    val reason: String,
    val elapsedFromActiveChangeMs: Long,
)
