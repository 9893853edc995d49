/*
 * Builds an IoT status dashboard by reading recent "[IOT]" gateway log lines and matching them
 * against the integrations configured as ServerInfo rows. Logs come from VictoriaLogs when
 * VictoriaLogsHelper.enabled is set, and from a Flux query on InfluxDB otherwise. summary()
 * queries the logs once and parses them into ParsedLogs with the regexes. It then builds the
 * flowline, safety-door and WMS tables by looking up each configured "host:port" in the parsed
 * maps. RGS health comes from failure records instead of logs. Summaries are cached per window for
 * 30 seconds in a map shared by all callers. detail() returns the raw matching lines without
 * caching.
 */
package com.galsatec.agvserver.server.iot

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.InfluxDBHelper
import com.galsatec.agvserver.server.magic.VictoriaLogsHelper
import com.galsatec.agvserver.server.rgs.IRGSNotifyLogDataService
import com.galsatec.agvserver.server.rgs.RGSNotifyLog
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * IoT 看板：汇总 rcsgateway* 的 [IOT] 日志。
 *
 * 配置了 VictoriaLogs 时走 VL，否则直接查 InfluxDB。FLOWLINE，SAFEDOOR，WMS，RGS 分别处理。
 */
@Service
class IotDashboardService {

    /**
     * Injected as nullable. When it is absent, summary() works with an empty server list, so every
     * table comes back empty instead of failing.
     */
    @Autowired
    private var serverInfoService: IServerInfoDataService? = null

    /**
     * Also optional. When it is absent, or when its call throws, the RGS block reports no recent
     * failures.
     */
    @Autowired
    private var rgsNotifyLogDataService: IRGSNotifyLogDataService? = null

    /**
     * time is the millisecond clock reading taken before the queries ran, so the 30-second age
     * counts from the start of the build.
     */
    data class CacheEntry(val data: Map<String, Any>, val time: Long)
    /**
     * Keyed as "summary:<clamped window>", so each distinct window has its own entry. A stale
     * entry is only overwritten by the next rebuild for that key.
     */
    private val summaryCache = ConcurrentHashMap<String, CacheEntry>()

            /**
             * These sets decide which ServerInfo rows feed which table. Membership here is an
             * exact, case-sensitive match, while the safedoor check ignores case.
             */
            companion object {
        /** 回流线对接的 proto */
        private val FLOWLINE_PROTOS = setOf("regina_line_v2", "s7_line_v1", "mc_line_v1")
        private val WMS_PROTOS = setOf("jlj_wms", "chuzhou_wms")
        private val RGS_PROTOS = setOf("rgs")
        private const val SAFEDOOR_PROTO = "safedoor"

        private val CELL_STATUS_REGEX = Regex(
            """\[IOT\] event=cell_status plc=([^\s]+) cell=([^\s]+) op=(take|put) allow=([01])(?: readyaddr=(\d+) raw=([01]))?(?: source=(\w+))?"""
        )
        /**
         * The reason group runs to the end of the message, so it keeps inner spaces. parseLogs
         * trims it.
         */
        private val PLC_OFFLINE_REGEX = Regex("""\[IOT\] event=plc_offline plc=([^\s]+) reason=(.*)""")
        private val PLC_ONLINE_REGEX = Regex("""\[IOT\] event=plc_online plc=([^\s]+)""")
        /**
         * Group 4 is optional. When it is missing, Kotlin reports it as an empty string, so
         * requested parses as false.
         */
        private val SAFEDOOR_STATUS_REGEX = Regex(
            """\[IOT\] event=safedoor_status door=([^\s]+) doorno=(\d+) opened=([01])(?: requested=([01]))?"""
        )
        private val SAFEDOOR_OFFLINE_REGEX = Regex("""\[IOT\] event=safedoor_offline door=([^\s]+) reason=(.*)""")
        /**
         * Each of the three WMS patterns marks its endpoint as seen in parseLogs. The detail group
         * runs to the end of the line.
         */
        private val WMS_UNREACHABLE_REGEX = Regex("""\[IOT\] event=wms_unreachable wms=([^\s]+) detail=(.*)""")
        private val WMS_ERROR_REGEX = Regex("""\[IOT\] event=wms_error wms=([^\s]+) direction=([^\s]+) detail=(.*)""")
        private val WMS_OK_REGEX = Regex("""\[IOT\] event=wms_ok wms=([^\s]+) direction=([^\s]+)""")
        /**
         * Every displayed time in this class is rendered with this pattern in the JVM default time
         * zone.
         */
        private val DISPLAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private const val MSG_GATEWAY_UNKNOWN = "网关可能未启动，或该对接尚未产生监控日志。请确认 Gateway 进程已启动。"
        private const val MSG_NO_INTERACTION = "暂无交互 / 暂无错误（空闲正常时可不产生日志）。"
    }

