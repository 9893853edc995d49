/*
 * Builds LogsQL filter text for VictoriaLogs, runs the query over HTTP and turns the NDJSON reply
 * into VLLog records. Callers build fragments for table, time and include or exclude keywords,
 * join them, and pass the result through buildquery, which adds a newest-first sort and a limit.
 * queryVL then posts the query as a form and parses the reply line by line. The URL, app and
 * backend are read once when the object is first used, and one lazily built OkHttpClient is shared
 * by every request. Time strings go through convtvltime and then fragmenttime, which chooses
 * between a duration-plus-offset form and an absolute range.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.logging.influx.InfluxLogger
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * VictoriaLogs 查询辅助：构造 LogsQL 过滤片段，并通过 HTTP 执行查询，结果以 [VictoriaLogsHelper.VLLog] 返回。
 */
object VictoriaLogsHelper {

    /**
     * Null messages are dropped; everything else goes to the root table at level 0, tagged with
     * this class's simple name.
     */
    private fun info(method: String, msg: Any?) {
        if (msg == null) return
        com.galsatec.agvserver.server.logging.influx.InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    }

    /**
     * Empty when VICTORIALOGS_URL is unset, which makes health return false and queryVL return an
     * empty list.
     */
    val url: String = System.getenv("VICTORIALOGS_URL") ?: ""

    val app: String = System.getenv("LOG_APP") ?: "rcs"

    /**
     * Read once at initialization; enabled compares it against "influx".
     */
    val backend: String = InfluxLogger.backend

    /** 是否启用查询能力：配置了 VICTORIALOGS_URL 且后端不是 influx。 */
    val enabled: Boolean get() = url.isNotEmpty() && backend != "influx"

    private val formMediaType = "application/x-www-form-urlencoded".toMediaType()

    /**
     * Volatile so the unlocked first read in getHttpClient sees a fully built client.
     */
    @Volatile
    private var httpClient: OkHttpClient? = null

    private val queryUrl: String get() = url.trimEnd('/') + "/select/logsql/query"

    /** 拨测 VictoriaLogs 可用性：请求其 /health 并以 "OK" 子串判定。 */
    fun health(): Boolean {
        if (url.isEmpty()) return false
        // Any exception, such as a refused connection or a timeout, counts as unhealthy.
        return runCatching {
            val req = Request.Builder().url(url.trimEnd('/') + "/health").get().build()
            getHttpClient().newCall(req).execute().use { resp ->
                resp.isSuccessful && resp.body?.string()?.trim()?.contains("OK", ignoreCase = true) == true
            }
        }.getOrElse { false }
    }

    /**
     * Double-checked locking: the fast path reads without a lock, and the second check inside
     * synchronized ensures only one client is ever built.
     */
    private fun getHttpClient(): OkHttpClient = httpClient ?: synchronized(this) {
        httpClient ?: OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build().also { httpClient = it }
    }

    /** 一条日志记录：时间、消息正文和表名。 */
    data class VLLog(val time: java.time.Instant?, val msg: String, val table: String)

    /** 把查询结果转为旧的 row 结构 */
    fun queryrows(script: String): List<Map<String, Any>> = queryVL(script).map {
        /**
         * A missing time becomes an empty string, and _field is always "msg" to fit the older row
         * shape.
         */
        linkedMapOf("values" to linkedMapOf("_time" to (it.time?.toString() ?: ""), "_value" to it.msg, "_measurement" to it.table, "_field" to "msg"))
    }

