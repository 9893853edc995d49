/*
 * Records one allocation linking a robot and task to an item, box, erpCode and cell.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

data class AllocLog(
    val robotId: Long,
    val taskId: Long,
    val itemId: Long,
    val wmsTaskId: Long,
    val boxCode: String,
    val erpCode: String,
    val cellId: Long,
    val cellAlias: String,
)
