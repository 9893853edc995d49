/*
 * Keeps the box-and-action pairs a task has done as strings in a set, so a repeated append changes
 * nothing.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.constant.AgvActionFlag

/**
 * 记录料箱的放取操作
 */
data class CellIOLogs(
    val taskid:Long,
    val logs:MutableSet<String> = mutableSetOf<String>(),
){
    fun contains(box: String?, flag: AgvActionFlag): Boolean {
        return logs.contains(keyof(box, flag))
    }

    fun append(box: String?, flag: AgvActionFlag) {
        logs.add(keyof(box,flag))
    }

    /**
     * A null box yields the flag text followed by null.
     */
    fun keyof(box: String?, flag: AgvActionFlag):String= "$flag ${box}"
}
