package com.galsatec.agvserver.server.pipeline.config

/**
 * 站点级 Modbus "READY" 门的详细配置（默认 unit-id / quantity / word-index 等见伴生常量）。
 *
 * 由 [StationIoConfigService.fromView] 校验后产出。
 *
 * @property basePath 站点 I/O 子树路径 `station.io.<alias>`。
 * @property host Modbus/TCP 主机（必填）。
 * @property port Modbus/TCP 端口（默认 502）。
 * @property unitId 从站单元号（默认 1）。
 * @property functionCode Modbus 功能码（默认 3，读保持寄存器）。
 * @property address 起始地址（默认 0）；**功能码相关寻址**：FC1/2=线圈/离散输入、FC3/4=寄存器。
 * @property quantity 读取点位数（默认 1）。
 * @property wordIndex 命中 word 在结果切片中的下标（默认 0）。
 * @property mask 比较前施加的位掩码（缺省原值）。
 * @property compare 比较语义（[IoCompare]）。
 * @property expected 期望值（必填）。
 * @property pollIntervalMillis 连接轮询间隔（毫秒）。
 * @property freshMillis 快照仍接受多久内的值为 fresh（毫秒）。
 * @property readyTimeoutMillis READY 等待超时（毫秒）。
 */
data class StationIoConfig(
    val basePath: String,
    val host: String,
    val port: Int,
    val unitId: Int,
    val functionCode: Int,
    val address: Int,
    val quantity: Int,
    val wordIndex: Int,
    val mask: Long?,
    val compare: IoCompare,
    val expected: Long,
    val pollIntervalMillis: Long,
    val freshMillis: Long,
    val readyTimeoutMillis: Long
) {
    /**
     * Each LEAF_* name is appended to the block root, so "host" under station.io.check is read
     * from station.io.check.host.
     */
    companion object {
        /** `station.io.<alias>` 子树的叶子名。 */
        const val LEAF_HOST = "host"
        /**
         * Port, function code and address have no named default here; fromView fills them inline
         * with 502, 3 and 0.
         */
        const val LEAF_PORT = "port"
        const val LEAF_UNIT_ID = "unit-id"
        const val LEAF_FUNCTION_CODE = "function-code"
        const val LEAF_ADDRESS = "address"
        const val LEAF_QUANTITY = "quantity"
        /**
         * Word index picks one entry from the quantity values read; with quantity 1 only index 0
         * exists.
         */
        const val LEAF_WORD_INDEX = "word-index"
        /**
         * Mask has no default: a missing leaf stays null, so the raw value is compared.
         */
        const val LEAF_MASK = "mask"
        const val LEAF_EXPECTED = "expected"
        const val LEAF_COMPARE = "compare"
        const val LEAF_POLL_INTERVAL_MS = "poll-interval-ms"
        /**
         * Fresh window 1500 ms is three times the 500 ms poll interval, so one or two missed polls
         * still leave a fresh value.
         */
        const val LEAF_FRESH_MS = "fresh-ms"
        const val LEAF_READY_TIMEOUT_MS = "ready-timeout-ms"

        /** 省略时的默认单元号。 */
        const val DEFAULT_UNIT_ID: Int = 1

        /** 省略时的默认读取点位数。 */
        const val DEFAULT_QUANTITY: Int = 1

        /** 省略时的默认结果切片下标。 */
        const val DEFAULT_WORD_INDEX: Int = 0

        /** 省略时的默认连接轮询间隔（毫秒）。 */
        const val DEFAULT_POLL_INTERVAL_MS: Long = 500L

        /** 省略时的默认 fresh 窗口（毫秒）。 */
        const val DEFAULT_FRESH_MS: Long = 1_500L

        /** 省略时的默认 READY 等待超时（毫秒）。 */
        const val DEFAULT_READY_TIMEOUT_MS: Long = 30_000L
    }
}
