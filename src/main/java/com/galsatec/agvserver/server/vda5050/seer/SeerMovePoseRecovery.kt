/*
 * Holds back a move for a Seer robot when its pos is null and its reported pose is farther than
 * the configured distance from the nearest scene point, and sends a translate instant action to
 * that point instead. Each robot has at most one pending entry, which holds the expected action
 * tag and a deadline. The entry is cleared when pos becomes non-null, when state shows the action
 * FINISHED or FAILED, or when the deadline passes. After that, the next check lets the move go or
 * sends a new translate.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.Helpers
import com.google.gson.JsonObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 希尔移动前：若车体 [pos] 为空且车体位姿距最近图中点超过阈值，
 * 下发 [translateInstantActionType] 平移至该点，待 state 里对应 instantAction 为 FINISHED/FAILED（或超时）后再放行移动。
 */
object SeerMovePoseRecovery {

    /**
     * deadlineMs is an absolute time on the Helpers.now() clock, and the translate stops being
     * awaited once that time has passed.
     */
    private data class Pending(
        val actionTag: String,
        val deadlineMs: Long
    )

    private val pending = ConcurrentHashMap<Long, Pending>()

    /**
     * 若 null 表示可继续下发移动；否则为暂不下发移动的原因。
     */
    fun blockReasonOrTriggerTranslate(robotId: Long): String? {
        if (!Vda5050Env.isSeerVendorRobot(robotId)) return null
        val robot = RobotLsmService.get(robotId) ?: return null
        /**
         * A non-null pos lets the move go and drops any translate that is still being awaited.
         */
        if (robot.pos() != null) {
            pending.remove(robotId)
            return null
        }
        val state = robot.robotstate ?: return "还没读到车体状态，move 先不发"
        val scene = robot.scenemodel() ?: return "场景为空，move 先不发"
        val nearest = scene.pointOf(state.posX, state.posY)
            ?: return "坐标未匹配到地图点，无法平动贴点"
        val dist = PointHelper.getPoint2PointDistance(state.posX, state.posY, nearest.x, nearest.y)
        /**
         * Within the distance limit the move goes ahead without a translate, and any pending entry
         * is left as it is.
         */
        if (dist <= Vda5050Env.resumeOnPathMaxDistM()) {
            return null
        }

        val existing = pending[robotId]
        if (existing != null) {
            // Before the deadline the last stored state is checked directly, so a settle reported
            // earlier still releases the move. After the deadline the entry is dropped and a new
            // translate is sent below.
            if (Helpers.now() < existing.deadlineMs) {
                val json = VDAStateService.getLastStateJson(robotId)
                if (json != null && translateSettled(json, existing.actionTag)) {
                    pending.remove(robotId)
                    return null
                }
                return "平动贴点进行中 action=${existing.actionTag}"
            }
            pending.remove(robotId)
        }

        val nodeId = nearest.pointname?.trim()?.takeIf { it.isNotEmpty() }
        val taskNo = VDACommandService.sendResumeTranslateInstant(robotId, nearest.x, nearest.y, nodeId)
            ?: return "平动贴点 MQTT 下发失败"
        /**
         * For example, task number 42 gives "action-42", and this must equal the actionId reported
         * in state for the translate to count as settled.
         */
        val tag = "action-$taskNo"
        val deadline = Helpers.now() + TimeUnit.SECONDS.toMillis(Vda5050Env.resumeTranslateTimeoutSec())
        pending[robotId] = Pending(tag, deadline)
        VDACommandService.log(
            robotId,
            "SeerMovePose",
            "pos 无效，先平动→(${nearest.x},${nearest.y}) dist=$dist action=$tag"
        )
        return "已发起平动贴点，move 稍后重试"
    }

    fun onVdaStateJson(robotId: Long, json: JsonObject) {
        if (!Vda5050Env.isSeerVendorRobot(robotId)) return
        val pend = pending[robotId] ?: return
        if (Helpers.now() >= pend.deadlineMs) {
            pending.remove(robotId)
            return
        }
        if (translateSettled(json, pend.actionTag)) {
            pending.remove(robotId)
            VDACommandService.log(robotId, "SeerMovePose", "平动结束，可重试 move")
        }
    }

    /**
     * Returns true only for an entry whose actionId equals the tag exactly, whose actionType
     * matches the configured type ignoring case, and whose status is FINISHED or FAILED, so a
     * failed translate also releases the move.
     */
    private fun translateSettled(json: JsonObject, actionId: String): Boolean {
        val arr = json.getAsJsonArray("actionStates") ?: return false
        val wantType = Vda5050Env.translateInstantActionType().lowercase(Locale.ROOT)
        for (i in 0 until arr.size()) {
            val o = arr[i]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            if (o.get("actionId")?.asString != actionId) continue
            val st = o.get("actionType")?.asString?.trim()?.lowercase(Locale.ROOT) ?: ""
            if (st != wantType) continue
            val status = o.get("actionStatus")?.asString?.trim()?.uppercase(Locale.ROOT) ?: ""
            if (status == "FINISHED" || status == "FAILED") return true
        }
        return false
    }
}