    /** 执行一条完整的 LogsQL 查询，失败返回空列表。 */
    fun queryVL(logsql: String): List<VLLog> {
        if (url.isEmpty()) {
            info("queryVL", "WARNING VICTORIALOGS_URL 未配置，查询无结果")
            return emptyList()
        }
        // Encoding, network and HTTP errors all end here; the failure is logged with the full
        // script and the caller gets an empty list.
        val logs = runCatching {
            // The query is sent as a single UTF-8 URL-encoded form parameter named query.
            val body = "query=" + java.net.URLEncoder.encode(logsql, Charsets.UTF_8)
            val req = Request.Builder().url(queryUrl).post(body.toRequestBody(formMediaType)).build()
            getHttpClient().newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code} ${resp.body?.string()?.take(200) ?: ""}")
                parNDJSONLines(resp.body?.string() ?: "")
            }
        }.onFailure {
            info("queryVL", "WARNING queryVL failed: ${it.message}\nscript=$logsql")
        }.getOrNull() ?: return emptyList()
        // Only the first 512 characters of the script are logged on success.
        info("queryVL", "rows=${logs.size} script=${logsql.take(512)}")
        return logs
    }


    /**
     * 解析 VictoriaLogs 返回的 NDJSON：每行一条 JSON 记录，取 _msg（或 _value）、_time 和表名。
     * 解析失败的行被跳过。
    */
    private fun parNDJSONLines(text: String): List<VLLog> {
        val r = ArrayList<VLLog>()
        for (line in text.lineSequence()) {
            if (line.isBlank()) continue
            // Each line is handled on its own, so a line that is not a JSON object, or has
            // non-string fields, is dropped without affecting the others.
            runCatching {
                val o = JsonParser.parseString(line).asJsonObject
                // When neither _msg nor _value is present, the whole raw line becomes the message.
                val msg = when {
                    o.has("_msg") -> o["_msg"].asString
                    o.has("_value") -> o["_value"].asString
                    else -> line
                }
                val time = if (o.has("_time")) {
                    val raw = o["_time"].asString
                    // Instant.parse is tried first, then OffsetDateTime; if both fail, time is
                    // null but the record is kept.
                    runCatching { java.time.Instant.parse(raw) }
                        .getOrElse { runCatching { java.time.OffsetDateTime.parse(raw).toInstant() }.getOrNull() }
                } else null
                // 表名：优先用 table 字段；回退从 _stream 标签取
                val table = when {
                    o.has("table") -> o["table"].asString
                    // The \1 backreference makes the closing quote match the opening one, so
                    // table="agv" and table=agv both yield agv.
                    o.has("_stream") -> Regex("""table=("?)([^,"]*)\1""").find(o["_stream"].asString)?.groupValues?.get(2) ?: ""
                    else -> ""
                }
                r.add(VLLog(time, msg, table))
            }
        }
        return r
    }

    //------------------------------------
    // 以下为构造 LogsQL 片段的方法，只做文本拼接。
    //------------------------------------

    // 含反斜杠时视为已写好的正则原样使用，否则把正则元字符转义为字面量
    private fun keywordbody(text: String): String = if ('\\' in text) text else Regex("[\\\\.^$|?*+()\\[\\]{}]").replace(text) { "\\" + it.value }

    /**
     * For example, keyword "a.b" becomes _msg:~`(?i)a\.b`, while "a\d+" contains a backslash and
     * is passed through unchanged as a regex.
     */
    private fun keywordfilter(field: String, keyword: String
    ) = regexfilter(field, keywordbody(keyword))

    // 构造不区分大小写的正则过滤；正文中的反引号改写为 \x60
    private fun regexfilter(field: String, body: String): String {
        // A raw backtick would end the backtick-quoted LogsQL regex early, so it is written as the
        // regex escape \x60.
        val pattern = body.replace("`", "\\x60")
        return "$field:~`(?i)$pattern`"
    }

    /**
     * Fragments are joined with spaces. Blank keywords are ignored, and exacttable chooses between
     * a quoted exact name and a quoted prefix with *.
     */
    fun querymsg(table: String, timefrom: String, timeto: String?, keywords: List<String>, limit: Int, exacttable: Boolean = true)
    : List<VLLog> {
        val parts = mutableListOf<String>()
        parts.add(if (exacttable) """table:""" + q(table) else """table:""" + tableprefix(table))
        // If convtvltime rejects either string, the warning is logged and the filter falls back to
        // the last 60 minutes.
        val timefragment = runCatching { fragmenttime(timefrom, timeto) }.getOrElse {
            info("querymsg", "WARNING ${it.message}")
            fragmenttimeMinutes(60)
        }
        parts.add(timefragment)
        keywords.filter { it.isNotBlank() }.forEach { parts.add(keywordfilter("_msg", it)) }
        return queryVL(buildquery(parts.joinToString(" "), limit))
    }

    fun fragmenttable(measurement: String, exact: Int): String {
        // An empty result lets callers leave the table condition out altogether.
        if (measurement.isBlank()) return ""
        val tablename = measurement.split('|').map { it.trim() }.filter { it.isNotEmpty() }
        // For example, "a | b" gives (table:"a" OR table:"b"); any other exact value gives
        // table:~`(?i)a|b`.
        if (exact == 1) return tablename.joinToString(" OR ", "(", ")") { "table:" + q(it) }
        val pat = tablename.joinToString("|") { keywordbody(it) }
        return regexfilter("table", pat)
    }

    // 表名前缀匹配（带通配符 *）
    fun tableprefix(prefix: String): String = q(prefix) + "*"

    /**
     * Joined without parentheses; an empty or all-blank list gives an empty string.
     */
    fun fragmentinclude(keywords: List<String>): String = keywords.filter { it.isNotBlank() }.joinToString(" AND ") { keywordfilter("_msg", it) }

    fun fragmentorinclude(keywords: List<String>): String {
        val list = keywords.filter { it.isNotBlank() }
        if (list.isEmpty()) return ""
        return list.joinToString(" OR ", "(", ")") { keywordfilter("_msg", it) }
    }

    /**
     * Each keyword is negated and the results are ANDed inside parentheses; an empty list gives an
     * empty string.
     */
    fun fragmentexclude(keywords: List<String>): String = keywords.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.joinToString(" AND ", "(", ")") { "NOT " + keywordfilter("_msg", it) } ?: ""


    // 生成时间过滤片段：两端都是相对时间时用 时长+offset 形式，否则用 [起, 止] 绝对区间
    fun fragmenttime(timefrom: String, timeto: String?): String {
        // Example: from "-3h" to "-1h" gives r1=10800 and r2=3600, which produces _time:2h offset
        // 1h; from "-5m" with no end gives _time:5m.
        val startrel = convtvltime(timefrom)
        // A null or blank end means now.
        val endrel = timeto?.takeIf { it.isNotBlank() } ?: "now()"
        val endabs = convtvltime(endrel)
        val r1 = toseconds(startrel) // 相对时间的秒数；null 表示绝对时间
        val r2 = toseconds(endabs)
        return when {
            r1 != null && r2 != null -> {
                if (r2 == 0L) {
                    "_time:" + todurationexpr(r1)
                } else if (r1 > r2) {
                    // 宽度为 r1-r2，再向前偏移 r2；否则用 1s 宽度 + offset 定位
                    "_time:" + todurationexpr(r1 - r2) + " offset " + todurationexpr(r2)
                } else "_time:" +"1s offset " + todurationexpr(r2)
            }
            // The relative start is made absolute as now minus r1 seconds, so it can pair with an
            // absolute end.
            r1 != null -> "_time:[" + absoluteiso(r1) + ", " + endabs + "]"    // 起点相对、终点绝对
            r2 == null -> "_time:[" + startrel + ", " + endabs + "]"  // 两端都是绝对时间
            // An absolute start with an end of now gives an open-ended lower bound.
            r2 == 0L -> "_time:>=" + startrel
            else -> "_time:[" + startrel + ", " + absoluteiso(r2) + "]"
        }
    }

    /**
     * Negative values clamp to 0, which means now; the output is to the second, with the local
     * offset.
     */
    private fun absoluteiso(seconds: Long): String = java.time.OffsetDateTime.now().minusSeconds(seconds.coerceAtLeast(0))
        .format(sVLTimeFormatter)

    /**
     * For example, 90 minutes gives 5400 s, which becomes _time:1h30m.
     */
    fun fragmenttimeMinutes(minutes: Int): String = "_time:" + todurationexpr(minutes.toLong() * 60)

    // 把秒数格式化为 LogsQL 时长，如 1d2h3m4s；0 秒输出 0s
    private fun todurationexpr(seconds: Long): String {
        var s = seconds
        val sb = StringBuilder()
        // For example, 93784 s gives 1d, 2h, 3m and 4s, written as "1d2h3m4s"; zero units are
        // skipped.
        val d = s / 86400; s %= 86400
        val h = s / 3600; s %= 3600
        val m = s / 60; val s2 = s % 60
        if (d > 0) sb.append(d).append("d")
        if (h > 0) sb.append(h).append("h")
        if (m > 0) sb.append(m).append("m")
        // The isEmpty check ensures an input of 0 still outputs "0s".
        if (s2 > 0 || sb.isEmpty()) sb.append(s2).append("s")
        return sb.toString()
    }

    private fun todurationseconds(text: String): Long? {
        val trim = text
        // Two-part forms such as "3h30m" give 3*3600 + 30*60 = 12600; only lowercase units match.
        val a = "^(\\d+)([hm])(\\d+)([ms])$".toRegex().matchEntire(trim)
        if (a != null) return a.groupValues[1].toLong() * (if (a.groupValues[2] == "h") 3600 else 60) +
            a.groupValues[3].toLong() * (if (a.groupValues[4] == "m") 60 else 1)
        // Anything else, such as a day unit or an absolute timestamp, returns null and is treated
        // as absolute by the callers.
        val s = "^(\\d+)([hms])$".toRegex().matchEntire(trim) ?: return null
        val v = s.groupValues[1].toLong()
        return when (s.groupValues[2]) { "h" -> v * 3600; "m" -> v * 60; else -> v }
    }

    // 相对时间表达式转为秒数；now() 为 0，绝对时间返回 null
    private fun toseconds(expr: String): Long? {
        if (expr == "now()") return 0L
        // The leading minus is stripped, so "-5m" gives 300.
        if (expr.startsWith("-")) return todurationseconds(expr.substring(1)) // 如 -5m / -3h
        return todurationseconds(expr) // 容忍裸 duration 如 1h30m / 30m
    }

    /**
     * Wraps the value in double quotes after escaping backslashes and quotes, so a"b becomes
     * "a\"b".
     */
    private fun q(field: String) = """"${field.replace("\\", "\\\\").replace("\"", "\\\"")}""""

    fun buildquery(filter: String, limit: Int): String = "$filter | sort by (_time) desc | limit $limit"

    /**
     * The [IOT] brackets are escaped into literals. The (\s|$) suffix stops plc=1 from matching
     * plc=12. The plc value is tried against the plc=, door= and wms= keys. All parts are joined
     * with an explicit AND.
     */
    fun buildiotlogsquery(minutes: Int, plc: String?, cell: String?, limit: Int): String {
        val plcFilter = plc?.trim()?.takeIf { it.isNotBlank() }
        val cellFilter = cell?.trim()?.takeIf { it.isNotBlank() }
        val parts = mutableListOf<String>()
        parts.add("table:" + tableprefix("rcsgateway"))
        parts.add(fragmenttimeMinutes(minutes))
        parts.add(keywordfilter("_msg", "[IOT]"))
        plcFilter?.let { value ->
            parts.add(listOf("plc", "door", "wms").joinToString(" OR ", "(", ")") { regexfilter("_msg", keywordbody("$it=$value") + "(\\s|$)") })
        }
        cellFilter?.let { value ->
            parts.add(regexfilter("_msg", keywordbody("cell=$value") + "(\\s|$)"))
        }
        return buildquery(parts.joinToString(" AND "), limit)
    }

    // 把前端时间字符串转为 LogsQL 时间：空或 now() 返回 "now()"，绝对时间转 RFC3339，相对时间转小写
    fun convtvltime(t: String?): String {
        if (t == null || t.isBlank() || rTimeNow.matches(t)) return "now()"
        // 短格式当天时分秒 hhmmss --> 当天绝对时刻（带本地偏移的 RFC3339）
        if (rShortTimeReal.matches(t)) return java.time.LocalDateTime.now().withHour(t.substring(0, 2).toInt())
            .withMinute(t.substring(2, 4).toInt()).withSecond(t.substring(4, 6).toInt()).withNano(0)
            .atOffset(java.time.OffsetDateTime.now().offset).format(sVLTimeFormatter)
        // 长格式 yyyyMMddHHmmss 本地时间，按本地偏移转为 RFC3339
        if (rLongTimeReal.matches(t)) return java.time.LocalDateTime.parse(t, sLongTimeFormatter)
            .atOffset(java.time.OffsetDateTime.now().offset).format(sVLTimeFormatter)
        // 相对偏移：把 H/M/S 大写统一转小写（1H → 1h）
        if (rTimeRelative1.matches(t) || rTimeRelative2.matches(t)) return t.lowercase()
        // querymsg catches this exception and falls back to a 60-minute window.
        throw IllegalArgumentException("invalid time string")
    }

    private val rTimeNow = Regex("""^now\(\)$""")
    private val rTimeRelative1 = Regex("""^-\d+[HhMmSs]$""")   // 如 -5m
    private val rTimeRelative2 = Regex("""^-\d+[HhMm]\d+[MmSs]$""") // 如 -3h30m
    /**
     * Uses today's date; an out-of-range value such as 256000 makes withHour throw a
     * DateTimeException.
     */
    private val rShortTimeReal = Regex("""^\d{6}$""")   // 短格式（时分秒）：hhmmss
    /**
     * Requires exactly 14 digits, so it cannot overlap with the 6-digit short form, which is
     * checked first.
     */
    private val rLongTimeReal = Regex("""^\d{8}\d{6}$""") // 长格式（日期+本地时间）：yyyyMMddHHmmss

    private val sLongTimeFormatter = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    /**
     * XXX outputs Z for a zero offset and a value such as +02:00 otherwise.
     */
    private val sVLTimeFormatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

}
