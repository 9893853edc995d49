/*
 * Records AGV offline errors and raises a live alert for each robot found offline, both when an
 * AfterRobotOfflineEvent arrives and on a periodic scan. A 3-second timer raises
 * "afterTimerTicked", and the handlers here re-scan every scene's robots for offline state and run
 * the error-state scan of the one AgvErrorDetection. That detection instance is the state shared
 * by the event path and the scan path.
 */
package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.event.AfterRobotOfflineEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit

object AgvOfflineErrorDetectService : ServiceBase() {
    fun log(method:String, msg:Any?) = InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)

    val detection = AgvErrorDetection(PlanningErrors.AgvOfflineError) { method, msg -> log(method, msg) }

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(AfterRobotOfflineEvent::class, ::onRobotOfflineEvent)
    }

    fun onRobotOfflineEvent(e: AfterRobotOfflineEvent) {
        onRobotOffline(e.robot)
    }
    fun onRobotOffline(robot: SmartAgv2403) {
        // This runs on every scan tick while a robot stays offline, not only when it goes offline,
        // so the error log and live alert repeat on each tick.
        detection.toAppendErrorLog(robot.robotId)
        EventBusService.raise(LiveAlertMsg(javaClass.simpleName, 49, robot.robotId.toString() + "号车 异常掉线", robot.robotId, robot.info.sceneId))
    }

    fun afterRunThen_100_toStartScanTimer() {
        val busyflag = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(3)) {
            Helpers.launchwhenidle(busyflag) {
                try {
                    // Any exception from the tick's handlers is caught and logged under
                    // toStartScanTimer, so it does not propagate out of the timer callback.
                    raise("afterTimerTicked")
                } catch (e: Throwable) {
                    logScanTimer("WARNING ${e.message}")
                }
            }
            true
        }
    }

    fun afterTimerTickedThen_100_toScanOfflineState() {
        for (scene in SceneModelService.all()) {
            // Robots whose sceneId matches no scene returned by SceneModelService are never
            // checked.
            for (robot in RobotLsmService.filter { it.info.sceneId == scene.sceneid }) {
                if (robot.isOffline()) {
                    onRobotOffline(robot)
                }
            }
        }
    }

    fun afterTimerTickedThen_200_toScanErrorState() {
        detection.toScanErrorState()
    }

    private fun logScanTimer(msg:Any?) = log("toStartScanTimer", msg)
}
