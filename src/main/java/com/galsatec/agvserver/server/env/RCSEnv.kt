/*
 * Reads process environment variables once, when RCSEnv is first accessed, and exposes them as
 * typed settings. Each value falls back to a default when the variable is unset, and numeric
 * values also fall back when parsing fails; many are then clamped into a range. Boolean flags are
 * true only when their text matches TRUE_CHARS. Kotlin initializes object properties top to
 * bottom, so a property may use only those declared above it, as the stats flush interval uses the
 * sample interval. Only RCS_LANG and RCS_HA_GATE are var.
 */
package com.galsatec.agvserver.server.env

object RCSEnv {

    /**
     * Only a missing variable gets the default; a variable set to an empty string is returned as
     * is, so numeric parsing of it fails and the fallback after toIntOrNull or similar applies.
     */
    private fun getenv(tag:String, defaultvalue:String):String {
        val v = System.getenv(tag)
        return v ?: defaultvalue
    }

    /**
     * Flags are compared to this set as exact strings; most callers trim and lowercase first, so "
     * YES " counts as true there.
     */
    val TRUE_CHARS = setOf("1", "true", "t", "yes", "y", "on")

    val PUBSUB_ENABLED = TRUE_CHARS.contains(RCSEnv.getenv("PUBSUB_ENABLED", "0").trim().lowercase())
    val PUBSUB_SERVERS:String = getenv("PUBSUB_SERVERS", "172.17.0.1:8011")
    val PUBSUB_CLIENT_ID = getenv("PUBSUB_CLIENT_ID", "1")
    val PUBSUB_CLIENT_GROUP = getenv("PUBSUB_CLIENT_GROUP", "agvserver")

    val REDISSON_PUBSUB_ENABLED = TRUE_CHARS.contains(RCSEnv.getenv("REDISSON_PUBSUB_ENABLED", "0").lowercase())
    val REDISSON_REDIS_URL:String = getenv("REDISSON_REDIS_URL", "redis://172.17.0.1:6379")
    val REDISSON_REDIS_PWD:String = getenv("REDISSON_REDIS_PWD", "")
    val REDISSON_CLIENT_ID = getenv("REDISSON_CLIENT_ID", "unknown-client")
    val REDISSON_CLIENT_GROUP = getenv("REDISSON_CLIENT_GROUP", "unknown-group")

    val RCS_IOSWAP_REQUEST_EARLY: Boolean = TRUE_CHARS.contains(getenv("RCS_IOSWAP_REQUEST_EARLY","1"))
    val RCS_IBOX_TIMEOUT_SECONDS = getenv("RCS_IBOX_TIMEOUT_SECONDS", "20").toIntOrNull()?:20

    /**
     * True if either the RGS_ or the WMS_ variable holds a true value; both default to off.
     */
    val WMS_ENABLE_GET_TRANSFER_LOCATIONS: Boolean = TRUE_CHARS.contains(getenv("RGS_ENABLE_GET_TRANSFER_LOCATIONS", "0").trim().lowercase()) ||
        TRUE_CHARS.contains(getenv("WMS_ENABLE_GET_TRANSFER_LOCATIONS", "0").trim().lowercase())
    val RCS_ENABLE_EMPTYCHAS_AUTO_CONTINUE: Boolean = TRUE_CHARS.contains(getenv("RCS_ENABLE_EMPTYCHAS_AUTO_CONTINUE", "0").trim().lowercase())

    /**
     * Fixed at true; not read from the environment.
     */
    val enableioserver: Boolean = true

    /**
     * No range is applied here; any parseable integer is used as is, and an unparseable one gives
     * 30000.
     */
    val RCS_MAX_ASTAR_NODES = getenv("RCS_MAX_ASTAR_NODES","30000").toIntOrNull() ?:30_000
    /**
     * A parseable value outside 5..600 is clamped, e.g. "2" becomes 5 and "900" becomes 600; an
     * unparseable one gives 30.
     */
    val AGV_CMD_TIMEOUT_SECONDS = (getenv("AGV_CMD_TIMEOUT_SECONDS", "30").toLongOrNull() ?: 30L).coerceIn(5L, 600L)
    val AGV_OFFLINE_SECONDS = (getenv("AGV_OFFLINE_SECONDS", "80").toLongOrNull() ?: 80L).coerceIn(5L, 600L)
    val RCS_MIN_CMD_RUN_MILLIS = (getenv("RCS_MIN_CMD_RUN_MILLIS", "200").toLongOrNull() ?: 200L).coerceIn(0L, 60_000L)
    val RCS_DAILY_STAT_SAMPLE_SECONDS = (getenv("RCS_DAILY_STAT_SAMPLE_SECONDS", "60").toLongOrNull() ?: 60L).coerceIn(30L, 3_600L)
    /**
     * Clamped to 60..3600, then raised to at least the sample interval, so it is never shorter
     * than sampling; since the sample interval is at most 3600, the result stays in 60..3600.
     * Example: sample "120" and flush "90" give 90 after the clamp, then 120.
     */
    val RCS_DAILY_STAT_FLUSH_SECONDS = (getenv("RCS_DAILY_STAT_FLUSH_SECONDS", "600").toLongOrNull() ?: 600L)
        .coerceIn(60L, 3_600L)
        .coerceAtLeast(RCS_DAILY_STAT_SAMPLE_SECONDS)
    val RCS_DAILY_STAT_KEEP_DAYS = (getenv("RCS_DAILY_STAT_KEEP_DAYS", "180").toLongOrNull() ?: 180L).coerceIn(30L, 3_650L)

