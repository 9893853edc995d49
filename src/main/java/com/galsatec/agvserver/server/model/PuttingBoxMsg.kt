/*
 * Immutable record pairing robot, task and command numbers with a cell and box code.
 */
package com.galsatec.agvserver.server.model

data class PuttingBoxMsg(
    val robotId: Long,
    val taskId: Long,
    val cmdNo: Long,
    val cellNo: String,
    val boxCode: String,
)
