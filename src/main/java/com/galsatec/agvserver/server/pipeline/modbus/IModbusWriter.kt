package com.galsatec.agvserver.server.pipeline.modbus

/** Modbus 写接口，与 IModbusReader 对称，读写各自独立 URL */
interface IModbusWriter {
    /**
     * Implementations must call onResult once, including on failure.
     */
    fun writeAsync(request: ModbusWriteRequest, onResult: (ModbusWriteResult) -> Unit)
}
