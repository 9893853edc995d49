package com.galsatec.agvserver.server.vda5050

import com.galsatec.common.Helpers

/**
 * 服务器本地生成的 VDA **actionId / orderId** 命名约定。
 *
 * 带本对象前缀的 id 视为「服务器旁路」单，**不计入** eff 统计（见 [countsTowardVdaEff]）。
 */
object Vda5050BypassIds {

    /**
     * These prefixes are matched ignoring case and after trimming, so changing them stops older
     * ids from being recognised as bypass ids.
     */
    private const val ACTION_CANCEL_PREFIX = "action-cancel-"
    private const val ACTION_BYPASS_PREFIX = "action-bypass-"
    private const val ORDER_BYPASS_PREFIX = "order-bypass-"

    /** 每次生成新的取消动作 id：`action-cancel-<robotId>-<nanos>`。 */
    fun nextCancelActionId(robotId: Long): String =
        "$ACTION_CANCEL_PREFIX$robotId-${Helpers.nanos()}"

    /**
     * 旁路动作 id，形态为 `action-bypass-<tag>-<robotId>-<nanos>`；
     * `<tag>` 去空白后为空则用 `x`，非 `[A-Za-z0-9_-]` 字符替换为 `_`。
     */
    fun nextBypassActionId(robotId: Long, tag: String): String {
        // Example: tag " pick up! " becomes "pick_up_", giving "action-bypass-pick_up_-7-<nanos>".
        // Uniqueness rests on the nanos value, so two calls in the same nanosecond for the same
        // robot and tag collide.
        val safe = tag.trim().ifEmpty { "x" }.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return "$ACTION_BYPASS_PREFIX$safe-$robotId-${Helpers.nanos()}"
    }

    /** 旁路订单 id，形态为 `order-bypass-<tag>-<robotId>-<nanos>`，`<tag>` 处理同 [nextBypassActionId]。 */
    fun nextBypassOrderId(robotId: Long, tag: String): String {
        // Same sanitising as the action id, so a blank tag yields
        // "order-bypass-x-<robotId>-<nanos>".
        val safe = tag.trim().ifEmpty { "x" }.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return "$ORDER_BYPASS_PREFIX$safe-$robotId-${Helpers.nanos()}"
    }

    /** 是否为 `action-cancel-` / `action-bypass-` 前缀的 actionId（忽略大小写）。 */
    fun isBypassActionId(actionId: String?): Boolean {
        // A null id becomes empty and never matches a prefix.
        val a = actionId.orEmpty().trim()
        return a.startsWith(ACTION_CANCEL_PREFIX, ignoreCase = true) ||
            a.startsWith(ACTION_BYPASS_PREFIX, ignoreCase = true)
    }

    /** 是否为 `order-bypass-` 前缀的 orderId（忽略大小写）。 */
    fun isBypassOrderId(orderId: String?): Boolean =
        orderId.orEmpty().trim().startsWith(ORDER_BYPASS_PREFIX, ignoreCase = true)

    /**
     * 非空且不带旁路前缀的 id 才计入 eff。
     */
    fun countsTowardVdaEff(id: String?): Boolean {
        // An id that is null or only whitespace is excluded from eff, as are cancel, bypass action
        // and bypass order ids; an order id and an action id are checked against both prefix sets.
        val t = id.orEmpty().trim()
        if (t.isEmpty()) return false
        return !isBypassActionId(t) && !isBypassOrderId(t)
    }
}
