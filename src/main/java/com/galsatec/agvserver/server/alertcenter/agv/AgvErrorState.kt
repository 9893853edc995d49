/*
 * Stores a robot's last reported error codes and diffs each new report against them into added and
 * removed codes.
 */
package com.galsatec.agvserver.server.alertcenter.agv

import com.galsatec.agvserver.server.alertcenter.ErrorChanges

data class AgvErrorState(
    val robotid: Long,
    var errors: List<Int> = listOf()
) {
    fun update(errlist: List<Int>): ErrorChanges {
        val newlist = errlist.filter { it !in errors }
        val dellist = errors.filter { it !in errlist }
        if (newlist.isEmpty() && dellist.isEmpty()) {
            return ErrorChanges.empty
        }

        // Replaced only when something differs, e.g. stored [1,2] and report [2,3] give new [3],
        // removed [1].
        errors = errlist
        return ErrorChanges(robotid, newlist, dellist)
    }

}
