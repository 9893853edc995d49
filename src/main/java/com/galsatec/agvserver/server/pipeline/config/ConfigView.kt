package com.galsatec.agvserver.server.pipeline.config

import com.galsatec.agvserver.server.rcs.model.PointModel

/**
 * 工序配置的只读视图。持有 **点路径** → 标量 的扁平表，业务代码用 key 取值。
 *
 * 仅承担「按 key 取类型化标量」这一项职责。
 *
 * 点路径示例：
 * ```
 * park-station.heading.north.angle        → 90.0
 * park-station.dock-distance              → 1.0
 * ```
 *
 * 用法：
 * `val cv = ConfigView(flat, pointLookup)`
 * `val dock = cv.asDouble("park-station.dock-distance")`
 * `val pt   = cv.asPoint("park-station.init.point-1")`
 */
class ConfigView(
    private val flat: Map<String, Any?>,
    private val points: IPointLookup = IPointLookup.EMPTY,
) {
    /**
     * A missing key and a key mapped to null both read as null here; use has to tell them apart.
     */
    operator fun get(path: String): Any? = flat[path]
    fun has(path: String): Boolean = path in flat

    /** 是否存在以 [prefix] 为根的配置（自身或任一子孙路径）。 */
    fun hasPrefix(prefix: String): Boolean =
        flat.keys.any { it == prefix || it.startsWith("$prefix.") }

    /**
     * [prefix] 之下的**直接子段**名（不含更深层），保留首次出现顺序。
     * 例：flat 含 `store-station.north.{a,b}`、`store-station.south.x` → childSegments("store-station") = [north, south]。
     */
    fun childSegments(prefix: String): List<String> {
        // The trailing dot keeps sibling keys that merely share a prefix, such as
        // "store-station2", out of the result.
        val p = "$prefix."
        val out = LinkedHashSet<String>()
        for (k in flat.keys) {
            // Only the first segment after the prefix is kept, so deeper keys collapse into their
            // direct child and the set drops repeats.
            if (k.startsWith(p)) out.add(k.substring(p.length).substringBefore('.'))
        }
        return out.toList()
    }

    /** 取字符串值（任意标量转字符串）。 */
    fun asString(path: String): String? = flat[path]?.toString()

    /** 取长整型值。容错 Number 直转 / String 解析 / 其它返回 null。 */
    fun asLong(path: String): Long? = when (val v = flat[path]) {
        null -> null
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull()
        else -> null
    }

    /** 取整型值。 */
    fun asInt(path: String): Int? = asLong(path)?.toInt()

    /** 取布尔值。容错 Boolean 直转 / Number 非 0 / String "true" 大小写无关 / "1"。 */
    fun asBoolean(path: String, default: Boolean = false): Boolean = when (val v = flat[path]) {
        // A string such as "yes" or "0" is false, not the default; only a missing or non-scalar
        // value falls back.
        null -> default
        is Boolean -> v
        is Number -> v.toLong() != 0L
        is String -> v.equals("true", ignoreCase = true) || v == "1"
        else -> default
    }

    /** 取浮点值。容错 Number 直转 / String 解析 / 其它返回 null。 */
    fun asDouble(path: String): Double? = when (val v = flat[path]) {
        null -> null
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }

    /**
     * 取点位模型：优先读 `path.point-id`（LONG>0），再退到 `path.x/path.y`（DOUBLE）。
     * 两者皆缺 → null。
     */
    fun asPoint(path: String): PointModel? {
        // A point-id of zero or below is treated as unset and falls through to the coordinates; an
        // unknown positive id returns null without trying x and y.
        asLong("$path.point-id")?.let { id ->
            if (id > 0) return points.ofId(id)
        }
        // Both x and y must parse; a lone coordinate gives null.
        val x = asDouble("$path.x") ?: return null
        val y = asDouble("$path.y") ?: return null
        return points.ofXy(x, y)
    }

    /** 读点判定：配置的点位是否等于当前点位。null 当前点位 → false；配置点位解析不到 → false。 */
    fun atPoint(path: String, position: PointModel?): Boolean {
        position ?: return false
        // Matching is by pointId, so two point objects at the same place count as equal only if
        // their ids match.
        return asPoint(path)?.pointId == position.pointId
    }

    /**
     * 读朝向判定：当前朝向是否与配置的朝向角度相等（`path.angle`）。无行走朝向(null) → false；缺失 angle → false。
     */
    fun headingOk(path: String, heading: Double?): Boolean {
        heading ?: return false
        val deg = asDouble("$path.angle") ?: return false
        return points.angleEquals(heading, deg)
    }

    /** 整个扁平表。 */
    fun toMap(): Map<String, Any?> = flat

    companion object {
        /**
         * With no point lookup, asPoint, atPoint and headingOk always come out null or false.
         */
        val EMPTY = ConfigView(emptyMap())
    }
}
