package com.galsatec.agvserver.server.staticrules.rules.rule116

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforePuttingBoxEvent
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.HttpHelper
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * rule116 出叉前申请 TUSK 交管区 (started by BootService).
 * Before a take or put whose shelf point lies in a configured area, POST type=1 to applyUrl and
 * cancel the fork-out until the reply has code 0; once the robot body has left that area and the
 * spot where it was granted, POST type=2. Driving is not intercepted.
 */
object Rule116TuskTrafficCtlAreaService : ServiceBase() {

    /**
     * The latest request per robot and area; an entry stays granted until releaseFlag is set.
     */
    private val requestLogs = ConcurrentHashMap<String, RequestLog>()

    /**
     * The scene is part of the key, so the same area name in two scenes is held separately.
     */
    private fun keyOf(robotId: Long, sceneId: Long, areaName: String) = "$robotId:$sceneId:$areaName"

    fun log(robotId: Long, method: String, msg: Any?) = InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)

    /**
     * Priority 116 runs after the other fork-out rules (0.5, 1.0), so no area is applied for a
     * take or put that one of them has already cancelled.
     */
    fun afterRunThen_100_toHookEvents() {
        // Cancelling only sets a flag on the event, so handlers hooked after 116 see e.cancelled
        // already set.
        EventBusService.hook(BeforeTakingBoxEvent::class, 116.0) { e ->
            if (!e.cancelled) toApply(e.robot, e.cmd.shelvePositionX, e.cmd.shelvePositionY) { e.cancelled = true }
        }
        EventBusService.hook(BeforePuttingBoxEvent::class, 116.0) { e ->
            if (!e.cancelled) toApply(e.robot, e.cmd.shelvePositionX, e.cmd.shelvePositionY) { e.cancelled = true }
        }
    }

    fun afterRunThen_200_toStartLeavingTimer() {
        TimerService.timer(TimeUnit.SECONDS.toMillis(1)) {
            // One failed pass is caught and logged against robot 0 instead of reaching the timer.
            runCatching { toReleaseLeftAreas() }.onFailure { log(0, "toReleaseLeftAreas", "WARNING ${it.message}") }
            true
        }
    }

    /**
     * Applies (type=1) for the area holding the shelf point (x, y) unless this robot already holds
     * it; fnCancel is called while the area is not granted.
     */
    fun toApply(robot: SmartAgv2403, x: Double, y: Double, fnCancel: () -> Unit) {
        val sceneId = robot.info.sceneId
        // A shelf point outside every configured area needs no grant, and the fork-out goes ahead
        // untouched.
        val (rule, item) = Rule116TuskTrafficCtlArea.hit(sceneId, x, y) ?: return
        // An area without a name throws NullPointerException here.
        val areaName = item.name!!
        val key = keyOf(robot.robotId, sceneId, areaName)
        val held = requestLogs[key]
        // The area is already granted and not released, so no new request is sent and the fork-out
        // is not cancelled.
        if (held != null && !held.releaseFlag) return
        if (toRequest(robot.robotId, rule, areaName, 1)) {
            // The grant records where the robot body stands now, not the shelf point. Release
            // waits until the robot is 0.5 away from that spot.
            requestLogs[key] = RequestLog(robot.robotId, sceneId, areaName, x = robot.posx(), y = robot.posy())
        } else {
            // A failed POST, a blank applyUrl or a non-zero code all cancel. Nothing is stored, so
            // the next take or put asks again.
            fnCancel()
            log(robot.robotId, "toApply", "cancelled area=$areaName")
        }
    }

    /**
     * Sends type=2 for every granted area whose robot position is no longer inside it and no longer
     * where it was granted: a robot serving a shelf in the area from outside holds it until it drives on.
     */
    fun toReleaseLeftAreas() {
        // Released entries stay in the map with releaseFlag set, and toApply treats them like an
        // absent key.
        requestLogs.forEach { (key, req) ->
            if (req.releaseFlag) return@forEach
            // A robot that RobotLsmService no longer returns is skipped, and its entry stays
            // granted.
            val robot = RobotLsmService.get(req.robotId) ?: return@forEach
            val found = Rule116TuskTrafficCtlArea.findArea(req.sceneId, req.areaName)
            // An area no longer configured counts as left, but no type=2 is sent because its rule
            // is gone.
            if (found != null && found.second.area.covers(robot.posx(), robot.posy())) return@forEach
            // 0.5 is in the units of posx() and posy(). A robot within that radius of its grant
            // spot keeps the area.
            if (Math.hypot(robot.posx() - req.x, robot.posy() - req.y) < 0.5) return@forEach
            // The entry is marked released before the POST, and the type=2 result is not checked,
            // so a failed release is not sent again.
            requestLogs[key] = req.copy(releaseFlag = true, releaseTime = Helpers.now())
            if (found != null) toRequest(req.robotId, found.first, req.areaName, 2)
        }
    }

    /**
     * POSTs {type, areaName, user} to the rule's applyUrl; true when the reply has code 0.
     */
    private fun toRequest(robotId: Long, rule: Rule116TuskTrafficCtlArea, areaName: String, type: Int): Boolean {
        val url = rule.applyUrl
        // A missing applyUrl counts as refused, so every fork-out into such an area is cancelled.
        if (url.isNullOrBlank()) return false
        val body = GsonLib.toJson(mapOf("type" to type, "areaName" to areaName, "user" to rule.user))
        val text = HttpHelper.postjson(url, body)?.let { String(it, Charsets.UTF_8) }
        log(robotId, "toRequest", "url=$url body=$body response=$text")
        // No reply and an unparsable reply both count as refused.
        if (text == null) return false
        val response = runCatching { GsonLib.toObject(text, TuskTrafficCtlResponse::class.java) }.getOrNull() ?: return false
        return response.code == 0
    }
}
