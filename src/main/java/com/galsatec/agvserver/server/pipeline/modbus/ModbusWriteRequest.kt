package com.galsatec.agvserver.server.pipeline.modbus

/**
 * 写 Modbus 的请求。
 */
data class ModbusWriteRequest(
    val host: String,
    val port: Int,
    val unitId: Int,
    val functionCode: Int,
    val address: Int,
    val values: List<Int>,
)
