/*
 * Mutable event holding a cancelled flag that starts as false.
 */
package com.galsatec.agvserver.server.taskinfo

data class BeforeAbortProcessingBillsEvent(var cancelled: Boolean = false)
