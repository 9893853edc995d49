/*
 * Holds a task id, a completion flag and an update-time string.
 */
package com.galsatec.agvserver.server.domain

class SeqinTask {
    var taskId: Long = 0

    var completeFlag : Boolean = false

    var updetaTime: String? = null
}
