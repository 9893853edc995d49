/*
 * Builds a per-robot diagnostic snapshot by merging the last VDA5050 state JSON, the RCS robot
 * state and the MQTT broker status, and renders it as a one-line log suffix. Values from the state
 * JSON take priority, and RCS state fills the gaps. The public helpers call snapshot each time, so
 * every call reads fresh data and nothing is cached between calls.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.google.gson.JsonObject
import java.util.Locale

/**
 * VDA5050 侧诊断快照。
 */
object VdaRobotDiagnosticContext {

    data class Snapshot(
        val robotId: Long,
        val serialNumber: String?,
        /** MQTT Broker 是否已连接 */
        val mqttBrokerConnected: Boolean,
        /** 是否最近收到过该车的上报 */
        val stateRecentlySeen: Boolean,
        val lastStateAgeSec: Double?,
        val lastConnectionAgeSec: Double?,
        /** 底盘航向 chas（度），优先由 agvPosition.theta 换算，其次 chasOrientation */
        val chasDeg: Double?,
        val thetaRad: Double?,
        val lastNodeId: String?,
        val orderId: String?,
        val driving: Boolean?,
        val paused: Boolean?,
        val chasStateFlag: String?,
        val liftStateFlag: String?,
        /** 底盘坐标，优先取 agvPosition，其次取 RCS 状态 */
        val posX: Double?,
        val posY: Double?,
    ) {
        /**
         * 日志后缀，形如 `vdaCtx sn=… mqtt=连 stateSeen=N …`。
         */
        fun logSuffix(): String {
            val sn = serialNumber ?: "?"
            val mq = if (mqttBrokerConnected) "连" else "断"
            val seen = if (stateRecentlySeen) "Y" else "N"
            // Null values print as "无" or "?". Locale.US keeps the decimal separator a dot
            // whatever the default locale is.
            val sa = lastStateAgeSec?.let { String.format(Locale.US, "%.1fs", it) } ?: "无"
            val ca = lastConnectionAgeSec?.let { String.format(Locale.US, "%.1fs", it) } ?: "无"
            val ch = chasDeg?.let { String.format(Locale.US, "%.1f°", it) } ?: "?"
            val th = thetaRad?.let { String.format(Locale.US, "%.4f", it) } ?: "?"
            val ln = lastNodeId ?: "?"
            val oid = orderId ?: "?"
            // Nullable Booleans interpolate as true or false, or fall back to "?".
            val dr = driving ?: "?"
            val pa = paused ?: "?"
            // Position prints only when both coordinates exist. For example, posX=1.23456 with
            // posY=null gives "?", not a half-filled pair.
            val pos = if (posX != null && posY != null) {
                String.format(Locale.US, "(%.3f,%.3f)", posX, posY)
            } else {
                "?"
            }
            val car = "${chasStateFlag ?: "?"}/${liftStateFlag ?: "?"}"
            return "vdaCtx sn=$sn mqtt=$mq stateSeen=$seen stateAge=$sa connAge=$ca pos=$pos chas=$ch theta=$th lastNode=$ln orderId=$oid driving=$dr paused=$pa flags=$car"
        }
    }

    fun snapshot(robotId: Long): Snapshot {
        // Non-positive ids skip every lookup, so only the broker connection flag in the result is
        // real.
        if (robotId <= 0) {
            return emptySnapshot(robotId)
        }
        val robot = RobotInfoService.get(robotId)
        val sn = robot?.robotSn?.trim()?.takeIf { it.isNotEmpty() }

        val stateJson = VDAStateService.getLastStateJson(robotId)
        val lsm = RobotLsmService.get(robotId)
        val rs = lsm?.robotstate

        // The position object is read from "agvPosition", falling back to "position". Theta, x and
        // y all come from that one object.
        val agv = stateJson?.let { agvPositionOrNull(it) }
        val tRad = agv?.let { thetaRad(it) }
        val chasFromTheta = tRad?.let { radiansToHeadingDeg(it) }

        return Snapshot(
            robotId = robotId,
            serialNumber = sn,
            mqttBrokerConnected = VDAConnectionService.isConnected(),
            stateRecentlySeen = VDAStateService.isRobotRecentlySeen(robotId),
            lastStateAgeSec = VDAStateService.getLastStateAgeSec(robotId),
            lastConnectionAgeSec = VDAStateService.getLastSeenAgeSec(robotId)
                ?: VDAConnectionService.getLastConnectionAgeSecForRobot(robotId),
            chasDeg = chasFromTheta ?: rs?.chasOrientation,
            thetaRad = tRad ?: rs?.vdaAgvThetaRad,
            lastNodeId = stateJson?.let { stringField(it, "lastNodeId") } ?: rs?.vdaLastNodeId,
            orderId = stateJson?.let { stringField(it, "orderId") },
            driving = stateJson?.let { booleanField(it, "driving") },
            paused = stateJson?.let { booleanField(it, "paused") },
            chasStateFlag = rs?.chasStateFlag,
            liftStateFlag = rs?.liftStateFlag,
            posX = agv?.let { x(it) } ?: rs?.posX,
            posY = agv?.let { y(it) } ?: rs?.posY,
        )
    }

