/*
 * Reads a robot's VDA5050 state JSON and decides whether the startPause, stopPause and cancelOrder
 * instant actions are still in flight, and whether a new motion order may be sent. Every check
 * reads the same actionStates array in one of two ways: findActionState matches an exact actionId
 * plus actionType, and latestActionStateByArrayOrder takes the last entry of a type by array
 * position. Sequence numbers parsed from ids shaped like action-<n> decide whether the newest
 * startPause comes after the newest stopPause. motionNotReadyReason checks, in order, the root
 * paused flag, the latest cancelOrder and stopPause, the uplink order queue and every other
 * unsettled action, and reports the first one that blocks.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.google.gson.JsonObject
import java.util.Locale

/**
 * 海康路面机器人 VDA5050 actionState 完成语义。
 *
 * - `startPause`：`RUNNING`/`FINISHED`/`FAILED` 视为已确认（[isStartPauseAcknowledged]）。
 * - `cancelOrder`：`FINISHED`/`FAILED` 视为已结束，其余在途状态视为任务中。
 * - `stopPause`：`FINISHED`/`FAILED` 且根级未暂停时视为可继续（[isContinueEffective]）。
 */
object HikActionCompletion {

    /**
     * These are action type names as sent. Comparisons use the lower-cased keys below, so incoming
     * types that differ only in case or surrounding spaces still match.
     */
    const val ACTION_START_PAUSE = "startPause"
    const val ACTION_STOP_PAUSE = "stopPause"
    const val ACTION_CANCEL_ORDER = "cancelOrder"

    // normalizeActionType 输出为小写，与其结果比较时须使用同样归一化后的类型
    private val START_PAUSE_KEY = normalizeActionType(ACTION_START_PAUSE)
    private val STOP_PAUSE_KEY = normalizeActionType(ACTION_STOP_PAUSE)
    private val CANCEL_ORDER_KEY = normalizeActionType(ACTION_CANCEL_ORDER)

    /**
     * indicatesBusy counts these statuses as busy for every action type other than the three
     * instant transitions.
     */
    private val BUSY_STATUSES = setOf("WAITING", "INITIALIZING", "PAUSED", "RUNNING")

    /**
     * 指令发出后仍视为在途的 `actionStatus`。
     */
    private val INSTANT_IN_FLIGHT = setOf(
        "WAITING", "INITIALIZING", "PAUSED", "RUNNING",
    )

    /**
     * Captures the digits after the case-insensitive action- prefix. The id may end there or
     * continue after a hyphen: action-42 and action-42-retry both yield 42, while action-42x
     * matches nothing.
     */
    private val ACTION_ID_NUM = Regex("""^action-(\d+)(?:$|-.*$)""", RegexOption.IGNORE_CASE)
    /**
     * A startPause counts as acknowledged once it is RUNNING; it does not have to be finished.
     */
    private val START_PAUSE_EFFECTIVE_STATUSES = setOf("RUNNING", "FINISHED", "FAILED")
    /**
     * FAILED counts as terminal just like FINISHED, so a failed action never blocks motion.
     */
    private val MOTION_SETTLED_STATUSES = setOf("FINISHED", "FAILED")

    /**
     * Null becomes the empty string, which callers treat as a missing status. Locale.US keeps the
     * upper-casing independent of the platform locale.
     */
    fun normalizeStatus(status: String?): String = status?.trim()?.uppercase(Locale.US).orEmpty()

    fun normalizeActionType(actionType: String?): String =
        actionType?.trim()?.lowercase(Locale.US).orEmpty()

    /** 根级协议标志 `paused`；缺失或为 null 时视为 false。 */
    fun isRootPaused(json: JsonObject): Boolean =
        json.get("paused")?.takeIf { !it.isJsonNull }?.asBoolean == true

    /**
     * Returns null when the id does not fit the pattern or the digits overflow a Long. For
     * example, action-7 yields 7.
     */
    private fun parseActionIdSeq(actionId: String): Long? =
        ACTION_ID_NUM.find(actionId.trim())?.groupValues?.getOrNull(1)?.toLongOrNull()

    private fun latestInstantActionSeq(json: JsonObject, actionType: String): Long? {
        // Only the last entry of the type by array position is used. If its id has no parsable
        // sequence, the null reaches callers as if no such action existed.
        val id = latestActionStateByArrayOrder(json, actionType)?.get("actionId")?.asString
            ?: return null
        return parseActionIdSeq(id)
    }

