/*
 * Lists the task lifecycle states, each with a fixed integer code from 0 to 8.
 */
package com.galsatec.agvserver.server.model

enum class TaskStatus(val code: Int) {
    initial(0),
    waiting(1),
    scheduling(2),
    processing(3),
    done(4),
    failed(5),
    canceled(6),
    paused(7),
    merged(8)
}
