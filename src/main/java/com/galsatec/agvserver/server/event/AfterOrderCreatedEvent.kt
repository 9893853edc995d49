/*
 * Carries the bill id of a newly created order as an event.
 */
package com.galsatec.agvserver.server.event

data class AfterOrderCreatedEvent (
    val billid: Long,
)
