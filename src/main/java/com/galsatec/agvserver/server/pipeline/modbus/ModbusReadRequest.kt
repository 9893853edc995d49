package com.galsatec.agvserver.server.pipeline.modbus

// Modbus 读请求，用于组装 HTTP 传输 body / Modbus read request, used to assemble the HTTP transport body.
data class ModbusReadRequest(
    val host: String,
    val port: Int,
    val unitId: Int,
    val functionCode: Int,
    val address: Int,
    val quantity: Int
)