    /**
     * The two flags record whether the cell appeared in takingcells, puttingcells or both, with a
     * positive readyaddr.
     */
    data class CellConfig(val cell: String, val takeConfigured: Boolean, val putConfigured: Boolean)
    /**
     * plc holds the "host:port" endpoint. A row finds its cell status only when the log's plc=
     * value is exactly this string.
     */
    data class PlcConfig(val plc: String, val name: String?, val proto: String?, val cells: List<CellConfig>)
    data class SafedoorCfg(val endpoint: String, val name: String?, val doornos: List<Int>)
    /**
     * time is the timestamp of the log line that parseLogs kept as the newest for that key.
     */
    data class CellStatusEntry(val allow: Boolean, val time: Instant)
    data class SafedoorStatusEntry(val opened: Boolean, val requested: Boolean, val time: Instant)
    data class WmsErrorEntry(val endpoint: String, val direction: String, val detail: String, val time: Instant)

    /**
     * Cell maps are keyed "plc|cell|op" and safedoor status is keyed "endpoint|doorno". The
     * remaining maps are keyed by endpoint alone.
     */
    data class ParsedLogs(
        val cellLatest: Map<String, CellStatusEntry>,
        val cellDenyCount: Map<String, Int>,
        val plcOffline: Map<String, Pair<String, Instant>>,
        val plcOnline: Map<String, Instant>,
        val safedoorStatus: Map<String, SafedoorStatusEntry>,
        val safedoorOffline: Map<String, Pair<String, Instant>>,
        val wmsUnreachable: Map<String, Pair<String, Instant>>,
        val wmsErrors: List<WmsErrorEntry>,
        val wmsSeen: Set<String>,
        val wmsOk: Map<String, Pair<String, Instant>>,
    ) {
        /**
         * Returns null when no line for this plc, cell and op was parsed. The flowline row then
         * shows null allow and time with a deny count of 0.
         */
        fun cellStatus(plc: String, cell: String, op: String): CellStatusView? {
            val key = "$plc|$cell|$op"
            val entry = cellLatest[key] ?: return null
            return CellStatusView(
                allow = entry.allow,
                timeText = DISPLAY_TIME.format(entry.time.atZone(ZoneId.systemDefault())),
                denyCount = cellDenyCount[key] ?: 0,
            )
        }

        fun offlineReason(plc: String): String? = plcOffline[plc]?.first

        /**
         * doorno is formatted as a plain decimal, so a configured door 0 only matches a log line
         * that carries doorno=0.
         */
        fun safedoorStatus(endpoint: String, doorno: Int): SafedoorStatusView? {
            val key = "$endpoint|$doorno"
            val entry = safedoorStatus[key] ?: return null
            return SafedoorStatusView(
                opened = entry.opened,
                requested = entry.requested,
                timeText = DISPLAY_TIME.format(entry.time.atZone(ZoneId.systemDefault())),
            )
        }

        fun safedoorOfflineReason(endpoint: String): String? = safedoorOffline[endpoint]?.first
        fun wmsUnreachable(endpoint: String): Pair<String, Instant>? = wmsUnreachable[endpoint]
        /**
         * Filters the shared error list, which parseLogs caps at 100 entries over all endpoints.
         * One endpoint may therefore show fewer errors than it logged.
         */
        fun wmsErrors(endpoint: String): List<WmsErrorView> =
            wmsErrors.filter { it.endpoint == endpoint }.map {
                WmsErrorView(
                    direction = it.direction,
                    detail = it.detail,
                    timeText = DISPLAY_TIME.format(it.time.atZone(ZoneId.systemDefault())),
                )
            }
        fun hasWmsSignal(endpoint: String): Boolean = endpoint in wmsSeen
        fun wmsLastOk(endpoint: String): Pair<String, Instant>? = wmsOk[endpoint]
        /**
         * Newest kept error time for this endpoint, or null when none exists. buildWmsRows
         * combines it with the unreachable time to decide whether the last success is still
         * current.
         */
        fun wmsLastErrorTime(endpoint: String): Instant? =
            wmsErrors.filter { it.endpoint == endpoint }.maxOfOrNull { it.time }
    }

    /**
     * The view types carry preformatted timeText, so the row builders can place them directly into
     * the response maps.
     */
    data class CellStatusView(val allow: Boolean, val timeText: String, val denyCount: Int)
    data class SafedoorStatusView(val opened: Boolean, val requested: Boolean, val timeText: String)
    data class WmsErrorView(val direction: String, val detail: String, val timeText: String)

