/*
 * Asynchronous Modbus read contract that delivers its result through onResult, not a return value.
 */
package com.galsatec.agvserver.server.pipeline.modbus

interface IModbusReader {
    fun readAsync(request: ModbusReadRequest, onResult: (ModbusReadResult) -> Unit)
}
