/*
 * Decides from a vehicle state JSON, with its actionStates array as the source of truth, whether
 * instant actions (startPause, stopPause, cancelOrder) and order node actions are still in flight
 * or have settled. Entries are found either by exact actionId plus type (findActionState) or as
 * the last entry of a type in array order (latestActionStateByArrayOrder). Types and statuses are
 * normalized by trimming and case-folding with Locale.US before any comparison.
 * motionNotReadyReason chains the cancelOrder busy check, the move-queue check in
 * Vda5050MoveEdgePath and a scan of the remaining actions to gate new wait/order commands. The
 * object keeps no state and reads only the JSON passed in.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

/**
 * actionStatus 判定：以心跳 actionStates 为事实源。
 * instantAction（startPause / stopPause / cancelOrder）与 order 节点动作的终态、在途判定。
 */
object SeerActionCompletion {

    const val ACTION_START_PAUSE = "startPause"
    const val ACTION_STOP_PAUSE = "stopPause"
    const val ACTION_CANCEL_ORDER = "cancelOrder"

    /** actionId 形如 action-0 / action-12 / action-12-stopPause。 */
    private val ACTION_ID_NUM = Regex("""^action-(\d+)(?:$|-.*$)""", RegexOption.IGNORE_CASE)

    /**
     * Statuses that indicatesBusy treats as busy for every type except cancelOrder.
     */
    private val BUSY_STATUSES = setOf("WAITING", "INITIALIZING", "PAUSED", "RUNNING")

    /** instantAction 在途状态。 */
    private val INSTANT_IN_FLIGHT = setOf("WAITING", "INITIALIZING", "PAUSED", "RUNNING")

    /** order / wait 动作已执行结束（含 Failed）。 */
    private val MOTION_SETTLED_STATUSES = setOf("FINISHED", "FAILED")

    /** startPause 已生效的状态。 */
    private val START_PAUSE_EFFECTIVE_STATUSES = setOf("RUNNING", "FINISHED", "FAILED")

    /**
     * Null becomes an empty string, which is why callers test isEmpty() for a missing status. For
     * example, " running " becomes "RUNNING".
     */
    fun normalizeStatus(status: String?): String = status?.trim()?.uppercase(Locale.US).orEmpty()

    fun normalizeActionType(actionType: String?): String =
        actionType?.trim()?.lowercase(Locale.US).orEmpty()

    /**
     * 动作是否已终态（FINISHED / FAILED）。
     */
    fun isSettled(actionType: String, status: String): Boolean {
        val s = normalizeStatus(status)
        return s == "FINISHED" || s == "FAILED"
    }

    fun isRootPaused(json: JsonObject): Boolean {
        // An absent or JSON-null "paused" falls through to false.
        json.get("paused")?.takeIf { !it.isJsonNull }?.let { return it.asBoolean }
        return false
    }

    /**
     * Returns null when the id does not match or the number does not fit in a Long.
     */
    private fun parseActionIdSeq(actionId: String): Long? =
        ACTION_ID_NUM.find(actionId.trim())?.groupValues?.getOrNull(1)?.toLongOrNull()

    /**
     * Only the last entry of the type in array order counts. It returns null if that entry lacks
     * an actionId or the id has no sequence number.
     */
    private fun latestInstantActionSeq(json: JsonObject, actionType: String): Long? {
        val action = latestActionStateByArrayOrder(json, actionType) ?: return null
        val actionId = action["actionId"]?.asString ?: return null
        return parseActionIdSeq(actionId)
    }

    /**
     * 车是否处于「暂停阶段」：
     * paused=true，或最新 startPause 序号晚于最新 stopPause（或尚无 stopPause）。
     */
    fun isSeerPausePhaseActiveForRcs(json: JsonObject): Boolean {
        // Worked example: startPause action-5 with stopPause action-3 gives 5 > 3, so true. A
        // later stopPause action-7 gives false. With no parseable startPause the result is false,
        // even if a stopPause exists.
        if (isRootPaused(json)) return true
        val startSeq = latestInstantActionSeq(json, ACTION_START_PAUSE) ?: return false
        val stopSeq = latestInstantActionSeq(json, ACTION_STOP_PAUSE)
        // A stopPause whose id has no sequence number counts the same as no stopPause at all.
        if (stopSeq == null) return true
        return startSeq > stopSeq
    }