    /** 主看板汇总（各表最近一次状态）；30 秒缓存。 */
    fun summary(minutes: Int): Map<String, Any> {
        /**
         * Clamped to 1..1440 minutes. For example, 0 becomes 1 and 5000 becomes 1440. Because the
         * key uses the clamped value, requests for 5000 and 1440 share one cache entry.
         */
        val win = minutes.coerceIn(1, 24 * 60)
        val key = "summary:$win"
        val now = System.currentTimeMillis()
        val cached = summaryCache[key]
        /**
         * A hit younger than 30 000 ms returns the same map instance. Otherwise the whole summary
         * is rebuilt, and two concurrent misses may both rebuild, with the last put winning.
         */
        if (cached != null && (now - cached.time) < 30_000L) {
            return cached.data
        }

        /**
         * All three log-based tables share these at most 8000 lines. On a busy gateway, events
         * older than that count fall out even if they are inside the window.
         */
        val records = queryIotLogs(minutes = win, limit = 8000)
        val parsed = parseLogs(records)
        val servers = serverInfoService?.loadall() ?: emptyList()

        /**
         * updatedAt is taken after the queries finish, while the cache age uses now from before
         * them.
         */
        val result = mapOf(
            "ok" to true,
            "windowMinutes" to win,
            "updatedAt" to DISPLAY_TIME.format(Instant.now().atZone(ZoneId.systemDefault())),
            "plcs" to buildFlowlineRows(servers, parsed),
            "safedoors" to buildSafedoorRows(servers, parsed),
            "wmsServers" to buildWmsRows(servers, parsed),
            "rgs" to buildRgsSummary(servers, win),
        )
        summaryCache[key] = CacheEntry(result, now)
        return result
    }

    /** 点击表格后的最近日志明细。 */
    fun detail(plc: String?, cell: String?, minutes: Int, limit: Int): Map<String, Any?> {
        // Same window clamp as summary(). The limit is clamped to 1..200, so a request for 500
        // returns at most 200 lines.
        val win = minutes.coerceIn(1, 24 * 60)
        val n = limit.coerceIn(1, 200)
        // On the Influx path, plc matches plc=, door= or wms=. Any endpoint kind can therefore be
        // drilled into with this parameter.
        val records = queryIotLogs(minutes = win, plc = plc, cell = cell, limit = n)
        // Lines without "[IOT]" are removed after the limit was applied, so fewer than n items may
        // be returned.
        val items = records.mapNotNull { (time, msg) ->
            if (!msg.contains("[IOT]")) return@mapNotNull null
            mapOf(
                "time" to formatTime(time),
                "message" to msg,
            )
        }
        return mapOf(
            "ok" to true,
            "windowMinutes" to win,
            "plc" to plc,
            "cell" to cell,
            "items" to items,
        )
    }

    private fun buildFlowlineRows(
        servers: List<ServerInfo>,
        parsed: ParsedLogs,
    ): List<Map<String, Any?>> {
        // Servers whose remark is not a JSON object with at least one cell with a positive
        // readyaddr give null and produce no row at all.
        val plcs = servers
            .filter { it.proto in FLOWLINE_PROTOS }
            .mapNotNull { mapServerToPlcConfig(it) }

        return plcs.map { plc ->
            val health = plcHealth(plc.plc, parsed)
            val online = health == "online"
            // statusAvailable follows PLC health only. statusKnown also needs a parsed take or put
            // line, so a PLC whose newest event is offline shows its cells as unknown even when
            // older allow bits exist.
            val cells = plc.cells.map { cellCfg ->
                val take = parsed.cellStatus(plc.plc, cellCfg.cell, "take")
                val put = parsed.cellStatus(plc.plc, cellCfg.cell, "put")
                mapOf(
                    "cell" to cellCfg.cell,
                    "takeConfigured" to cellCfg.takeConfigured,
                    "putConfigured" to cellCfg.putConfigured,
                    "takeAllow" to take?.allow,
                    "putAllow" to put?.allow,
                    "takeTime" to take?.timeText,
                    "putTime" to put?.timeText,
                    "takeDenyCount" to (take?.denyCount ?: 0),
                    "putDenyCount" to (put?.denyCount ?: 0),
                    "statusKnown" to (online && (take != null || put != null)),
                    "statusAvailable" to online,
                )
            }
            val offlineReason = parsed.offlineReason(plc.plc)
            mapOf(
                "plc" to plc.plc,
                "name" to plc.name,
                "proto" to plc.proto,
                "health" to health,
                "online" to online,
                "diagnosis" to flowlineDiagnosis(health, offlineReason),
                "nextStep" to flowlineNextStep(health),
                "offlineReason" to humanizeReason(offlineReason),
                "offlineReasonRaw" to offlineReason,
                "cells" to cells,
            )
        }
    }

    private fun buildSafedoorRows(
        servers: List<ServerInfo>,
        parsed: ParsedLogs,
    ): List<Map<String, Any?>> {
        // The proto comparison ignores case. A null proto never matches.
        val doors = servers
            .filter { it.proto?.equals(SAFEDOOR_PROTO, ignoreCase = true) == true }
            .mapNotNull { mapServerToSafedoorConfig(it) }

        return doors.map { door ->
            val health = safedoorHealth(door.endpoint, parsed)
            // One entry per configured door number. openedLabel checks health first, so a gateway
            // that is not online shows "unavailable" for every door even when a status line was
            // parsed.
            val rows = door.doornos.map { doorno ->
                val status = parsed.safedoorStatus(door.endpoint, doorno)
                mapOf(
                    "doorno" to doorno,
                    "opened" to status?.opened,
                    "requested" to status?.requested,
                    "time" to status?.timeText,
                    "openedLabel" to when {
                        health != "online" -> "状态不可用"
                        status == null -> "暂无状态"
                        status.opened -> "开启"
                        else -> "关闭"
                    },
                )
            }
            val offlineReason = parsed.safedoorOfflineReason(door.endpoint)
            mapOf(
                "endpoint" to door.endpoint,
                "name" to door.name,
                "health" to health,
                "diagnosis" to safedoorDiagnosis(health, offlineReason),
                "nextStep" to safedoorNextStep(health),
                "offlineReason" to humanizeReason(offlineReason),
                "offlineReasonRaw" to offlineReason,
                "doors" to rows,
            )
        }
    }

