package com.galsatec.agvserver.server.pipeline.wcs

import com.galsatec.agvserver.server.pipeline.config.ConfigView

/**
 * WCS 配置接入服务：在配置视图中按别名定位 `wcs` 下登记的各个 WCS，**就地解析**成
 * [WcsConfig]，**不做统一校验**。
 *
 * ## 样式（“取值就地默认 + 按别名就地拼 URL”）
 * 每个 `wcs.<别名>` 子节点 → [WcsConfig]：
 * - **缺必填 → 整个丢弃**（返回 null）：`host`
 * - **可缺省** → 就地缺省：`port`→0；`appcode`→未配/空白→null；
 *   `api-prefix`/节奏字段→取各自常量缺省
 * - **URL**：不固化成字段，需要时由 [url] 就地拼
 *   （`http://<host>[:<port>]<api-prefix>/<接口段>`，接口段见 [WcsOp]）
 *
 * 纯函数 object，无状态。
 */
object WcsConfigService {
    /** 配置根：WCS 池挂在 `wcs` 下。 */
    const val ROOT = "wcs"

    /**
     * 把原始别名规整（去首尾空白 + **统一小写**，绝不为无效输入抛异常）；无效返回 null。
     */
    fun normalizeAlias(alias: String?): String? =
        alias?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

    /** 按别名拼完整配置路径 `wcs.<别名>` */
    fun pathOf(alias: String): String = "$ROOT.${alias.trim()}"

    /**
     * 把原始别名定位到其配置实际所在的路径（`wcs.<别名>`）。
     *
     * 按**规整后小写**与各登记别名比对（大小写不敏感），命中即返回该别名的**真实路径**
     * （保持原大小写）；未命中返回 null。
     *
     * @param view   配置视图
     * @param alias  原始别名（null/空白 → null）
     */
    fun locatePath(view: ConfigView, alias: String?): String? {
        // Blank or null input returns null before scanning, so an empty alias never matches
        // anything.
        val want = normalizeAlias(alias) ?: return null
        // The first case-insensitive match wins; if "A" and "a" are both registered, the one
        // listed first by childSegments is used.
        val matched = view.childSegments(ROOT).firstOrNull { normalizeAlias(it) == want }
            ?: return null
        // Builds the path from the stored segment, not the lowercased input, so leaf lookups hit
        // the real keys.
        return "$ROOT.$matched"
    }

    /**
     * **就地**把一个别名配置解析为 [WcsConfig]（无统一校验）。
     *
     * @param view      配置视图
     * @param basePath  该别名的完整配置前缀 `wcs.<别名>`
     * @return `host` 存在时返回 [WcsConfig]（可缺省字段已就地缺省），否则 null（缺必填）
     */
    fun fromView(view: ConfigView, basePath: String): WcsConfig? {
        // A host that is only whitespace counts as missing, so the whole alias is discarded, not
        // built with an empty host.
        val host = view.asString(leaf(basePath, WcsConfig.LEAF_HOST))?.trim()
            ?.takeIf { it.isNotEmpty() } ?: return null
        // Port falls back to 0 rather than null, which url() reads as "omit the port".
        return WcsConfig(
            basePath = basePath,
            host = host,
            port = view.asInt(leaf(basePath, WcsConfig.LEAF_PORT)) ?: 0,
            appcode = view.asString(leaf(basePath, WcsConfig.LEAF_APPCODE))?.trim()
                ?.takeIf { it.isNotEmpty() },
            apiPrefix = view.asString(leaf(basePath, WcsConfig.LEAF_API_PREFIX))?.trim()
                ?.takeIf { it.isNotEmpty() } ?: WcsConfig.DEFAULT_API_PREFIX,
            pollIntervalMillis = view.asLong(leaf(basePath, WcsConfig.LEAF_POLL_INTERVAL_MS))
                ?: WcsConfig.DEFAULT_POLL_INTERVAL_MS,
            confirmIntervalMillis = view.asLong(leaf(basePath, WcsConfig.LEAF_CONFIRM_INTERVAL_MS))
                ?: WcsConfig.DEFAULT_CONFIRM_INTERVAL_MS,
            freshMillis = view.asLong(leaf(basePath, WcsConfig.LEAF_FRESH_MS))
                ?: WcsConfig.DEFAULT_FRESH_MS,
        )
    }

    /**
     * **就地**拼 WCS 接口 URL（不固化成字段）。
     *
     * port<=0 省端口；路径 = `/` + (apiPrefix 去首尾 `/`) + `/` + [op].segment，
     * apiPrefix 为空时整段前缀省略。
     */
    fun url(cfg: WcsConfig, op: WcsOp): String {
        val hostPort = if (cfg.port > 0) "${cfg.host}:${cfg.port}" else cfg.host
        // Example: " /wcs/api/agv/ " becomes "wcs/api/agv", so a leading or trailing slash never
        // produces a double slash.
        val prefix = cfg.apiPrefix.trim().trim('/')
        val prefixPart = if (prefix.isEmpty()) "" else "/$prefix"
        return "http://$hostPort$prefixPart/${op.segment}"
    }

    /** 字段配置路径：`<basePath>.<字段名>` */
    private fun leaf(basePath: String, name: String): String = "$basePath.$name"
}
