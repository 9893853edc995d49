/*
 * Holds the error codes a robot gained (newlist) and cleared (dellist); empty is a shared robot-0
 * sentinel.
 */
package com.galsatec.agvserver.server.alertcenter

data class ErrorChanges(
    val robotid: Long,
    val newlist: List<Int> = emptyList(),
    val dellist: List<Int> = emptyList(),
) {
    companion object {
        val empty = ErrorChanges(0L)
    }

    fun isempty(): Boolean {
        return this === empty || newlist.isEmpty() && dellist.isEmpty()
    }

    fun isnotempty(): Boolean {
        return !isempty()
    }
}
