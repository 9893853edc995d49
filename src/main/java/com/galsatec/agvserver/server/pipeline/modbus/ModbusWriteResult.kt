/*
 * Reports whether a Modbus write succeeded, when, and any error message.
 */
package com.galsatec.agvserver.server.pipeline.modbus

data class ModbusWriteResult(
    val ok: Boolean,
    val at: Long,
    val errmsg: String? = null,
)