    val RCS_PROJECT_CODE = getenv("RCS_PROJECT_CODE", "unknown")

    @Deprecated("using TaskInfo.caller instead")
    private val RCS_IOSWAP_WMS_PROTO = getenv("RCS_IOSWAP_WMS_PROTO","rgs")

    @Deprecated("using ServerInfo.retryseconds instead")
    private val IOSERVER_SUCCEEDED_TIMEOUT_SECONDS = getenv("IOSERVER_SUCCEEDED_TIMEOUT_SECONDS", "60").toLongOrNull() ?: 60

    @Deprecated("using MapScene.maxLayer instead")
    private val RCS_MAX_CHAS_BOXES = getenv("RCS_MAX_CHAS_BOXES","5").toIntOrNull() ?: 5

    val RCS_WEB_SESSION_EXPIRE_DAYS = getenv("RCS_WEB_SESSION_EXPIRE_DAYS", "90").toIntOrNull()?:90

    val RCS_HTTP_CLIENT_READ_TIMEOUT_SECONDS = getenv("RCS_HTTP_CLIENT_READ_TIMEOUT_SECONDS", "30").toLongOrNull()?:30

    val RCS_HTTP_CLIENT_CONN_TIMEOUT_SECONDS = getenv("RCS_HTTP_CLIENT_CONN_TIMEOUT_SECONDS", "3").toLongOrNull()?:3

    /**
     * Splits a comma-separated list into a set of trimmed, lowercased, non-blank names, e.g. "a,
     * B,," gives {"a","b"}; setting the variable replaces the default entry entirely.
     */
    val RCS_DISABLED_SERVICES = getenv("RCS_DISABLED_SERVICES", "MobileShelvingService")
        .split(',')
        .map { it.trim().lowercase() }
        .filter { it.isNotBlank() }
        .toSet()
    val RCS_ENABLED_SERVICES = getenv("RCS_ENABLED_SERVICES", "")
        .split(',')
        .map { it.trim().lowercase() }
        .filter { it.isNotBlank() }
        .toSet()
    val RCS_BILL_BATCH_SIZE = (getenv("RCS_BILL_BATCH_SIZE", "100").toIntOrNull() ?: 100).coerceIn(1, 5000)
    val MOBILE_SHELF_REQUEST_SECONDS = (getenv("MOBILE_SHELF_REQUEST_SECONDS", "5").toLongOrNull() ?: 5L).coerceIn(1L, 60L)
    /**
     * Each bound is clamped on its own into -1000..1000.
     */
    val RCS_SCENE_MIN_XY: Double = (getenv("RCS_SCENE_MIN_XY", "-200").toDoubleOrNull() ?: -200.0).coerceIn(-1000.0, 1000.0)
    val RCS_SCENE_MAX_XY: Double = (getenv("RCS_SCENE_MAX_XY", "200").toDoubleOrNull() ?: 200.0).coerceIn(-1000.0, 1000.0)
    //RCS 语言，默认 cn
    @Volatile
    var RCS_LANG: String= getenv("RCS_LANG", "cn")

    //机器人上线时是否检查堆栈，默认关闭
    val RCS_CHECK_STACK_WHEN_ONLINE: Boolean = TRUE_CHARS.contains(getenv("RCS_CHECK_STACK_WHEN_ONLINE","0").trim().lowercase())

    //数据库类型，默认 mysql
    val RCS_DATABASE_TYPE: String = getenv("RCS_DATABASE_TYPE", "mysql")

    // bill accepted 上报开关及对应机器人 ID，默认关闭
    val RCS_REPORT_BILL_ACCEPTED_ENABLED: Boolean =
        TRUE_CHARS.contains(getenv("RCS_REPORT_BILL_ACCEPTED_ENABLED", "0").trim().lowercase())
    /**
     * Trimmed before parsing; unset or unparseable gives 0.
     */
    val RCS_REPORT_BILL_ACCEPTED_ROBOTID: Long =
        getenv("RCS_REPORT_BILL_ACCEPTED_ROBOTID", "0").trim().toLongOrNull() ?: 0L

    // 任务过期天数，取值域 [1, 365]，无法解析时默认 15。
    val RCS_TASK_EXPIRE_DAYS: Int = getenv("RCS_TASK_EXPIRE_DAYS", "15")
        .toIntOrNull()?.coerceIn(1, 365) ?: 15

    /**
     * No range check is applied; an unparseable value gives 8000.
     */
    val RCS_SERVER_PORT = getenv("RCS_SERVER_PORT","8000").toIntOrNull()?:8000

