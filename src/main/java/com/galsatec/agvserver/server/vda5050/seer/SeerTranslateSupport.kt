/*
 * Converts a target point in VDA world coordinates into Seer translate parameters expressed in the
 * robot's body frame. buildVxVyDistModeParams reads the robot's last reported position and heading
 * and rotates the world displacement into forward and left components. It then scales those
 * components to the requested speed and emits them as key/value objects built by param.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sin

/**
 * Seer 平移**相对位移**参数：`vx,vy,dist,mode`，由车身系解算。
 *
 * - `vx`：车体前向速度分量（m·s⁻¹），正值朝车头方向；  
 * - `vy`：车体左平移速度分量（m·s⁻¹）；  
 * - `dist`：本段位移模长（m），即 `hypot(Δx_world, Δy_world)`；  
 * - `mode`：运动模式，默认 [MODE_LOCALIZATION]。
 */
object SeerTranslateSupport {

    const val MODE_LOCALIZATION = 1

    /** 默认名义线速度（m·s⁻¹）。 */
    private const val DEFAULT_SPEED_MPS = 0.3

    fun defaultActionDescription(): String = "run a translate"

    /**
     * @param targetX 目标 VDA 世界坐标 X（m）
     * @param targetY 目标 VDA 世界坐标 Y（m）
     * @return 无有效位移或缺状态时返回 null
     */
    fun buildVxVyDistModeParams(
        robotId: Long,
        targetX: Double,
        targetY: Double,
        speedMps: Double = DEFAULT_SPEED_MPS,
        mode: Int = MODE_LOCALIZATION,
    ): JsonArray? {
        // The position comes from agvPosition, or from position if that is absent; a missing
        // state, x, y or theta returns null.
        val st = VDAStateService.getLastStateJson(robotId) ?: return null
        val pos = st.getAsJsonObject("agvPosition") ?: st.getAsJsonObject("position") ?: return null
        val cx = pos.get("x")?.asDouble ?: return null
        val cy = pos.get("y")?.asDouble ?: return null
        val theta = pos.get("theta")?.asDouble ?: return null

        // Example: a robot at (0,0) with theta = π/2 and a target at (0,1) gives dx=0, dy=1,
        // dist=1, then vxBody=1 and vyBody=0, so the robot moves straight ahead.
        val dx = targetX - cx
        val dy = targetY - cy
        val dist = hypot(dx, dy)
        // A target closer than 0.1 mm returns null instead of a zero-length translate.
        if (dist < 1e-4) return null

        val c = cos(theta)
        val s = sin(theta)
        // 世界位移 → 车体前向 / 车体左平移（World = R(θ)·Body）
        val vxBody = c * dx + s * dy
        val vyBody = -s * dx + c * dy
        val sumBody = hypot(vxBody, vyBody)
        if (sumBody < 1e-4) return null

        // Speed is floored at 0.05 m/s and multiplies the unit direction, so hypot(vx, vy) equals
        // v before rounding. Example: vxBody=3, vyBody=4, v=0.3 gives vx=0.18 and vy=0.24.
        val v = speedMps.coerceAtLeast(0.05)
        // Values are rounded to four decimal places.
        val vx = round(v * vxBody / sumBody * 10_000) / 10_000.0
        val vy = round(v * vyBody / sumBody * 10_000) / 10_000.0
        val distRounded = round(dist * 10_000) / 10_000.0

        return JsonArray().apply {
            add(param("vx", vx))
            add(param("vy", vy))
            add(param("dist", distRounded))
            add(param("mode", mode))
        }
    }

    private fun param(key: String, value: Number): JsonObject =
        JsonObject().apply {
            addProperty("key", key)
            addProperty("value", value)
        }
}
