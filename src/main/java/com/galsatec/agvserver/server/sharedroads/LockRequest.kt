/*
 * Holds a lock request: a numeric id and an optional road name.
 */
package com.galsatec.agvserver.server.sharedroads

data class LockRequest(val id: Long, val road: String?)
