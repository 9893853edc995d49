package com.galsatec.agvserver.server.pipeline.wcs

/**
 * 一个 WCS 的连接与节奏参数快照（从配置视图 `wcs` 下某个别名解析而来）。
 *
 * 只是纯数据：所有“取值就地默认”由 [WcsConfigService.fromView] 完成，消费方只管用字段。
 * 节奏字段一律齐全（有缺省值，无需空安全）。
 */
data class WcsConfig(
    /** 该别名的完整配置路径前缀。 */
    val basePath: String,
    /** 连接字段：WCS 主机/IP，必填。 */
    val host: String,
    /** 连接字段：WCS 端口；未配按 0，非正数时 URL 省略端口。 */
    val port: Int,
    /** 未配或空白按 null。 */
    val appcode: String?,
    /** 连接字段：接口前缀路径，未配或空白按 "/wcs/api/agv"。 */
    val apiPrefix: String,
    /** 节奏字段：请求取放箱的轮询间隔（毫秒）。 */
    val pollIntervalMillis: Long,
    /** 节奏字段：确认取放箱间隔（毫秒）。 */
    val confirmIntervalMillis: Long,
    /** 节奏字段：新鲜度上限（毫秒）。 */
    val freshMillis: Long,
) {
    /**
     * Leaf names are appended to basePath as "<basePath>.<leaf>"; renaming one silently makes
     * every existing config fall back to defaults or, for host, drop the alias.
     */
    companion object {
        const val LEAF_HOST = "host"
        const val LEAF_PORT = "port"
        const val LEAF_APPCODE = "appcode"
        const val LEAF_API_PREFIX = "api-prefix"
        const val LEAF_POLL_INTERVAL_MS = "poll-interval-ms"
        const val LEAF_CONFIRM_INTERVAL_MS = "confirm-interval-ms"
        const val LEAF_FRESH_MS = "fresh-ms"

        /** 接口前缀路径缺省。 */
        const val DEFAULT_API_PREFIX = "/wcs/api/agv"

        /** 节奏缺省。 */
        const val DEFAULT_POLL_INTERVAL_MS = 1500L
        /**
         * Used when confirm-interval-ms is absent; fromView takes any configured Long as is,
         * including zero or negatives.
         */
        const val DEFAULT_CONFIRM_INTERVAL_MS = 3000L
        const val DEFAULT_FRESH_MS = 5000L
    }
}
