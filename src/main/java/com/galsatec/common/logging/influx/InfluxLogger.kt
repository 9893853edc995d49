package com.galsatec.common.logging.influx

import com.google.gson.Gson
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * Log sink writing to InfluxDB 2: one point per line, measurement = table and the single string
 * field `msg` = "[thread] classtag.methodtag msg", us precision. No tags, so a table's lines form
 * one series (readers take the first result table only); each line gets a time of its own, since
 * InfluxDB keeps one point per series and time.
 * Lines are queued and sent by a background daemon thread; on overflow or a failed write they are
 * dropped. When [backend] is not "influx" and VICTORIALOGS_URL is set, lines also go to VictoriaLogs,
 * whether or not InfluxDB took them.
 */
object InfluxLogger {
    /**
     * These are read once when the object loads, so later changes to the environment have no
     * effect.
     */
    val url: String = System.getenv("INFLUXDB_URL") ?: "http://172.17.0.1:8086"
    val token: String = System.getenv("INFLUXDB_TOKEN") ?: ""
    val org: String = System.getenv("INFLUXDB_ORG") ?: "galsatec"
    val bucket: String = System.getenv("INFLUXDB_BUCKET") ?: "agvserver"
    val backend: String = System.getenv("LOG_BACKEND") ?: "influx"

    private val victoriaUrl = System.getenv("VICTORIALOGS_URL") ?: ""
    private val app = System.getenv("LOG_APP") ?: "rcs"

    private class Line(val table: String, val robotid: Long, val text: String, val time: Long)

    /**
     * Holds up to 50,000 lines. offer drops new lines when the queue is full instead of blocking
     * the caller.
     */
    private val queue = ArrayBlockingQueue<Line>(50_000)
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
    private val gson = Gson()
    /**
     * Only the flush thread reads and writes lastWarn.
     */
    private var lastWarn = 0L
    private val lastTime = AtomicLong()

    init {
        // As a daemon, the thread does not keep the JVM alive, and lines still queued at exit are
        // lost.
        Thread(::flushLoop, "InfluxLogger").apply { isDaemon = true }.start()
    }

    /** Queues one log line; never blocks or throws. A Throwable is written as its stack trace. */
    fun log(table: String, robotid: Long, classtag: String, methodtag: String, msg: Any?) {
        try {
            val text = if (msg is Throwable) msg.stackTraceToString() else msg.toString()
            // Each time in µs is at least 1 above the last. Three lines at 1000 ms get 1000000,
            // 1000001 and 1000002. robotid does not go into the Influx line.
            queue.offer(Line(table, robotid, "[${Thread.currentThread().name}] $classtag.$methodtag $text", lastTime.updateAndGet { maxOf(it + 1, System.currentTimeMillis() * 1000) }))
        } catch (_: Throwable) {
        }
    }

    private fun flushLoop() {
        val enc = { s: String -> URLEncoder.encode(s, Charsets.UTF_8) }
        // Built once, with org and bucket URL-encoded.
        val influxUri = URI("${url.trimEnd('/')}/api/v2/write?org=${enc(org)}&bucket=${enc(bucket)}&precision=us")
        val victoriaUri = if (backend != "influx" && victoriaUrl.isNotEmpty())
            URI("${victoriaUrl.trimEnd('/')}/insert/jsonline?_stream_fields=app,table&_msg_field=_msg&_time_field=_time") else null
        val batch = ArrayList<Line>()
        while (true) {
            try {
                // take blocks until a line arrives, then drainTo adds up to 4999 more, so one
                // request carries at most 5000 lines.
                batch.add(queue.take())
                queue.drainTo(batch, 4999)
                // post swallows its own failures, so an Influx failure does not stop the
                // VictoriaLogs write.
                post(influxUri, batch.joinToString("\n") { lineProtocol(it) }, "Token $token")
                if (victoriaUri != null) post(victoriaUri, batch.joinToString("\n") { jsonLine(it) }, null)
            } catch (t: Throwable) {
                warn(t.toString())
            } finally {
                // The batch is cleared after success and failure alike, so a failed batch is never
                // resent.
                batch.clear()
            }
        }
    }

    /** Posts [body]; a failure is warned of and thrown away, so each backend's write stands on its own. */
    private fun post(uri: URI, body: String, auth: String?) {
        try {
            val request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "text/plain; charset=utf-8")
                .apply { if (auth != null) header("Authorization", auth) }
                .POST(HttpRequest.BodyPublishers.ofString(body)).build()
            // The response body is discarded, and only the status is checked.
            val status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
            if (status !in 200..299) warn("HTTP $status from $uri")
        } catch (t: Throwable) {
            warn(t.toString())
        }
    }

    /** At most one console warning a minute, so a missing server does not flood the console. */
    private fun warn(msg: String) {
        val now = System.currentTimeMillis()
        // Messages within a minute of the last printed one are dropped, not counted.
        if (now - lastWarn < 60_000) return
        lastWarn = now
        System.err.println("InfluxLogger: log lines dropped: $msg")
    }

    private fun lineProtocol(l: Line): String {
        // Line protocol needs comma and space escaped in a measurement name.
        val measurement = l.table.replace(Regex("[, ]")) { "\\" + it.value }
        // The backslash is escaped first so later escapes are not doubled. A line break is written
        // as an escaped backslash plus n, so each point stays on one line.
        val field = l.text.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\r\n", "\\\\n").replace("\n", "\\\\n").replace("\r", "\\\\n")
        return "$measurement msg=\"$field\" ${l.time}"
    }

    private fun jsonLine(l: Line): String = gson.toJson(buildMap {
        // Microseconds are turned back into ISO-8601 UTC text with microsecond digits.
        put("_time", Instant.EPOCH.plus(l.time, ChronoUnit.MICROS).toString())
        put("_msg", l.text)
        put("table", l.table)
        put("app", app)
        // A robotid of 0 or below is left out.
        if (l.robotid > 0) put("robotid", l.robotid.toString())
    })
}
