package com.galsatec.agvserver.server.pipeline.model

import com.galsatec.agvserver.server.pipeline.modbus.ModbusReadResult
import java.util.concurrent.ConcurrentHashMap

/**
 * 保存本 task 已读取到的所有 station 的 Modbus 信息（按 stationCode）。
 */
data class StationIoReadStore(
    var taskid: Long,
    val items: MutableMap<String, ModbusReadResult> = ConcurrentHashMap()
)