    /** 按 actionId 序号比较，最新一条 startPause 是否在最新一条 stopPause 之后（无 stopPause 时视为是）。 */
    fun isMqttStartPauseDominatesLatestStop(json: JsonObject): Boolean {
        // With no numbered startPause there is nothing to dominate. A startPause with no numbered
        // stopPause wins by default. For example, start action-12 against stop action-9 gives
        // true.
        val startSeq = latestInstantActionSeq(json, ACTION_START_PAUSE) ?: return false
        val stopSeq = latestInstantActionSeq(json, ACTION_STOP_PAUSE) ?: return true
        return startSeq > stopSeq
    }

    /** 指定 startPause 的 actionStatus 是否为 RUNNING / FINISHED / FAILED。 */
    fun isStartPauseAcknowledged(json: JsonObject, actionId: String): Boolean {
        // Looks up this exact actionId rather than the latest startPause, so an older acknowledged
        // pause still answers true for its own id.
        val st = findActionState(json, actionId, ACTION_START_PAUSE) ?: return false
        val status = normalizeStatus(st.get("actionStatus")?.asString)
        return status in START_PAUSE_EFFECTIVE_STATUSES
    }

    /**
     * RCS 是否应展示「暂滞」。
     *
     * 根级 `paused` 为 true，或最新一条 startPause 的序号晚于最新一条 stopPause。
     */
    fun isHikPausePhaseActiveForRcs(json: JsonObject): Boolean {
        // The root flag alone is enough. Otherwise the same sequence comparison as
        // isMqttStartPauseDominatesLatestStop decides.
        if (isRootPaused(json)) return true
        val startSeq = latestInstantActionSeq(json, ACTION_START_PAUSE) ?: return false
        val stopSeq = latestInstantActionSeq(json, ACTION_STOP_PAUSE) ?: return true
        return startSeq > stopSeq
    }

    fun isStopPauseSettled(json: JsonObject, stopPauseActionId: String): Boolean {
        // A stopPause that is absent from actionStates counts as not settled, so callers keep
        // waiting.
        val st = findActionState(json, stopPauseActionId, ACTION_STOP_PAUSE) ?: return false
        val s = normalizeStatus(st.get("actionStatus")?.asString)
        return s == "FINISHED" || s == "FAILED"
    }

    /**
     * 是否允许从 stopPause 点位下发「继续行进」order。
     * stopPause 已结束（FINISHED / FAILED）且根级未暂停。
     */
    fun isContinueEffective(json: JsonObject, stopPauseActionId: String): Boolean =
        isStopPauseSettled(json, stopPauseActionId) && !isRootPaused(json)

    /**
     * 是否可下发 EMC-N / MQTT edgeRequest。
     * 须 paused=false 且 **最后一条** cancelOrder、stopPause、上行 order 队列与非终态源动作均已空闲。
     */
    fun isReadyForMotion(json: JsonObject): Boolean = motionNotReadyReason(json) == null

