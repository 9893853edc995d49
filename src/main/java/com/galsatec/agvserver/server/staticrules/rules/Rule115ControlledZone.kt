package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.google.gson.annotations.SerializedName

/**
 * 受控区域 + 外部申请（一个 scene 可挂多条）
 *
 * 每条 Rule = 若干受控区 + 一家上游协作方。
 *
 * - `area` 是区域列表；命中判定为主点 (x, y) 落在**任一**区域内。
 * - `partner` 为空的 rule 不参与命中。
 * - `cooldownSeconds` 是本地 cooldown 秒数。
 */
class Rule115ControlledZone: IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var name: String? = null

    var partner: PartnerInfo? = null

    /**
     * 该 rule 下的多个**独立**受控区域。每个 zone 有自己的 zoneId + 区域 + 按方向的处置策略。
     *
     * rule 级字段（partner / cooldownSeconds）被本 rule 内所有 zones 共用。
     */
    var zones: List<ZoneItem> = emptyList()

    /** 本地 cooldown 秒数，缺省 0 */
    var cooldownSeconds: Long = 0L

    /** 协作方握手模式 */
    enum class HandshakeMode { SYNC, ASYNC }

    /**
     * 一个 zone 内的单边处置策略。
     *
     * BLOCK  — 阻断
     * NOTIFY — 不阻断，仅通告
     */
    enum class CrossPolicy { BLOCK, NOTIFY }

    /** 上游协作方端点 + 握手模式（rule 级） */
    class PartnerInfo {
        var host: String? = null
        /**
         * Stays 0 when absent from JSON.
         */
        var port: Int = 0
        var enterapi: String? = null
        var leaveapi: String? = null
        var handshake: HandshakeMode = HandshakeMode.SYNC
    }

    /**
     * 一个独立的受控 zone。
     *
     * area 是该 zone 的区域集合，命中判定为主点落入任一区域内。
     */
    class ZoneItem {
        /**
         * Gson takes either "zoneId" or "zoneid" from JSON; the raw value is kept and only
         * normalised when a hit is built.
         */
        @SerializedName(value = "zoneId", alternate = ["zoneid"])
        var zoneId: String = ""
        var area: List<Rect2D> = emptyList()
        /**
         * Entering defaults to BLOCK and leaving to NOTIFY when JSON omits the field.
         */
        var enterPolicy: CrossPolicy = CrossPolicy.BLOCK
        var leavePolicy: CrossPolicy = CrossPolicy.NOTIFY
    }

    /**
     * 命中判定结果：rule + partner + 命中 zone + 规范化后的 zoneId。
     *
     * zoneId 已经经过 normalizeZoneId 处理。
     */
    data class ZoneInfo(
        val rule: Rule115ControlledZone,
        val partner: PartnerInfo?,
        val zone: ZoneItem,
        val zoneId: String
    )

    companion object {
        val cachedlist = CachedRuleList("rule115", Rule115ControlledZone::class.java)

        /** zoneId 上限：超过截断 */
        const val gZoneIdMaxLen = 100

        /**
         * 规范化 zoneId。
         *
         * 行为：trim 空白 → 空时为 "" → 截断到 100 字符。
         */
        fun normalizeZoneId(raw: String?): String {
            val s = (raw ?: "").trim()
            // Keeps the first 100 chars, so a 130-char id becomes its first 100. Trimming runs
            // first, so surrounding whitespace never uses up the limit, and a null input yields
            // "".
            return if (s.length <= gZoneIdMaxLen) s else s.substring(0, gZoneIdMaxLen)
        }

        /**
         * 全量命中判定：主点 (x, y) 落在某条 rule 的**某个** zone 的**某个**区域内。命中first-wins.
         * partner=null 不参与命中。返回 null = 该点不在任何受控区。
         */
        fun hit(sceneid: Long, x: Double, y: Double): ZoneInfo? {
            val rl = cachedlist.bysceneid(sceneid)
            if (rl.isEmpty()) return null
            // Order is rule order, then zone order within a rule: the first rule whose zone covers
            // the point wins, even if a later rule's zone also covers it. Rules with a null
            // partner are dropped before matching.
            return rl.filter { it.partner != null }.firstNotNullOfOrNull { rule ->
                val item = rule.zones.firstOrNull { z -> z.area.any { it.covers(x, y) } }
                item?.let {
                    ZoneInfo(rule = rule, partner = rule.partner, zone = it, zoneId = normalizeZoneId(it.zoneId))
                }
            }
        }
    }
}
