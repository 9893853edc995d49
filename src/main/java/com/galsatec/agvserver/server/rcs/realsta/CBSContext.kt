/*
 * Holds a volatile done flag that threads can set and read.
 */
package com.galsatec.agvserver.server.rcs.realsta

data class CBSContext(@Volatile var done: Boolean = false)
