/*
 * Adapts HttpModbusIO writes to IModbusWriter, posting to the gateway's write URL resolved per
 * request.
 */
package com.galsatec.agvserver.server.pipeline.modbus

/** HTTP 写实现 */
object HttpModbusWriter : IModbusWriter {
    override fun writeAsync(request: ModbusWriteRequest, onResult: (ModbusWriteResult) -> Unit) =
        HttpModbusIO.writeAsync(ModbusGateway.writeUrl(), request, onResult)
}
