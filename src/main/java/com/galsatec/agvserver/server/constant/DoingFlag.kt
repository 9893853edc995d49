/*
 * States of a task on an AGV, coded 0 through 4.
 */
package com.galsatec.agvserver.server.constant

/**
 *	agv上任务的状态
 */
enum class DoingFlag(val code: Int) {
    none(0),
    doing(1),
    done(2),
    failed(3),
    canceled(4),
}
