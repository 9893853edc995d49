package com.galsatec.agvserver.server.pipeline.modbus

/**
 * 读 Modbus 的结果：raw 全部值 + 一个"主值"。
 * errmsg 为读失败时的错误信息。
 */
data class ModbusReadResult(
    val ok: Boolean,
    val raw: List<Long> = emptyList(),
    /** 主值 */
    val value: Long? = null,
    val at: Long,
    val errmsg: String? = null,
)