    // HA 门禁状态，默认关闭。
    var RCS_HA_GATE: Boolean = false
        /**
         * Writable only from inside RCSEnv; it starts false whatever the environment holds.
         */
        private set
    val RCS_HA_NODE_IP: String = getenv("RCS_HA_NODE_IP", "").trim()
    val RCS_HA_QUORUM_URL: String = getenv("RCS_HA_QUORUM_URL", "").trim()
    // HA 对端节点 IP
    val RCS_HA_PEER_IP: String = getenv("RCS_HA_PEER_IP", "").trim()
    /**
     * Parseable values are clamped to 200..5000 ms; unset or invalid gives 1000.
     */
    val RCS_HA_QUORUM_INTERVAL_MILLIS = getenv("RCS_HA_QUORUM_INTERVAL_MILLIS", "1000").toLongOrNull()?.coerceIn(200L, 5000L) ?: 1000L
    val RCS_HA_QUORUM_FAILS = getenv("RCS_HA_QUORUM_FAILS", "2").toIntOrNull()?.coerceIn(1, 10) ?: 2
    val RCS_HA_NODE_ID: String = getenv("RCS_HA_NODE_ID", "node1")
    val RCS_HA_LOG_DIR: String = getenv("RCS_HA_LOG_DIR", "./logs")
    val RCS_HA_LOG_HOURS = getenv("RCS_HA_LOG_HOURS", "3").toIntOrNull()?.coerceIn(1, 24) ?: 3
    /**
     * After trimming and lowercasing, any value other than "file", including a misspelling,
     * becomes "db"; haLogToDb tests against this result.
     */
    val RCS_HA_LOG_STORE: String = getenv("RCS_HA_LOG_STORE", "db").trim().lowercase()
        .let { if (it == "file") "file" else "db" }
    val RCS_HA_LOG_FLUSH_MILLIS = getenv("RCS_HA_LOG_FLUSH_MILLIS", "500").toLongOrNull()?.coerceIn(50L, 5000L) ?: 500L
    val RCS_HA_LOG_BATCH_SIZE = getenv("RCS_HA_LOG_BATCH_SIZE", "100").toIntOrNull()?.coerceIn(10, 1000) ?: 100
    fun haLogToDb(): Boolean = RCS_HA_LOG_STORE == "db"

    // RGS token 存储介质：file 或 db，其他值按 db 处理。
    val RGS_TOKEN_STORE: String = getenv("RGS_TOKEN_STORE", "db").trim().lowercase()
        .let { if (it == "file") "file" else "db" }
    fun rgsTokenToDb(): Boolean = RGS_TOKEN_STORE == "db"

    val RCS_SOFT_LICENSE: String?= getenv("RCS_SOFT_LICENSE", "").trim()

    // 单个地图路径内存上限（MB），取值域 [8, 8192]。
    val RCS_MAX_PATH_MEM_PER_SCENE_MB: Int = getenv("RCS_MAX_PATH_MEM_PER_SCENE_MB", "1024")
        .toIntOrNull()?.coerceIn(8, 8192) ?: 1024

    // P2P 路径缓存过期时间，取值域 [1, 240] 小时。
    val RCS_P2P_PATH_CACHE_TTL_HOURS: Int = getenv("RCS_P2P_PATH_CACHE_TTL_HOURS", "24")
        .toIntOrNull()?.coerceIn(1, 240) ?: 24

    // AGV 长度/宽度余量系数，取值域 [0, 1]，默认 10% / 5%。
    val RCS_AGV_LENGTH_PADDING: Double = getenv("RCS_AGV_LENGTH_PADDING", "0.1")
        .toDoubleOrNull()?.coerceIn(0.0, 1.0) ?: 0.1

    val RCS_AGV_WIDTH_PADDING: Double = getenv("RCS_AGV_WIDTH_PADDING", "0.05")
        .toDoubleOrNull()?.coerceIn(0.0, 1.0) ?: 0.05

    // 调度器启动延迟秒数（域 [5, 300]），默认 30 秒，无法解析时为 10 秒。
    val RCS_SCHEDULER_STARTUP_DELAY_SECONDS: Long =
        getenv("RCS_SCHEDULER_STARTUP_DELAY_SECONDS", "30").toLongOrNull()?.coerceIn(5L, 300L) ?: 10L

    // VDA5050 通道开关，默认关闭。
    val RCS_ENABLED_VDA5050: Boolean =
        TRUE_CHARS.contains(getenv("RCS_ENABLED_VDA5050", "0").trim().lowercase())

    /**
     * Case-insensitive, because the set entries were lowercased at load; with the variable unset,
     * "MobileShelvingService" in any case returns true.
     */
    fun disabled(service: String): Boolean = service.lowercase() in RCS_DISABLED_SERVICES
    /**
     * Checks a separate list, which is empty by default, so it returns false for every name until
     * RCS_ENABLED_SERVICES is set; a name listed in both variables makes both disabled and enabled
     * true.
     */
    fun enabled(service: String): Boolean = service.lowercase() in RCS_ENABLED_SERVICES
}
