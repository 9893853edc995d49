/*
 * Groups point ids under a root id, with no duplicate ids.
 */
package com.galsatec.agvserver.server.rcs.model

data class TunnelModel(
    val rootId: Long,
    val points: MutableSet<Long> = mutableSetOf()
)
