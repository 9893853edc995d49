/*
 * Decides, from one AGV state report held as a Gson JsonObject, whether the startPause, stopPause
 * and cancelOrder instant actions are still in flight or settled, and whether a new upward MOVE
 * order may be sent. The checks read the root paused flag, the actionStates array, and the
 * nodeStates and edgeStates arrays. Types and statuses are normalized first (trimmed, lowercase
 * type, uppercase status, null becoming empty), so comparisons ignore case. The latest entry of a
 * type is chosen by array position, while whether pause dominates resume is decided by the number
 * parsed from each actionId. The object keeps no mutable state, so each call reasons only over the
 * JSON passed in.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale

internal object HuarayActionCompletion {

    const val ACTION_START_PAUSE = "startPause"
    const val ACTION_STOP_PAUSE = "stopPause"
    const val ACTION_CANCEL_ORDER = "cancelOrder"

    /** actionType 经 [normalizeActionType] 规整（小写）后的比较键。 */
    private val START_PAUSE_KEY = ACTION_START_PAUSE.lowercase(Locale.US)
    private val STOP_PAUSE_KEY = ACTION_STOP_PAUSE.lowercase(Locale.US)
    private val CANCEL_ORDER_KEY = ACTION_CANCEL_ORDER.lowercase(Locale.US)

    /**
     * Statuses that indicatesBusy treats as busy for ordinary action types; FINISHED, FAILED and
     * unlisted values count as idle.
     */
    private val BUSY_STATUSES = setOf(
        "WAITING",
        "INITIALIZING",
        "PAUSED",
        "RUNNING",
    )

    /**
     * In isLatestInstantTransitionBusy, an empty status or one in this set means the latest
     * stopPause or cancelOrder is in flight without further checks.
     */
    private val INSTANT_IN_FLIGHT = setOf(
        "WAITING",
        "INITIALIZING",
        "PAUSED",
        "RUNNING",
    )

    /** 解析华睿 actionId 中的单调序列，如 action-9-65cc779f → 9。 */
    private val ACTION_ID_NUM = Regex("^action-(\\d+)(?:$|-.*$)", RegexOption.IGNORE_CASE)

    /** startPause 已生效的观测态。 */
    private val START_PAUSE_EFFECTIVE_STATUSES = setOf("RUNNING", "FINISHED", "FAILED")

    /**
     * Null or blank input yields an empty string, which callers treat as no reported status.
     */
    fun normalizeStatus(status: String?): String =
        status?.trim()?.uppercase(Locale.US).orEmpty()

    fun normalizeActionType(actionType: String?): String =
        actionType?.trim()?.lowercase(Locale.US).orEmpty()

    /** 华睿根级暂停标志；为 true 时不应发送新 order（check_order_valid 会拒收）。 */
    fun isRootPaused(json: JsonObject): Boolean {
        // A missing or JSON-null paused field counts as not paused.
        val elem = json.get("paused") ?: return false
        if (elem.isJsonNull) return false
        return elem.asBoolean
    }

    /**
     * Null when the id doesn't fit the pattern or the digits overflow a Long.
     */
    private fun parseActionIdSeq(actionId: String): Long? {
        val match = ACTION_ID_NUM.find(actionId.trim()) ?: return null
        return match.groupValues.getOrNull(1)?.toLongOrNull()
    }

    /**
     * Takes the last entry of this type by array position, even if an earlier entry has a higher
     * number; null if there is none, it lacks an actionId, or the id has no number.
     */
    private fun latestInstantActionSeq(json: JsonObject, actionType: String): Long? {
        val action = latestActionStateByArrayOrder(json, actionType) ?: return null
        val actionId = action.get("actionId")?.asString ?: return null
        return parseActionIdSeq(actionId)
    }

    /**
     * MQTT 下发的 startPause 是否序列号晚于（或晚于缺席的）stopPause。
     */
    fun isMqttStartPauseDominatesLatestStop(json: JsonObject): Boolean {
        // Example: startPause action-9 against stopPause action-7 gives true; equal numbers give
        // false; no numbered startPause gives false, and no numbered stopPause gives true.
        val startSeq = latestInstantActionSeq(json, ACTION_START_PAUSE) ?: return false
        val stopSeq = latestInstantActionSeq(json, ACTION_STOP_PAUSE) ?: return true
        return startSeq > stopSeq
    }

    /**
     * startPause 是否已真正生效（暂停链路闭环）。
     * 仅 actionStates 中 WAITING 不算；须 RUNNING / FINISHED / FAILED。
     */
    fun isStartPauseAcknowledged(json: JsonObject, actionId: String): Boolean {
        // The lookup matches both actionId and type; a WAITING or missing entry is not
        // acknowledged.
        val action = findActionState(json, actionId, ACTION_START_PAUSE) ?: return false
        val status = normalizeStatus(action.get("actionStatus")?.asString)
        return status in START_PAUSE_EFFECTIVE_STATUSES
    }

    /**
     * RCS / 上层：华睿暂停子链已生效。
     * 以根级 paused=true 或 startPause 序列号晚于最新 stopPause（或无 stopPause）为准。
     */
    fun isHuarayPausePhaseActiveForRcs(json: JsonObject): Boolean {
        // The root flag alone is enough; otherwise this is the same sequence comparison as
        // isMqttStartPauseDominatesLatestStop.
        if (isRootPaused(json)) return true
        val startSeq = latestInstantActionSeq(json, ACTION_START_PAUSE) ?: return false
        val stopSeq = latestInstantActionSeq(json, ACTION_STOP_PAUSE) ?: return true
        return startSeq > stopSeq
    }

    /** stopPause 是否已结算（FINISHED / FAILED）。 */
    fun isStopPauseSettled(json: JsonObject, stopPauseActionId: String): Boolean =
        when (normalizeStatus(findActionState(json, stopPauseActionId, ACTION_STOP_PAUSE)
            ?.get("actionStatus")?.asString)) {
            "FINISHED", "FAILED" -> true
            else -> false
        }

    /**
     * 是否可续发 MOVE：stopPause 已结算（FINISHED / FAILED）且根级未 paused。
     */
    fun isContinueEffective(json: JsonObject, stopPauseActionId: String): Boolean =
        isStopPauseSettled(json, stopPauseActionId) && !isRootPaused(json)

    /** 下发上行 MOVE 前的综合就绪检查。 */
    fun isReadyForMotion(json: JsonObject): Boolean = motionNotReadyReason(json) == null

    /**
     * Returns the first blocking reason as text, or null when motion is allowed; because of the
     * check order, a root pause is reported ahead of in-flight actions.
     */
    fun motionNotReadyReason(json: JsonObject): String? {
        if (isRootPaused(json)) return "根级 paused=true"
        if (isLatestCancelOrderBusy(json)) return "cancelOrder 仍有在途"
        if (isLatestStopPauseBusy(json)) return "stopPause 未 FINISHED（华睿 check_order_valid 会拒收新 order）"
        if (Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)) {
            return "上行 order 队列未空或仍在 driving（nodeStates/edgeStates）"
        }
        // Any non-instant action with a reported status other than FINISHED or FAILED blocks
        // motion; entries with an empty status are ignored.
        json.getAsJsonArray("actionStates")?.forEach { el ->
            if (!el.isJsonObject) return@forEach
            val st = el.asJsonObject
            val type = normalizeActionType(st.get("actionType")?.asString)
            when (type) {
                // The three instant actions were already judged by the checks above.
                START_PAUSE_KEY, CANCEL_ORDER_KEY, STOP_PAUSE_KEY -> return@forEach
            }
            val status = normalizeStatus(st.get("actionStatus")?.asString)
            if (status.isNotEmpty() && status !in MOTION_SETTLED_STATUSES) {
                val actionId = st.get("actionId")?.asString.orEmpty()
                return "action $actionId type=$type status=$status 未 FINISHED"
            }
        }
        return null
    }

    private val MOTION_SETTLED_STATUSES = setOf("FINISHED", "FAILED")

    fun isLatestCancelOrderBusy(json: JsonObject): Boolean =
        isLatestInstantTransitionBusy(json, ACTION_CANCEL_ORDER)

    fun isLatestCancelOrderSettled(json: JsonObject): Boolean {
        // Only the last cancelOrder by array position counts; none present means not settled.
        val action = latestActionStateByArrayOrder(json, ACTION_CANCEL_ORDER) ?: return false
        val status = action.get("actionStatus")?.asString.orEmpty()
        return isSettled(ACTION_CANCEL_ORDER, status)
    }

    /**
     * A missing array counts as empty.
     */
    fun isUplinkOrderQueueEmpty(json: JsonObject): Boolean =
        ((json.getAsJsonArray("nodeStates")?.size() ?: 0) == 0) &&
            ((json.getAsJsonArray("edgeStates")?.size() ?: 0) == 0)

    fun isLatestStopPauseBusy(json: JsonObject): Boolean =
        isLatestInstantTransitionBusy(json, ACTION_STOP_PAUSE)

    /** 调度触发的非续单节点 action（充电/取放/旋转等）。 */
    fun hasUnfinishedOrderNodeAction(json: JsonObject, actionTag: String): Boolean {
        // actionTag is matched as the actionId, and each listed type is looked up under that same
        // id, case-insensitively.
        val types = listOf(
            "startCharging", "stopCharging", "pick", "drop",
            "rotateLoad", "rotateAGV", "rotateAGVnLoad", "reset_error",
        )
        for (type in types) {
            val action = findActionState(json, actionTag, type) ?: continue
            val status = normalizeStatus(action.get("actionStatus")?.asString)
            // An entry with no status does not count as unfinished.
            if (status.isNotEmpty() && status !in MOTION_SETTLED_STATUSES) return true
        }
        return false
    }

    fun hasSettledOrderNodeAction(json: JsonObject, actionTag: String): Boolean {
        val types = listOf(
            "startCharging", "stopCharging", "pick", "drop",
            "rotateLoad", "rotateAGV", "rotateAGVnLoad", "reset_error",
        )
        for (type in types) {
            val action = findActionState(json, actionTag, type) ?: continue
            val status = normalizeStatus(action.get("actionStatus")?.asString)
            // True as soon as any listed type under this tag is FINISHED or FAILED, even if
            // another is still running.
            if (status in MOTION_SETTLED_STATUSES) return true
        }
        return false
    }

    /**
     * 暂停生效（根级 paused 且 startPause 支配最新 stopPause）时，
     * 处于 WAITING 的上层 order action 不计入繁忙。
     */
    fun isOrderActionWaitingIgnoredUnderPause(
        json: JsonObject,
        actionType: String,
        status: String,
    ): Boolean {
        // Instant actions are never exempted; others only when pause dominates, root paused is
        // true and the status is WAITING, e.g. a pick WAITING during a pause is not busy.
        val type = normalizeActionType(actionType)
        when (type) {
            START_PAUSE_KEY, CANCEL_ORDER_KEY, STOP_PAUSE_KEY -> return false
        }
        return isMqttStartPauseDominatesLatestStop(json) &&
            isRootPaused(json) &&
            normalizeStatus(status) == "WAITING"
    }

    /**
     * [indicatesBusy] 的暂停感知版：论断状态是否繁忙。
     * 命中暂停下的 WAITING 时不算繁忙。
     */
    fun indicatesBusyForRcsStateMapping(
        json: JsonObject,
        actionType: String,
        status: String,
    ): Boolean {
        // Anything not exempted falls through to indicatesBusy, so a RUNNING action stays busy
        // even while paused.
        if (isOrderActionWaitingIgnoredUnderPause(json, actionType, status)) return false
        return indicatesBusy(actionType, status)
    }

    fun indicatesPauseOrInstantBusy(json: JsonObject): Boolean =
        isLatestInstantTransitionBusy(json, ACTION_START_PAUSE) ||
            isLatestInstantTransitionBusy(json, ACTION_STOP_PAUSE) ||
            isLatestInstantTransitionBusy(json, ACTION_CANCEL_ORDER)

    /**
     * 按 actionStates 数组顺序取该类型的最后一条 action，判断其是否仍在途。
     */
    private fun isLatestInstantTransitionBusy(json: JsonObject, actionType: String): Boolean {
        // A latest entry without an actionId is treated as idle.
        val action = latestActionStateByArrayOrder(json, actionType) ?: return false
        val actionId = action.get("actionId")?.asString ?: return false
        val status = normalizeStatus(action.get("actionStatus")?.asString)
        // startPause stays busy until the entry found by that actionId reaches RUNNING, FINISHED
        // or FAILED.
        if (normalizeActionType(actionType) == START_PAUSE_KEY) {
            return !isStartPauseAcknowledged(json, actionId)
        }
        // Empty or in-flight statuses skip this block and reach the final return true.
        if (status.isNotEmpty() && status !in INSTANT_IN_FLIGHT) {
            return when (normalizeActionType(actionType)) {
                // Example: stopPause action-5 FINISHED, startPause action-3, root paused=true;
                // pause does not dominate (3 < 5) and isContinueEffective fails on the root flag,
                // so stopPause still reads busy.
                STOP_PAUSE_KEY ->
                    if (isMqttStartPauseDominatesLatestStop(json)) false
                    else !isContinueEffective(json, actionId)
                // A status outside both the in-flight and settled sets, such as an unexpected
                // value, keeps cancelOrder busy.
                CANCEL_ORDER_KEY -> !isSettled(actionType, status)
                else -> false
            }
        }
        return true
    }

    /**
     * actionType is not consulted; only FINISHED and FAILED, in any case, count as settled.
     */
    fun isSettled(actionType: String, status: String): Boolean {
        val s = normalizeStatus(status)
        return when (s) {
            "FINISHED", "FAILED" -> true
            else -> false
        }
    }

    fun indicatesBusy(actionType: String, status: String): Boolean {
        val t = normalizeActionType(actionType)
        val s = normalizeStatus(status)
        // With no status, only the three instant actions count as busy.
        if (s.isEmpty()) return t == CANCEL_ORDER_KEY || t == START_PAUSE_KEY || t == STOP_PAUSE_KEY
        // startPause is busy only for INITIALIZING or PAUSED, stopPause and cancelOrder until
        // settled, and other types for BUSY_STATUSES, e.g. pick with "running" normalizes to
        // RUNNING and is busy.
        return when (t) {
            START_PAUSE_KEY ->
                s.isEmpty() || s in setOf("INITIALIZING", "PAUSED")
            CANCEL_ORDER_KEY, STOP_PAUSE_KEY ->
                !isSettled(t, s)
            else -> s in BUSY_STATUSES
        }
    }

    fun findActionState(
        json: JsonObject,
        actionId: String,
        actionType: String,
    ): JsonObject? {
        // Returns the first entry whose actionId equals the given one exactly (no trimming) and
        // whose normalized type matches; non-object elements are skipped.
        val arr = json.getAsJsonArray("actionStates") ?: return null
        val wantType = normalizeActionType(actionType)
        return arr.firstNotNullOfOrNull { el ->
            if (!el.isJsonObject) return@firstNotNullOfOrNull null
            val st = el.asJsonObject
            if (st.get("actionId")?.asString == actionId &&
                normalizeActionType(st.get("actionType")?.asString) == wantType
            ) {
                st
            } else {
                null
            }
        }
    }

    /**
     * startPause needs acknowledgement, stopPause also needs the root flag cleared, and other
     * types only need FINISHED or FAILED.
     */
    fun isSettledInState(json: JsonObject, actionId: String, actionType: String): Boolean {
        val type = normalizeActionType(actionType)
        if (type == START_PAUSE_KEY) return isStartPauseAcknowledged(json, actionId)
        if (type == STOP_PAUSE_KEY) return isContinueEffective(json, actionId)
        val action = findActionState(json, actionId, actionType) ?: return false
        val status = action.get("actionStatus")?.asString.orEmpty()
        return isSettled(actionType, status)
    }

    /**
     * Array position alone decides which entry is latest; null when the array is missing or no
     * entry has this type.
     */
    private fun latestActionStateByArrayOrder(
        json: JsonObject,
        actionType: String,
    ): JsonObject? {
        val arr = json.getAsJsonArray("actionStates") ?: return null
        val wantType = normalizeActionType(actionType)
        var last: JsonObject? = null
        for (el in arr) {
            if (!el.isJsonObject) continue
            val st = el.asJsonObject
            if (normalizeActionType(st.get("actionType")?.asString) == wantType) {
                last = st
            }
        }
        return last
    }
}
