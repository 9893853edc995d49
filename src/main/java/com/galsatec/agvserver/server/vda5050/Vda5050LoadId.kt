package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd

/**
 * VDA5050 loadId 统一来源。
 * loadId 优先取任务货位码（与 [LiftControlCmd.shelveCode] 一致），
 * 缺失货位码时回退顶层 goodsNo；空值或 UNKNOWN（忽略大小写）视为缺失。
 */
object Vda5050LoadId {

    /**
     * 从货位码与顶层货物码解析 loadId。
     */
     fun fromShelveOrGoods(shelveCode: String?, goodsNo: String?): String? {
        // A usable shelve code always wins, and goodsNo is ignored when it is present. Both values
        // are returned trimmed.
        shelveCode?.trim()?.takeIf { it.isNotEmpty() && !it.equals("UNKNOWN", ignoreCase = true) }?.let { return it }
        // Returns null when both values are missing, empty or UNKNOWN, so callers must handle an
        // absent loadId.
        return goodsNo?.trim()?.takeIf { it.isNotEmpty() && !it.equals("UNKNOWN", ignoreCase = true) }
    }

    /**
     * 从 [liftCmd] 与顶层 [goodsNo] 解析 loadId（顶升链路便捷入口）。
     */
    fun fromLiftControlOrGoods(liftCmd: LiftControlCmd?, goodsNo: String?): String? =
        fromShelveOrGoods(liftCmd?.shelveCode, goodsNo)
}
