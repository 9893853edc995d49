/*
 * Resolves one station's I/O block from a ConfigView and builds a StationIoConfig from it.
 * locatePath takes a caller-supplied alias and finds the matching child of station.io, comparing
 * both sides after trimming and lowercasing. It returns the path as the config declares it.
 * fromView then reads the leaves under that path. It yields null when host or expected is missing
 * and fills the other leaves from defaults. normalizeAlias is the comparison key shared by both
 * steps, while pathOf builds a path from the alias alone without consulting the view.
 */
package com.galsatec.agvserver.server.pipeline.config

import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_ADDRESS
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_COMPARE
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_EXPECTED
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_FRESH_MS
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_FUNCTION_CODE
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_HOST
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_MASK
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_POLL_INTERVAL_MS
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_PORT
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_QUANTITY
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_READY_TIMEOUT_MS
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_UNIT_ID
import com.galsatec.agvserver.server.pipeline.config.StationIoConfig.Companion.LEAF_WORD_INDEX

/**
 * 站点 I/O 子树的解析出口：定位 / 构造 [StationIoConfig]，容忍 alias 大小写差异。
 */
object StationIoConfigService {

    /** 站点 I/O 微工程根。 */
    const val ROOT = "station.io"

    /** alias 规范化：trim 后小写；为 null 或空时返回 null。 */
    fun normalizeAlias(alias: String?): String? =
        alias?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

    /** alias（trim 后、不改大小写）拼成的路径 `station.io.<alias>`。 */
    fun pathOf(alias: String): String = "$ROOT.${alias.trim()}"

    /**
     * 以 [alias] 在**任意大小写形式**下定位到站点 I/O 子树的**用户声明**根路径 `station.io.<key>`。
     *
     * 扫 [ROOT] 的直接子段、与 alias 规范化比对；alias 非法或无匹配时返回 null。
     */
    fun locatePath(view: ConfigView, alias: String?): String? {
        // A null, empty or whitespace-only alias stops here without scanning the view; " Check "
        // becomes "check".
        val norm = normalizeAlias(alias) ?: return null
        // If several declared segments normalize alike, such as "Check" and "CHECK", the first one
        // childSegments yields wins.
        val seg = view.childSegments(ROOT).firstOrNull { normalizeAlias(it) == norm } ?: return null
        // The declared segment is kept with its own casing, so leaf reads in fromView hit the keys
        // exactly as written.
        return "$ROOT.$seg"
    }

    /**
     * 经 [ConfigView] 槽位读出并校验**一个** I/O 块，产出只读配置。
     *
     * **校验（不完整 => 返回 null）**：缺或空白 `host`、缺 `expected` => null。可选叶子按默认缺省。
     *
     * @param view 读取配置用的 [ConfigView]（子键为 kebab 叶子）。
     * @param basePath 块根路径（如 `station.io.check`）。
     */
    fun fromView(view: ConfigView, basePath: String): StationIoConfig? {
        // Builds the full key for a leaf; with basePath station.io.check, host becomes
        // station.io.check.host.
        fun leaf(name: String): String = "$basePath.$name"
        // A whitespace-only host counts as missing, so null is returned before any other leaf is
        // read.
        val host = view.asString(leaf(LEAF_HOST))?.takeIf { !it.isBlank() } ?: return null
        // expected has no default; without it the block is incomplete.
        val expected = view.asLong(leaf(LEAF_EXPECTED)) ?: return null
        // Port 502 and function code 3 are inline defaults, while the rest come from companion
        // constants. An absent mask stays null.
        return StationIoConfig(
            basePath = basePath,
            host = host,
            port = view.asInt(leaf(LEAF_PORT)) ?: 502,
            functionCode = view.asInt(leaf(LEAF_FUNCTION_CODE)) ?: 3,
            address = view.asInt(leaf(LEAF_ADDRESS)) ?: 0,
            unitId = view.asInt(leaf(LEAF_UNIT_ID)) ?: StationIoConfig.DEFAULT_UNIT_ID,
            quantity = view.asInt(leaf(LEAF_QUANTITY)) ?: StationIoConfig.DEFAULT_QUANTITY,
            wordIndex = view.asInt(leaf(LEAF_WORD_INDEX)) ?: StationIoConfig.DEFAULT_WORD_INDEX,
            mask = view.asLong(leaf(LEAF_MASK)),
            compare = IoCompare.parse(view.asString(leaf(LEAF_COMPARE))),
            expected = expected,
            pollIntervalMillis = view.asLong(leaf(LEAF_POLL_INTERVAL_MS))
                ?: StationIoConfig.DEFAULT_POLL_INTERVAL_MS,
            freshMillis = view.asLong(leaf(LEAF_FRESH_MS))
                ?: StationIoConfig.DEFAULT_FRESH_MS,
            readyTimeoutMillis = view.asLong(leaf(LEAF_READY_TIMEOUT_MS))
                ?: StationIoConfig.DEFAULT_READY_TIMEOUT_MS
        )
    }
}
