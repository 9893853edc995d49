/*
 * Adapts HttpModbusIO reads to IModbusReader, posting to the gateway's read URL resolved per
 * request.
 */
package com.galsatec.agvserver.server.pipeline.modbus

/** HTTP 实现 */
object HttpModbusReader : IModbusReader {
    override fun readAsync(request: ModbusReadRequest, onResult: (ModbusReadResult) -> Unit) =
        HttpModbusIO.readAsync(ModbusGateway.readUrl(), request, onResult)
}
