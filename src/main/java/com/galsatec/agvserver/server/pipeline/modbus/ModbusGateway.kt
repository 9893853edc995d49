/*
 * Holds the swappable reader and writer and builds the read and write URLs from a base resolved on
 * every call.
 */
package com.galsatec.agvserver.server.pipeline.modbus

/**
 * Modbus 网关门面（单例）。持有 reader/writer、组 URL。
 * Gateway facade singleton: holds reader/writer, builds URLs.
 */
object ModbusGateway {
    const val PROP_BASE = "modbus.api.base"
    const val ENV_BASE = "MODBUS_API_BASE"
    const val DEFAULT_BASE = "http://localhost:9090/api/v1/modbus"

    var reader: IModbusReader = HttpModbusReader
    var writer: IModbusWriter = HttpModbusWriter

    fun base(): String {
        // A system property overrides the environment variable, which overrides the default, and
        // trailing slashes are trimmed.
        val b = System.getProperty(PROP_BASE) ?: System.getenv(ENV_BASE) ?: DEFAULT_BASE
        return b.trimEnd('/')
    }

    fun readUrl(): String = "${base()}/read"

    fun writeUrl(): String = "${base()}/write"
}