    /** 与 [Snapshot.logSuffix] 相同，前面加 ` | ` 分隔 */
    fun logSuffix(robotId: Long): String = " | ${snapshot(robotId).logSuffix()}"

    /** 底盘航向（度），无数据时为 0 */
    fun chasOrientationDeg(robotId: Long): Double = snapshot(robotId).chasDeg ?: 0.0

    /**
     * 装载航向（世界坐标系 rad）：旋架对车体航向加底盘航向，规范到 [-180,180] 度后换算为弧度，保留 4 位小数。
     */
    fun loadWorldOrientationRad(robotId: Long, revolveYawDeg: Double): Double {
        val worldDeg = PointHelper.normalize_degree_m180to180(revolveYawDeg + chasOrientationDeg(robotId))
        // Rounds to 4 decimals. For example, worldDeg 90 gives 1.5707963 rad, times 10000 is
        // 15707.963, rint gives 15708, and the result is 1.5708.
        return Math.rint(Math.toRadians(worldDeg) * 10000.0) / 10000.0
    }

    private fun emptySnapshot(robotId: Long) = Snapshot(
        robotId = robotId,
        serialNumber = null,
        mqttBrokerConnected = VDAConnectionService.isConnected(),
        stateRecentlySeen = false,
        lastStateAgeSec = null,
        lastConnectionAgeSec = null,
        chasDeg = null,
        thetaRad = null,
        lastNodeId = null,
        orderId = null,
        driving = null,
        paused = null,
        chasStateFlag = null,
        liftStateFlag = null,
        posX = null,
        posY = null,
    )

    private fun radiansToHeadingDeg(thetaRad: Double): Double =
        PointHelper.normalize_degree_m180to180(Math.toDegrees(thetaRad))

    private fun agvPositionOrNull(root: JsonObject): JsonObject? =
        root.getAsJsonObject("agvPosition") ?: root.getAsJsonObject("position")

    /**
     * A JSON null counts as absent, the same as a missing key; the x and y helpers below work the
     * same way.
     */
    private fun thetaRad(agv: JsonObject): Double? =
        agv.get("theta")?.takeIf { !it.isJsonNull }?.asDouble

    private fun x(agv: JsonObject): Double? =
        agv.get("x")?.takeIf { !it.isJsonNull }?.asDouble

    private fun y(agv: JsonObject): Double? =
        agv.get("y")?.takeIf { !it.isJsonNull }?.asDouble

    /**
     * Values are trimmed, and empty or whitespace-only strings become null.
     */
    private fun stringField(obj: JsonObject, key: String): String? =
        obj.get(key)?.asString?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Booleans pass through. Numbers are truncated to Int first, so 0.5 becomes 0 and gives false.
     * Only "true" (any case) or "1" as strings give true; other strings give false rather than
     * null. Arrays, objects, JSON null and absent keys give null.
     */
    private fun booleanField(obj: JsonObject, key: String): Boolean? {
        val e = obj.get(key) ?: return null
        if (e.isJsonNull) return null
        if (!e.isJsonPrimitive) return null
        val p = e.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> p.asNumber.toInt() != 0
            p.isString -> {
                val s = p.asString.trim()
                s.equals("true", ignoreCase = true) || s == "1"
            }
            else -> null
        }
    }
}