    /**
     * Absent arrays count as empty, just like zero-length ones.
     */
    fun isUplinkOrderQueueEmpty(json: JsonObject): Boolean {
        val nodeStates = json.getAsJsonArray("nodeStates")
        val edgeStates = json.getAsJsonArray("edgeStates")
        val nodesEmpty = nodeStates == null || nodeStates.size() == 0
        val edgesEmpty = edgeStates == null || edgeStates.size() == 0
        return nodesEmpty && edgesEmpty
    }

    fun isLatestCancelOrderSettled(json: JsonObject): Boolean {
        val action = latestActionStateByArrayOrder(json, ACTION_CANCEL_ORDER) ?: return false
        // A missing status becomes an empty string, which isSettled reports as not settled.
        val status = action["actionStatus"]?.asString.orEmpty()
        return isSettled(ACTION_CANCEL_ORDER, status)
    }

    /**
     * 可下发新上行 wait/order：motionNotReadyReason 无原因。
     */
    fun isReadyForMotion(json: JsonObject): Boolean {
        return motionNotReadyReason(json) == null
    }

    /** 非 null：不可下发新动作，原因说明。 */
    fun motionNotReadyReason(json: JsonObject): String? {
        // The order of the checks decides which reason is reported. A busy cancelOrder wins over
        // the queue check.
        if (isLatestCancelOrderBusy(json)) return "cancelOrder 仍有在途"
        if (Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)) {
            return "上行 order 队列未空或仍在 driving（nodeStates/edgeStates）"
        }
        // With no actionStates array, the vehicle is ready once the two checks above have passed.
        val arr = json.getAsJsonArray("actionStates") ?: return null
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            val type = normalizeActionType(o["actionType"]?.asString)
            // Instant action types are left out of this scan, so only order and wait actions can
            // block here.
            when (type) {
                normalizeActionType(ACTION_START_PAUSE),
                normalizeActionType(ACTION_CANCEL_ORDER),
                normalizeActionType(ACTION_STOP_PAUSE) -> continue
            }
            val status = normalizeStatus(o["actionStatus"]?.asString)
            // Entries without a status are skipped rather than treated as blocking.
            if (status.isEmpty()) continue
            // The first entry that is not FINISHED or FAILED becomes the reason. For example, a
            // pick that is RUNNING gives "action action-3 type=pick status=RUNNING 未 FINISHED".
            if (status !in MOTION_SETTLED_STATUSES) {
                val id = o["actionId"]?.asString.orEmpty()
                return "action $id type=$type status=$status 未 FINISHED"
            }
        }
        return null
    }

    fun isLatestCancelOrderBusy(json: JsonObject): Boolean =
        isLatestInstantTransitionBusy(json, ACTION_CANCEL_ORDER)

    fun indicatesPauseOrInstantBusy(json: JsonObject): Boolean =
        isLatestInstantTransitionBusy(json, ACTION_START_PAUSE) ||
            isLatestInstantTransitionBusy(json, ACTION_STOP_PAUSE) ||
            isLatestInstantTransitionBusy(json, ACTION_CANCEL_ORDER)

    /**
     * 最新一条该 instantAction（按 actionStates 数组顺序取最末条）是否仍在途。
     */
    private fun isLatestInstantTransitionBusy(json: JsonObject, actionType: String): Boolean {
        val action = latestActionStateByArrayOrder(json, actionType) ?: return false
        val actionId = action["actionId"]?.asString ?: return false
        val status = normalizeStatus(action["actionStatus"]?.asString)
        // startPause is busy until its entry with this actionId reaches RUNNING, FINISHED or
        // FAILED. WAITING, PAUSED or a missing status therefore keep it busy.
        if (normalizeActionType(actionType) == normalizeActionType(ACTION_START_PAUSE)) {
            return !isStartPauseAcknowledged(json, actionId)
        }
        // A missing status counts as in flight. For stopPause and cancelOrder, any other status
        // except FINISHED or FAILED also stays busy.
        if (status.isEmpty() || status in INSTANT_IN_FLIGHT) return true
        return when (normalizeActionType(actionType)) {
            normalizeActionType(ACTION_STOP_PAUSE) -> !isSettled(actionType, status)
            normalizeActionType(ACTION_CANCEL_ORDER) -> !isSettled(actionType, status)
            else -> false
        }
    }

    /**
     * Returns false when no startPause entry carries this actionId.
     */
    fun isStartPauseAcknowledged(json: JsonObject, actionId: String): Boolean {
        val action = findActionState(json, actionId, ACTION_START_PAUSE) ?: return false
        return normalizeStatus(action["actionStatus"]?.asString) in START_PAUSE_EFFECTIVE_STATUSES
    }

    fun indicatesBusyForRcsStateMapping(json: JsonObject, actionType: String, status: String): Boolean =
        indicatesBusy(actionType, status)

    /**
     * An empty status means busy only for the three instant types. cancelOrder is busy unless
     * FINISHED or FAILED. Other types are busy only for the four BUSY_STATUSES, so an unlisted
     * status on a pick is not busy.
     */
    fun indicatesBusy(actionType: String, status: String): Boolean {
        val t = normalizeActionType(actionType)
        val s = normalizeStatus(status)
        if (s.isEmpty()) {
            return t == normalizeActionType(ACTION_CANCEL_ORDER) ||
                t == normalizeActionType(ACTION_START_PAUSE) ||
                t == normalizeActionType(ACTION_STOP_PAUSE)
        }
        return when (t) {
            normalizeActionType(ACTION_CANCEL_ORDER) -> !isSettled(t, s)
            else -> BUSY_STATUSES.contains(s)
        }
    }

    /** pick/drop/充电/lift/rotate 未终态即视为搬运链在途。 */
    fun hasUnfinishedOrderNodeAction(json: JsonObject, actionTag: String): Boolean {
        // actionTag is matched against actionId, once for each listed type. Entries with an empty
        // status do not count as unfinished.
        for (type in listOf("pick", "drop", "startCharging", "stopCharging", "rotateAGV", "lift", "turn")) {
            val action = findActionState(json, actionTag, type) ?: continue
            val status = normalizeStatus(action["actionStatus"]?.asString)
            if (status.isNotEmpty() && status !in MOTION_SETTLED_STATUSES) return true
        }
        return false
    }

    /** 任一 pick/drop 等节点动作已终态（Failed 视为已执行）。 */
    fun hasSettledOrderNodeAction(json: JsonObject, actionTag: String): Boolean {
        // Returns true as soon as any listed type under this actionId is FINISHED or FAILED. An
        // empty status does not count as settled.
        for (type in listOf("pick", "drop", "startCharging", "stopCharging", "rotateAGV", "lift", "turn")) {
            val action = findActionState(json, actionTag, type) ?: continue
            val status = normalizeStatus(action["actionStatus"]?.asString)
            if (status in MOTION_SETTLED_STATUSES) return true
        }
        return false
    }

    /**
     * Returns the first match in array order. actionId is compared exactly, without trimming or
     * case folding, and only the type is normalized.
     */
    fun findActionState(json: JsonObject, actionId: String, actionType: String): JsonObject? {
        val arr = json.getAsJsonArray("actionStates") ?: return null
        val wantType = normalizeActionType(actionType)
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            if (o["actionId"]?.asString == actionId &&
                normalizeActionType(o["actionType"]?.asString) == wantType
            ) {
                return o
            }
        }
        return null
    }

    fun isSettledInState(json: JsonObject, actionId: String, actionType: String): Boolean {
        val action = findActionState(json, actionId, actionType) ?: return false
        val status = action["actionStatus"]?.asString.orEmpty()
        return isSettled(actionType, status)
    }

    /** actionId 为 action-<taskNo> 的最末一条 actionStatus。 */
    fun latestActionStatusForTaskNo(json: JsonObject, taskNo: Long): String? {
        // A non-positive taskNo returns null without scanning the array.
        if (taskNo <= 0) return null
        val wantId = "action-$taskNo"
        val arr = json.getAsJsonArray("actionStates") ?: return null
        var last: String? = null
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            // Any actionType matches; the last entry wins, and its raw, unnormalized status
            // (possibly null) is returned.
            if (o["actionId"]?.asString == wantId) {
                last = o["actionStatus"]?.asString
            }
        }
        return last
    }

    /**
     * 该 actionType 在 actionStates 数组中的最末条。
     */
    private fun latestActionStateByArrayOrder(json: JsonObject, actionType: String): JsonObject? {
        // Picks the last matching element by position in the array, not by the sequence number in
        // its id.
        val arr = json.getAsJsonArray("actionStates") ?: return null
        val wantType = normalizeActionType(actionType)
        var last: JsonObject? = null
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            if (normalizeActionType(o["actionType"]?.asString) == wantType) {
                last = o
            }
        }
        return last
    }
}
