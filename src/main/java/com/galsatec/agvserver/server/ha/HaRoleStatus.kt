/*
 * Holds a snapshot of HA role state built by HaRoleService.status(); recentFailover is empty when
 * the HA gate is closed.
 */
package com.galsatec.agvserver.server.ha

class HaRoleStatus(
    val enabled: Boolean,
    val active: Boolean,
    val sideEffectAllowed: Boolean,
    val nodeIp: String,
    val quorumUrl: String,
    val lastOwner: String,
    val consecutiveFailures: Int,
    val reason: String,
    val epoch: Int,
    val recordOwner: String,
    val recentFailover: List<HaFailoverEvent> = emptyList()
)