    private fun buildWmsRows(
        servers: List<ServerInfo>,
        parsed: ParsedLogs,
    ): List<Map<String, Any?>> {
        val wmsServers = servers.filter { it.proto in WMS_PROTOS }
        return wmsServers.map { wms ->
            val endpoint = "${wms.httphost ?: "?"}:${wms.httpport}"
            val errors = parsed.wmsErrors(endpoint)
            val unreachable = parsed.wmsUnreachable(endpoint)
            val lastOk = parsed.wmsLastOk(endpoint)
            val lastOkTime = lastOk?.second
            // The newest failure is the later of the unreachable event and the newest kept error,
            // or null when neither exists.
            val lastFailTime = listOfNotNull(
                unreachable?.second,
                parsed.wmsLastErrorTime(endpoint),
            ).maxOrNull()

            // Priority is: a success strictly newer than every failure, then unreachable, then
            // errors, then "noerr". Example: ok at 10:05 and error at 10:03 gives "ok". With the
            // error at 10:06 instead, the result is "offline" if an unreachable event exists, else
            // "error". Equal times never count as ok, because isAfter is strict.
            val health = when {
                lastOkTime != null && (lastFailTime == null || lastOkTime.isAfter(lastFailTime)) -> "ok"
                unreachable != null -> "offline"
                errors.isNotEmpty() -> "error"
                else -> "noerr"
            }

            val offlineReason = unreachable?.first
            mapOf(
                "endpoint" to endpoint,
                "name" to wms.name,
                "proto" to wms.proto,
                "health" to health,
                "diagnosis" to wmsDiagnosis(health, offlineReason, lastOk),
                "nextStep" to wmsNextStep(health),
                "offlineReason" to humanizeReason(offlineReason),
                "offlineReasonRaw" to offlineReason,
                "recentErrors" to errors.map {
                    mapOf(
                        "time" to it.timeText,
                        "direction" to it.direction,
                        "directionLabel" to wmsDirectionLabel(it.direction),
                        "detail" to it.detail,
                    )
                },
            )
        }
    }