    /** 返回非 null 表示当前不宜发 EMC-N / MQTT，原因见字符串。 */
    fun motionNotReadyReason(json: JsonObject): String? {
        // Checks run in a fixed order and only the first failing one is reported, so a root pause
        // hides every later cause.
        if (isRootPaused(json)) return "根级 paused=true"
        if (isLatestCancelOrderBusy(json)) return "cancelOrder 仍有在途"
        if (isLatestStopPauseBusy(json)) return "stopPause 未 FINISHED（海康 check_order_valid 会拒收新 order）"
        // The queue check is delegated to Vda5050MoveEdgePath. A true result blocks motion with
        // the queue message.
        if (Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)) return "上行 order 队列未空或仍在 driving（nodeStates/edgeStates）"
        // Without an actionStates array nothing else can block, so motion is allowed.
        val arr = json.getAsJsonArray("actionStates") ?: return null
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            val type = normalizeActionType(o.get("actionType")?.asString)
            when (type) {
                // The three instant transitions were already judged by their latest entries above,
                // so older entries of those types are skipped here.
                START_PAUSE_KEY, CANCEL_ORDER_KEY, STOP_PAUSE_KEY -> continue
            }
            val status = normalizeStatus(o.get("actionStatus")?.asString)
            // Entries without a status are skipped rather than treated as busy.
            if (status.isEmpty()) continue
            // Any other action that is not FINISHED or FAILED blocks. For example, a pick in
            // RUNNING returns its id, type and status.
            if (status !in MOTION_SETTLED_STATUSES) {
                val aid = o.get("actionId")?.asString.orEmpty()
                return "action $aid type=$type status=$status 未 FINISHED"
            }
        }
        return null
    }

    /**
     * 最后一条 cancelOrder 是否仍视为在途。
     */
    fun isLatestCancelOrderBusy(json: JsonObject): Boolean {
        return isLatestInstantTransitionBusy(json, ACTION_CANCEL_ORDER)
    }

    /**
     * 最后一条 cancelOrder 是否已结束（FINISHED / FAILED）。
     */
    fun isLatestCancelOrderSettled(json: JsonObject): Boolean {
        // Uses the last cancelOrder by array order. If there is no cancelOrder at all, the result
        // is false, meaning not settled.
        val st = latestActionStateByArrayOrder(json, ACTION_CANCEL_ORDER) ?: return false
        val status = st.get("actionStatus")?.asString ?: ""
        return isSettled(ACTION_CANCEL_ORDER, status)
    }

    /** 上行 state 的 order 队列（nodeStates / edgeStates）是否已清空。 */
    fun isUplinkOrderQueueEmpty(json: JsonObject): Boolean {
        val nodes = json.getAsJsonArray("nodeStates")
        val edges = json.getAsJsonArray("edgeStates")
        // A missing array counts the same as an empty one.
        return (nodes == null || nodes.size() == 0) && (edges == null || edges.size() == 0)
    }

    fun isLatestStopPauseBusy(json: JsonObject): Boolean {
        return isLatestInstantTransitionBusy(json, ACTION_STOP_PAUSE)
    }

    /**
     * 指定 actionId 的充电/取放/顶升/旋转动作中，是否存在状态非空且未 FINISHED / FAILED 的记录。
     */
    fun hasUnfinishedOrderNodeAction(json: JsonObject, actionTag: String): Boolean {
        // actionTag is matched as the exact actionId for each listed type. Types that have no
        // entry with that id are skipped.
        for (type in listOf("startCharging", "stopCharging", "pick", "drop", "lift", "rotateAGV")) {
            val st = findActionState(json, actionTag, type) ?: continue
            val status = normalizeStatus(st.get("actionStatus")?.asString)
            // An empty status counts as not started, so it does not make the action unfinished.
            if (status.isEmpty() || status in MOTION_SETTLED_STATUSES) continue
            return true
        }
        return false
    }

    /**
     * 指定 actionId 的充电/取放/顶升/旋转动作中，是否存在已结束（FINISHED / FAILED）的记录。
     */
    fun hasSettledOrderNodeAction(json: JsonObject, actionTag: String): Boolean {
        for (type in listOf("startCharging", "stopCharging", "pick", "drop", "lift", "rotateAGV")) {
            val st = findActionState(json, actionTag, type) ?: continue
            val status = normalizeStatus(st.get("actionStatus")?.asString)
            // One settled type is enough, even if another type with the same id is still running.
            if (status in MOTION_SETTLED_STATUSES) return true
        }
        return false
    }

    /**
     * 非 startPause / cancelOrder / stopPause 的动作，在暂停过滤下
     * （最新 startPause 在 stopPause 之后且根级 paused）仍为 WAITING 时应忽略。
     */
    fun isOrderActionWaitingIgnoredUnderPause(
        json: JsonObject,
        actionType: String,
        status: String,
    ): Boolean {
        val t = normalizeActionType(actionType)
        // The instant transitions themselves are never filtered.
        if (t == START_PAUSE_KEY || t == CANCEL_ORDER_KEY || t == STOP_PAUSE_KEY) return false
        // All three conditions must hold. If the sequence check holds but the root flag has
        // already cleared, WAITING still counts as busy.
        return isMqttStartPauseDominatesLatestStop(json) &&
            isRootPaused(json) &&
            normalizeStatus(status) == "WAITING"
    }

    /**
     * 暂停过滤下忽略 WAITING 后，用于 RCS 动作/任务期状态映射。
     */
    fun indicatesBusyForRcsStateMapping(json: JsonObject, actionType: String, status: String): Boolean {
        // Filtered WAITING entries report not busy. Everything else falls through to
        // indicatesBusy.
        if (isOrderActionWaitingIgnoredUnderPause(json, actionType, status)) return false
        return indicatesBusy(actionType, status)
    }

    /** startPause / cancelOrder / stopPause 最新一条是否仍视为在途。 */
    fun indicatesPauseOrInstantBusy(json: JsonObject): Boolean {
        // Evaluated in this order with short-circuiting. The result is true if any of the three
        // latest entries is in flight.
        return isLatestInstantTransitionBusy(json, ACTION_START_PAUSE) ||
            isLatestInstantTransitionBusy(json, ACTION_STOP_PAUSE) ||
            isLatestInstantTransitionBusy(json, ACTION_CANCEL_ORDER)
    }

    /**
     * 取 actionStates 中 actionType 最后一条（同类多条时以最新动作为准）。
     * - startPause：用 [isStartPauseAcknowledged]（含 RUNNING）。
     * - 其余：无 actionStatus 或为 INITIALIZING/RUNNING/PAUSED/WAITING 时视为在途；
     *   否则 stopPause 看 [isContinueEffective]，cancelOrder 看 [isSettled]，其他类型视为结束。
     */
    private fun isLatestInstantTransitionBusy(json: JsonObject, actionType: String): Boolean {
        // No entry of the type, or an entry without an actionId, counts as idle.
        val st = latestActionStateByArrayOrder(json, actionType) ?: return false
        val actionId = st.get("actionId")?.asString ?: return false
        val status = normalizeStatus(st.get("actionStatus")?.asString)
        if (normalizeActionType(actionType) == START_PAUSE_KEY) {
            // For startPause the status read above is not used. isStartPauseAcknowledged decides
            // for this id, so INITIALIZING, WAITING, PAUSED or a missing status all count as busy.
            return !isStartPauseAcknowledged(json, actionId)
        }
        // For stopPause and cancelOrder a missing status means in flight. motionNotReadyReason, by
        // contrast, skips empty statuses for other types.
        if (status.isEmpty() || status in INSTANT_IN_FLIGHT) return true
        return when (normalizeActionType(actionType)) {
            STOP_PAUSE_KEY -> {
                // A newer startPause outranks this stopPause, so the stopPause no longer blocks
                // even while the robot is paused.
                if (isMqttStartPauseDominatesLatestStop(json)) {
                    false
                } else {
                    // Otherwise even a finished stopPause stays busy while root paused is true,
                    // because isContinueEffective also requires paused=false.
                    !isContinueEffective(json, actionId)
                }
            }
            // Here the status is non-empty and outside the in-flight set, so only FINISHED or
            // FAILED end the cancel; any unrecognised status stays busy.
            CANCEL_ORDER_KEY -> !isSettled(actionType, status)
            else -> false
        }
    }

    /** FINISHED / FAILED 视为已结束，与 actionType 无关。 */
    fun isSettled(actionType: String, status: String): Boolean {
        val s = normalizeStatus(status)
        return s == "FINISHED" || s == "FAILED"
    }

    fun indicatesBusy(actionType: String, status: String): Boolean {
        val t = normalizeActionType(actionType)
        val s = normalizeStatus(status)
        // With no status, only the three instant transitions report busy. Every other type is
        // treated as idle.
        if (s.isEmpty()) {
            return t == CANCEL_ORDER_KEY || t == START_PAUSE_KEY || t == STOP_PAUSE_KEY
        }
        return when (t) {
            CANCEL_ORDER_KEY -> !isSettled(t, s)
            STOP_PAUSE_KEY -> !isSettled(t, s)
            // A startPause reports busy only while INITIALIZING or PAUSED. RUNNING, WAITING and
            // the terminal statuses report idle.
            START_PAUSE_KEY -> s.isEmpty() || s in setOf("INITIALIZING", "PAUSED")
            else -> s in BUSY_STATUSES
        }
    }

    /**
     * Returns the first entry in array order whose actionId equals the argument exactly (no
     * trimming or case folding) and whose normalized type matches. Non-object elements are
     * skipped.
     */
    fun findActionState(json: JsonObject, actionId: String, actionType: String): JsonObject? {
        val arr = json.getAsJsonArray("actionStates") ?: return null
        val wantType = normalizeActionType(actionType)
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            if (o.get("actionId")?.asString != actionId) continue
            if (normalizeActionType(o.get("actionType")?.asString) != wantType) continue
            return o
        }
        return null
    }

    /**
     * 按 actionId + actionType 精确查找后判定（startPause / stopPause / 单次下发动作）。
     */
    fun isSettledInState(json: JsonObject, actionId: String, actionType: String): Boolean {
        // startPause and stopPause use their pause-specific rules. For example, a stopPause that
        // FINISHED while root paused is true reports not settled.
        if (normalizeActionType(actionType) == START_PAUSE_KEY) {
            return isStartPauseAcknowledged(json, actionId)
        }
        if (normalizeActionType(actionType) == STOP_PAUSE_KEY) {
            return isContinueEffective(json, actionId)
        }
        // Other types need an exact id and type match. A missing status becomes empty and
        // therefore counts as not settled.
        val st = findActionState(json, actionId, actionType) ?: return false
        return isSettled(actionType, st.get("actionStatus")?.asString ?: "")
    }

    /** 数组中同 actionType 最后一条。 */
    private fun latestActionStateByArrayOrder(json: JsonObject, actionType: String): JsonObject? {
        val arr = json.getAsJsonArray("actionStates") ?: return null
        val wantType = normalizeActionType(actionType)
        // The variable is overwritten on each match, so the last matching element wins. Array
        // position, not the actionId sequence, defines which entry is latest.
        var last: JsonObject? = null
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            if (normalizeActionType(o.get("actionType")?.asString) == wantType) {
                last = o
            }
        }
        return last
    }
}
