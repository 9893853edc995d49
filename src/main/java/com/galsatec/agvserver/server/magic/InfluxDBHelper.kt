/*
 * Builds and runs Flux queries against the InfluxDB bucket set in InfluxLogger, and parses trace
 * log lines into TraceItem objects. querytracelogs reads from VictoriaLogsHelper when that is
 * enabled and otherwise calls query(tablename, ...). That method converts both time bounds through
 * converttimestring, escapes caller text with fluxString, and runs the script through
 * query(script). If the client cannot be created when the object loads, client stays null and
 * every query returns an empty list.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.debug.TraceItem
import com.galsatec.common.logging.influx.InfluxLogger
import com.influxdb.query.FluxRecord
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

object InfluxDBHelper {

    val token = InfluxLogger.token
    val org = InfluxLogger.org
    val bucket = InfluxLogger.bucket
    val url = InfluxLogger.url

    private val client = try {
        com.influxdb.client.InfluxDBClientFactory.create(
            url, token.toCharArray(), org, bucket
        ).apply {
            setLogLevel(com.influxdb.LogLevel.NONE)
        }
    } catch(e: Throwable) {
        e.printStackTrace()
        null
    }

    private fun info(method:String, msg:Any?="called") {
        com.galsatec.agvserver.server.logging.influx.InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    }

    private val rTimeNow = Regex("^now\\(\\)\$")
    private val rTimeRelative1 = Regex("^-\\d+[HhMmSs]$")
    private val rTimeRelative2 = Regex("^-\\d+[HhMm]\\d+[MmSs]\$")
    private val rShortTimeReal = Regex("^\\d{6}$")
    private val rLongTimeReal = Regex("^\\d{8}\\d{6}\$")
    private val sLongTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    private val sInfluxTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    /**
     * The local UTC offset is read once, when the object is initialised, and is used to turn local
     * wall-clock times into UTC.
     */
    val gOffsetSeconds = OffsetDateTime.now().offset.totalSeconds.toLong()
    fun converttimestring(time: String?): String {
        // Picks a branch by format: null, blank or now() gives now(); six digits mean HHmmss today
        // in local time; fourteen digits mean yyyyMMddHHmmss; relative durations pass through
        // unchanged; anything else throws IllegalArgumentException.
        val influxtimefrom = if(time == null || time.isBlank() ||  rTimeNow.matches(time)) {
            "now()"
        }
        else if(rShortTimeReal.matches(time)) {
            // With an offset of +3600, "083000" becomes today at 07:30:00.000Z.
            LocalDateTime.now()
                .withHour(time.substring(0, 2).toInt())
                .withMinute(time.substring(2, 4).toInt())
                .withSecond(time.substring(4, 6).toInt())
                .withNano(0)
                .plusSeconds(- gOffsetSeconds)
                .format(sInfluxTimeFormatter).toString()
        }
        else if(rLongTimeReal.matches(time)) {
            LocalDateTime.parse(time, sLongTimeFormatter)
                .withNano(0)
                .plusSeconds(- gOffsetSeconds)
                .format(sInfluxTimeFormatter).toString()
        }
        else if(rTimeRelative1.matches(time) || rTimeRelative2.matches(time)) {
            // Relative forms such as -15m or -1h30m are Flux durations and are used as given.
            time
        }
        else throw IllegalArgumentException("invalid time string")
        return influxtimefrom
    }

    fun query(tablename:String, timefrom:String, timeto:String?, keywords:List<String>, limit:Int):List<String> {
        fun info(msg:Any?){
            this@InfluxDBHelper.info("query", msg)
        }

        info("gOffsetSeconds=${gOffsetSeconds} args=${listOf(tablename, timefrom, timeto, keywords, limit)}")
        val influxtimefrom = converttimestring(timefrom)
        val influxtimeto = converttimestring(timeto).let { if(it.isBlank()) "now()" else it }
        // Blank keywords are dropped. Each remaining keyword adds its own regexp filter, so a row
        // must match all of them, and tail then keeps only the last limit rows.
        val keywords = keywords.filter{it.isNotBlank()}
        val querystring = """
            import "regexp"

            from(bucket: "$bucket")
              |> range(start: $influxtimefrom, stop: $influxtimeto)
              |> filter(fn: (r) => r["_measurement"] == "${fluxString(tablename)}")
              ${
                keywords.joinToString("\n") {
                    """|> filter(fn: (r) => r["_value"] =~ regexp.compile(v: "${fluxString(it)}"))"""
                }
              }
              |> tail(n: $limit)
        """.trimIndent()
        info(querystring)
        val results = query(querystring).mapNotNull{it.value?.toString()}
        return results
    }

    /**
     * Escapes backslashes, double quotes and ${ so the text stays literal inside a Flux string and
     * cannot start interpolation.
     */
    private fun fluxString(s: String): String =
        s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\${", "\\\${")

    fun querytracelogs(timefrom:String, timeto:String?, keywords:List<String>, limit:Int):List<TraceItem> {
        val tablename = "trace"

        val logs = if(VictoriaLogsHelper.enabled)
            VictoriaLogsHelper.querymsg(tablename, timefrom, timeto, keywords, limit).map{it.msg}
        else query(tablename, timefrom, timeto, keywords, limit)

        if(logs.isEmpty()) return emptyList()
        // Lines that string2tracelog cannot turn into an item are dropped.
        return logs.mapNotNull {
            string2tracelog(it)
        }
    }

    /**
     * Keeps the text from the first "[trace," tag onward and strips leading and trailing brackets;
     * returns null if the tag is missing.
     */
    private fun string2tracelog(s:String):TraceItem? {
        val tag = "[trace,"
        val i0 = s.indexOf(tag)
        if(i0 < 0) {
            return null
        }
        val line = s.substring(i0)
        if(line.isBlank()) return null
        var content = line.trim{it == '[' || it == ']'}
        // swap bracketed lists for placeholders before parsing, then restore them on the item
        var lockingpoints = "[]"
        rLockingPoints.find(content)?.also {
            lockingpoints = it.value
            content = content.replace(it.value, "lockingpoints")
        }
        var stackingstate = "[]"
        rStackingState.find(content)?.also{
            stackingstate = it.value
            content = content.replace(it.value, "stackingstate")
        }

        val item = TraceItem.parse(content)
        item?.apply {
            this.lockingpoints = lockingpoints
            this.stacking = stackingstate
        }

        return item
    }
    /**
     * rLockingPoints matches a bracketed list of digits, commas and spaces, such as [1, 2];
     * rStackingState matches greedily from the first [" to the last "].
     */
    private val rLockingPoints = Regex("\\[[\\d,\\s]+\\]")
    private val rStackingState = Regex("\\[\\\".+\\\"\\]")


    /**
     * Only the records of the first result table are returned; a null client or a result with no
     * tables gives an empty list.
     */
    fun query(script:String): List<FluxRecord> = client?.queryApi?.query(script)?.getOrNull(0)?.records ?: emptyList()
}