    /**
     * RGS：配置来自 proto=rgs 的对接；近期上报失败从 [RGSNotifyLog] 记录读取。
     */
    private fun buildRgsSummary(servers: List<ServerInfo>, minutes: Int): Map<String, Any> {
        val rgsServers = servers.filter { it.proto in RGS_PROTOS }
        // Any exception from the failure lookup is swallowed and treated as an empty list, so
        // health then falls to "none" or "idle".
        val recentErrors = try {
            rgsNotifyLogDataService?.listRecentFailures(minutes, 50) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        // Failures win over configuration: failure records produce "error" even when no server has
        // proto rgs.
        val health = when {
            recentErrors.isNotEmpty() -> "error"
            rgsServers.isEmpty() -> "none"
            else -> "idle"
        }
        return mapOf(
            "health" to health,
            "diagnosis" to when (health) {
                "error" -> "近期有 RGS 上报失败，请将下方错误正文截图交给 RGS 方对峙。"
                "none" -> "未配置 proto=rgs 的对接；若现场使用 RGS，请检查 les_server_info。"
                else -> MSG_NO_INTERACTION
            },
            "nextStep" to when (health) {
                "error" -> "核对 URL/Token/租户，并把错误全文发给 RGS。"
                "none" -> "打开 RGS 对接配置补全。"
                else -> "有任务交互后再观察；也可手动上报核对。"
            },
            "servers" to rgsServers.map {
                mapOf(
                    "name" to it.name,
                    "endpoint" to "${it.httphost ?: "?"}:${it.httpport}",
                    "proto" to it.proto,
                )
            },
            "recentErrors" to recentErrors.map { mapRgsFailure(it) },
        )
    }

    private fun mapRgsFailure(e: RGSNotifyLog): Map<String, Any?> {
        // An opflag outside the five known constants is shown as "opflag=<value>".
        val opLabel = when (e.opflag) {
            RGSNotifyLog.OPTAKE -> "上报取货"
            RGSNotifyLog.OPPUT -> "上报放货"
            RGSNotifyLog.OPSTATUSEXECUTING -> "上报执行中"
            RGSNotifyLog.OPSTATUSCOMPLETE -> "上报完成"
            RGSNotifyLog.OPSTATUSCANCEL -> "上报取消"
            else -> "opflag=${e.opflag}"
        }
        // Example: box "B7", null cell, task 42 and a blank statusmsg give "box=B7 cell= task=42".
        // The msg part is added only when statusmsg has non-blank text.
        val detail = buildString {
            append("box=").append(e.boxcode ?: "")
            append(" cell=").append(e.cellcode ?: "")
            append(" task=").append(e.rgstaskid)
            if (!e.statusmsg.isNullOrBlank()) {
                append(" msg=").append(e.statusmsg)
            }
        }
        // direction and directionLabel carry the same text, so RGS failures have the same keys as
        // WMS error rows.
        return mapOf(
            "time" to (e.createtime ?: ""),
            "direction" to opLabel,
            "directionLabel" to opLabel,
            "detail" to detail,
            "statusmsg" to (e.statusmsg ?: ""),
            "boxcode" to e.boxcode,
            "cellcode" to e.cellcode,
        )
    }

    /**
     * Uses the newest offline and newest online event. No events and no cell lines give "unknown".
     * Cell lines or an online event without any offline event give "online". Otherwise the later
     * event wins, and a tie counts as offline. Example: offline at 10:00 and online at 10:02 gives
     * "online".
     */
    private fun plcHealth(plc: String, parsed: ParsedLogs): String {
        val off = parsed.plcOffline[plc]
        val on = parsed.plcOnline[plc]
        val hasCells = parsed.cellLatest.keys.any { it.startsWith("$plc|") }
        if (off == null && on == null && !hasCells) return "unknown"
        if (off == null) return "online"
        if (on == null) return "offline"
        return if (on.isAfter(off.second)) "online" else "offline"
    }

    /**
     * Door status lines act as proof of life. An offline event is cleared only by some door's
     * status line strictly newer than it, since no separate online event exists for doors.
     */
    private fun safedoorHealth(endpoint: String, parsed: ParsedLogs): String {
        val off = parsed.safedoorOffline[endpoint]
        val hasStatus = parsed.safedoorStatus.keys.any { it.startsWith("$endpoint|") }
        if (off == null && !hasStatus) return "unknown"
        if (off != null) {
            val latestStatus = parsed.safedoorStatus.entries
                .filter { it.key.startsWith("$endpoint|") }
                .maxByOrNull { it.value.time }
            if (latestStatus == null || !latestStatus.value.time.isAfter(off.second)) return "offline"
        }
        return "online"
    }

    /**
     * The diagnosis and next-step helpers map a health string to fixed text. For "offline",
     * diagnosis prefers the humanized reason and uses a generic message only when the raw reason
     * is null or blank.
     */
    private fun flowlineDiagnosis(health: String, raw: String?): String =
        when (health) {
            "unknown" -> MSG_GATEWAY_UNKNOWN
            "offline" -> humanizeReason(raw) ?: "PLC 离线"
            else -> "PLC 在线，请查看各作业位取/放货许可。"
        }

    private fun flowlineNextStep(health: String): String =
        when (health) {
            "unknown" -> "先确认 Gateway 是否已启动，以及该线是否在 Gateway 中启用。"
            "offline" -> "核对 PLC 的 IP/端口/网线；确认对端服务已开。"
            else -> "若某位「禁止」，优先查输送线光电/就绪信号。"
        }

    private fun safedoorDiagnosis(health: String, raw: String?): String =
        when (health) {
            "unknown" -> MSG_GATEWAY_UNKNOWN
            "offline" -> humanizeReason(raw) ?: "安全门门控连不上"
            else -> "门控在线，见下方各门开/关状态。"
        }

    private fun safedoorNextStep(health: String): String =
        when (health) {
            "unknown" -> "确认 Gateway 已启动，且安全门对接已启用。"
            "offline" -> "核对门控 PLC 的 IP/端口；确认 Modbus/S7 可达。"
            else -> "门显示「开启」时现场应能看到门开；与现场目视对照。"
        }

    /**
     * The "ok" text shows the direction label and time of the newest success. Missing parts render
     * as empty strings.
     */
    private fun wmsDiagnosis(health: String, unreachableDetail: String?, lastOk: Pair<String, Instant>?): String =
        when (health) {
            "offline" -> humanizeReason(unreachableDetail) ?: "WMS 主机不通"
            "unknown" -> "$MSG_GATEWAY_UNKNOWN 或 $MSG_NO_INTERACTION"
            "ok" -> {
                val dir = lastOk?.first ?: ""
                "近期有成功上报（${wmsDirectionLabel(dir)} ${formatTime(lastOk?.second)}），与 WMS 交互正常。"
            }
            "error" -> "近期有上报/下发错误，请将下方正文截图给 WMS 对峙。"
            "noerr" -> "窗口内没有任何 WMS 监控事件（成功/失败都没有留痕）。空闲、无出入库时属正常；有作业仍为空时，再查 Gateway 是否启动、该对接是否启用。"
            else -> "近期有成功交互信号。"
        }

    private fun wmsNextStep(health: String): String =
        when (health) {
            "offline" -> "核对 WMS 的 IP/端口，确认能 ping 通且服务在听端口。"
            "unknown" -> "确认 Gateway 与 WMS 服务；有出入库后再刷新。"
            "error" -> "把错误全文发给 WMS，核对接口路径与返回码。"
            "noerr" -> "有出入库后仍为空时点「手动上报 WMS」验证；失败会立刻在下方出现错误正文。"
            else -> "保持观察即可。"
        }

    /**
     * Directions not listed here pass through unchanged as their raw log value.
     */
    private fun wmsDirectionLabel(direction: String): String = when (direction) {
        "report_taken" -> "上报取货"
        "report_released" -> "上报放货"
        "report_status" -> "上报状态"
        "service" -> "服务"
        else -> direction
    }

    /** 技术错误串 → 人话（正文仍保留） */
    fun humanizeReason(raw: String?): String? {
        // Checks are case-insensitive and run in order, and the first matching family wins.
        // Example: "java.net.ConnectException: Connection refused" maps to the refused-port text,
        // and "Read timed out" maps to the network text. Anything else is cut to its first 120
        // characters. Null or blank returns null, so callers fall back to their own defaults.
        if (raw.isNullOrBlank()) return null
        val lower = raw.lowercase()
        return when {
            "connection refused" in lower || "connectexception" in lower ->
                "目标端口拒绝连接（IP/端口错或对端服务未开）"
            "host not reachable" in lower || "timed out" in lower || "timeout" in lower ->
                "主机网络不通（ping/路由/防火墙）"
            "master_null" in lower || "modbus_offline" in lower ->
                "设备主站未建连"
            else ->
                raw.take(120)
        }
    }

    /**
     * Reads PLC settings from a JSON object stored in remark. JSON host and port override httphost
     * and httpport when present and non-blank or non-null. Returns null when remark is not a JSON
     * object, when the host is blank, when the port is not positive, or when no cell survives
     * mergeCells.
     */
    private fun mapServerToPlcConfig(server: ServerInfo): PlcConfig? {
        val remark = server.remark?.trim()
        if (remark.isNullOrBlank() || !remark.startsWith("{")) return null
        // A parse failure or a non-object top-level value yields null through runCatching instead
        // of throwing.
        val json = runCatching { JsonParser.parseString(remark).asJsonObject }.getOrNull() ?: return null
        val host = json.get("host")?.asString?.trim()?.takeIf { it.isNotBlank() } ?: server.httphost
        val port = if (json.has("port") && !json.get("port").isJsonNull) json.get("port").asInt else server.httpport
        if (host.isNullOrBlank() || port <= 0) return null
        val endpoint = "$host:$port"
        val cellMap = linkedMapOf<String, CellConfig>()
        mergeCells(cellMap, json.getAsJsonArray("takingcells"), take = true)
        mergeCells(cellMap, json.getAsJsonArray("puttingcells"), put = true)
        if (cellMap.isEmpty()) return null
        // Cells are sorted as strings, so "A10" sorts before "A2".
        return PlcConfig(endpoint, server.name, server.proto, cellMap.values.sortedBy { it.cell })
    }

    /**
     * Unlike PLCs, a missing or unparsable remark is accepted here. Host and port then come
     * straight from the server row.
     */
    private fun mapServerToSafedoorConfig(server: ServerInfo): SafedoorCfg? {
        val remark = server.remark?.trim()
        val json = if (!remark.isNullOrBlank() && remark.startsWith("{"))
            runCatching { JsonParser.parseString(remark).asJsonObject }.getOrNull()
        else null

        val host = json?.get("host")?.asString?.trim()?.takeIf { it.isNotBlank() } ?: server.httphost
        val port = if (json != null && json.has("port") && !json.get("port").isJsonNull)
            json.get("port").asInt else server.httpport
        if (host.isNullOrBlank() || port <= 0) return null

        val doornos = mutableListOf<Int>()
        // Door numbers are gathered from v2.doorno and from the doors arrays under v1 and v3. Only
        // positive numbers are kept.
        json?.getAsJsonObject("v2")?.get("doorno")?.let { def: JsonElement ->
            val no = def.asInt
            if (no > 0) doornos.add(no)
        }
        collectDoorNos(doornos, json?.getAsJsonObject("v1")?.getAsJsonArray("doors"))
        collectDoorNos(doornos, json?.getAsJsonObject("v3")?.getAsJsonArray("doors"))
        // With no configured door number, a single door 0 is listed, so the endpoint still gets a
        // row.
        if (doornos.isEmpty()) doornos.add(0)

        return SafedoorCfg(
            endpoint = "$host:$port",
            name = server.name ?: json?.get("name")?.asString,
            doornos = doornos.distinct().sorted(),
        )
    }

    /**
     * Skips array elements that are not objects and objects without a doorno field.
     */
    private fun collectDoorNos(out: MutableList<Int>, doors: JsonArray?) {
        doors ?: return
        for (el in doors) {
            if (!el.isJsonObject) continue
            val obj = el.asJsonObject
            obj.get("doorno")?.let {
                val no = it.asInt
                if (no > 0) out.add(no)
            }
        }
    }

    /**
     * Adds cells from one config array into cellMap, setting the take or put flag passed in. Cells
     * with a missing or blank name, or with a null, non-numeric or non-positive readyaddr, are
     * skipped. Example: "A1" with readyaddr "12" in takingcells and readyaddr 5 in puttingcells
     * gives CellConfig(A1, true, true).
     */
    private fun mergeCells(
        cellMap: MutableMap<String, CellConfig>,
        array: JsonArray?,
        take: Boolean = false,
        put: Boolean = false,
    ) {
        array ?: return
        for (el in array) {
            if (!el.isJsonObject) continue
            val obj = el.asJsonObject
            val cell = obj.get("cell")?.asString?.trim() ?: continue
            if (cell.isBlank()) continue
            // readyaddr may be a JSON number or a numeric string. For example, " 12 " becomes 12
            // and "x" becomes null. Any other JSON type is treated as absent.
            val readyAddr = when {
                obj.has("readyaddr") && obj.get("readyaddr").isJsonNull -> null
                obj.get("readyaddr")?.isJsonPrimitive == true -> {
                    val p: JsonPrimitive = obj.get("readyaddr").asJsonPrimitive
                    when {
                        p.isNumber -> p.asInt
                        p.isString -> p.asString.trim().toIntOrNull()
                        else -> null
                    }
                }
                else -> null
            }
            if (readyAddr == null || readyAddr <= 0) continue
            // The flags are ORed with the existing entry, so listing a cell in both arrays sets
            // both. The linked map keeps first-seen order until the caller sorts.
            val exist = cellMap[cell]
            if (exist == null) {
                cellMap[cell] = CellConfig(cell, takeConfigured = take, putConfigured = put)
            } else {
                cellMap[cell] = exist.copy(
                    takeConfigured = exist.takeConfigured || take,
                    putConfigured = exist.putConfigured || put,
                )
            }
        }
    }

    private fun queryIotLogs(minutes: Int, plc: String? = null, cell: String? = null, limit: Int = 2000): List<Pair<Instant, String>> {
        // With VictoriaLogs enabled, the query text comes entirely from the helper, and the plc,
        // cell and limit filters are passed through to it.
        if (VictoriaLogsHelper.enabled) {
            val query = VictoriaLogsHelper.buildiotlogsquery(minutes, plc, cell, limit)
            return toTimedRows(VictoriaLogsHelper.queryVL(query))
        }
        // Null or blank plc and cell filters are dropped, so they do not restrict the query.
        val plcPart = plc?.trim()?.takeIf { it.isNotBlank() }
        val cellPart = cell?.trim()?.takeIf { it.isNotBlank() }
        val flux = buildString {
            append("from(bucket: \"${InfluxDBHelper.bucket}\")\n")
            append("  |> range(start: -${minutes}m)\n")
            // Keeps only measurements whose name starts with "rcsgateway", the "msg" field, and
            // values containing the literal "[IOT]".
            append("  |> filter(fn: (r) => r[\"_measurement\"] =~ /^rcsgateway/)\n")
            append("  |> filter(fn: (r) => r[\"_field\"] == \"msg\")\n")
            append("  |> filter(fn: (r) => r[\"_value\"] =~ /\\[IOT\\]/)\n")
            if (plcPart != null) {
                append("  |> filter(fn: (r) => r[\"_value\"] =~ /plc=${escapeFluxRegex(plcPart)}(\\s|$)|door=${escapeFluxRegex(plcPart)}(\\s|$)|wms=${escapeFluxRegex(plcPart)}(\\s|$)/)\n")
            }
            if (cellPart != null) {
                append("  |> filter(fn: (r) => r[\"_value\"] =~ /cell=${escapeFluxRegex(cellPart)}(\\s|$)/)\n")
            }
            // Sorting newest first before the limit keeps the newest lines. It also lets parseLogs
            // treat the first line per key as the latest event.
            append("  |> sort(columns: [\"_time\"], desc: true)\n")
            append("  |> limit(n: $limit)\n")
        }
        // Records without a time are dropped. A null value becomes an empty message.
        return InfluxDBHelper.query(flux).mapNotNull { record ->
            val time = record.time ?: return@mapNotNull null
            time to (record.value?.toString() ?: "")
        }
    }

    /**
     * VL 记录可能缺少 `_time`。缺时间的记录沿用前一条有时间的记录；此前都没有时用 [Instant.EPOCH]。
     */
    private fun toTimedRows(records: List<VictoriaLogsHelper.VLLog>): List<Pair<Instant, String>> {
        // Example: times [t1, null, null, t4] give [t1, t1, t1, t4]. If the first record has no
        // time, it gets Instant.EPOCH until a timed record appears.
        var lastKnownTime: Instant? = null
        var missing = 0
        val rows = ArrayList<Pair<Instant, String>>(records.size)
        for (log in records) {
            val t = log.time
            if (t == null) {
                missing++
                val base = lastKnownTime ?: Instant.EPOCH
                rows.add(base to log.msg)
            } else {
                lastKnownTime = t
                rows.add(t to log.msg)
            }
        }
        // At most one warning is written per call, carrying the total count of records without a
        // time.
        if (missing > 0) {
            InfluxLogger.log(
                InfluxTable.root, 0L, this::class.java.simpleName, "toTimedRows",
                "WARNING VL 有 $missing 条记录缺少可解析的 _time，已按相邻记录时间兜底"
            )
        }
        return rows
    }

    /**
     * Every message is tested against every pattern independently. For each key, the first
     * matching line wins, which on the newest-first Influx order is the latest event.
     */
    private fun parseLogs(records: List<Pair<Instant, String>>): ParsedLogs {
        val cellLatest = linkedMapOf<String, CellStatusEntry>()
        val cellDenyCount = linkedMapOf<String, Int>()
        val plcOffline = linkedMapOf<String, Pair<String, Instant>>()
        val plcOnline = linkedMapOf<String, Instant>()
        val safedoorStatus = linkedMapOf<String, SafedoorStatusEntry>()
        val safedoorOffline = linkedMapOf<String, Pair<String, Instant>>()
        val wmsUnreachable = linkedMapOf<String, Pair<String, Instant>>()
        val wmsErrors = mutableListOf<WmsErrorEntry>()
        val wmsSeen = linkedSetOf<String>()
        val wmsOk = linkedMapOf<String, Pair<String, Instant>>()

        for ((time, msg) in records) {
            PLC_OFFLINE_REGEX.find(msg)?.let { m ->
                val plc = m.groupValues[1]
                if (plc !in plcOffline) plcOffline[plc] = m.groupValues[2].trim() to time
            }
            PLC_ONLINE_REGEX.find(msg)?.let { m ->
                val plc = m.groupValues[1]
                if (plc !in plcOnline) plcOnline[plc] = time
            }
            CELL_STATUS_REGEX.find(msg)?.let { m ->
                val plc = m.groupValues[1]
                val cell = m.groupValues[2]
                val op = m.groupValues[3]
                val allow = m.groupValues[4] == "1"
                val key = "$plc|$cell|$op"
                if (key !in cellLatest) cellLatest[key] = CellStatusEntry(allow, time)
                // Counts every allow=0 line in the window, not only the newest. Three take denials
                // give a count of 3 even when the newest line has allow=1.
                if (!allow) cellDenyCount[key] = (cellDenyCount[key] ?: 0) + 1
            }
            SAFEDOOR_OFFLINE_REGEX.find(msg)?.let { m ->
                val endpoint = m.groupValues[1]
                if (endpoint !in safedoorOffline) safedoorOffline[endpoint] = m.groupValues[2].trim() to time
            }
            SAFEDOOR_STATUS_REGEX.find(msg)?.let { m ->
                val endpoint = m.groupValues[1]
                val doorno = m.groupValues[2]
                val key = "$endpoint|$doorno"
                if (key !in safedoorStatus) {
                    safedoorStatus[key] = SafedoorStatusEntry(
                        opened = m.groupValues[3] == "1",
                        requested = m.groupValues.getOrNull(4) == "1",
                        time = time,
                    )
                }
            }
            // The WMS patterns add the endpoint to wmsSeen before deciding whether the event
            // itself is kept.
            WMS_UNREACHABLE_REGEX.find(msg)?.let { m ->
                val endpoint = m.groupValues[1]
                wmsSeen.add(endpoint)
                if (endpoint !in wmsUnreachable) wmsUnreachable[endpoint] = m.groupValues[2].trim() to time
            }
            WMS_ERROR_REGEX.find(msg)?.let { m ->
                val endpoint = m.groupValues[1]
                wmsSeen.add(endpoint)
                // The cap covers all endpoints together. Once 100 errors are stored, later lines
                // are ignored, and on the newest-first Influx order those are the older ones.
                if (wmsErrors.size < 100) {
                    wmsErrors.add(
                        WmsErrorEntry(
                            endpoint = endpoint,
                            direction = m.groupValues[2],
                            detail = m.groupValues[3].trim(),
                            time = time,
                        )
                    )
                }
            }
            WMS_OK_REGEX.find(msg)?.let { m ->
                val endpoint = m.groupValues[1]
                wmsSeen.add(endpoint)
                if (endpoint !in wmsOk) wmsOk[endpoint] = m.groupValues[2] to time
            }
        }

        return ParsedLogs(
            cellLatest = cellLatest,
            cellDenyCount = cellDenyCount,
            plcOffline = plcOffline,
            plcOnline = plcOnline,
            safedoorStatus = safedoorStatus,
            safedoorOffline = safedoorOffline,
            wmsUnreachable = wmsUnreachable,
            wmsErrors = wmsErrors,
            wmsSeen = wmsSeen,
            wmsOk = wmsOk,
        )
    }

    /**
     * A null time renders as an empty string, which wmsDiagnosis relies on when no success time is
     * known.
     */
    private fun formatTime(time: Instant?): String {
        time ?: return ""
        return DISPLAY_TIME.format(time.atZone(ZoneId.systemDefault()))
    }

    // 转义正则元字符及 '/'，避免输入闭合 Flux 的 /.../ 正则字面量
    private fun escapeFluxRegex(text: String): String {
        return text.replace(Regex("[\\\\.^$|?*+()\\[\\]{}/]"), "\\\\$0")
    }
}
