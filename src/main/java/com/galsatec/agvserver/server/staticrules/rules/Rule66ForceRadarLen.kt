/*
 * Applies per-scene rule items that override radar settings when a robot heads into a configured
 * area from a configured direction. Each rule holds a list of items, and `cachedlist` supplies the
 * rules for a scene id. Running `register` once hooks the two handlers onto the event bus. Each
 * handler calls `matchedItems` with the robot and destination, writes the first matching item's
 * values into the event object and logs the change to the Influx robot table.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeComputePathShapeEvent
import com.galsatec.agvserver.server.event.BeforeComputeRadarModeEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.strings.DoubleExtension.format
import java.util.concurrent.atomic.AtomicBoolean

class Rule66ForceRadarLen : IHavingRuleinfo {
    /**
     * Items are read only through the companion's `cachedlist`, flattened across all rules of the
     * robot's scene.
     */
    override var ruleinfo: MapRules? = null
    var items: List<RuleItem> = emptyList()

    class RuleItem {
        var name: String? = null
        var area: Rect2D = Rect2D.emptyRect2D
        var angles: List<Double> = emptyList()
        var length_flag: Boolean = true
        var radar_length: Double = 0.3
        var mode_flag: Boolean = false
        var radar_mode: Int = AgvRadarMode.radar_on_high_speed.code
    }

    companion object {
        val cachedlist = CachedRuleList("rule66", Rule66ForceRadarLen::class.java)

        /**
         * Computes the heading from the robot's current position to `dst`. It keeps items whose
         * non-empty area covers `dst` and whose angle list has an entry within `maxanglemiss` of
         * that heading, by absolute inter-angle. Rule and item order is kept, so the handlers'
         * `firstOrNull` picks the earliest match.
         */
        private fun matchedItems(robot: SmartAgv2403, dst: PointModel, maxanglemiss: Double): List<RuleItem> {
            // maxanglemiss 角度容许误差值
            val angle = PointHelper.getP2PAngle(robot.posx(), robot.posy(), dst.x, dst.y)
            return cachedlist.bysceneid(robot.info.sceneId).flatMap { it.items }.filter { it ->
                it.area.isEmpty().not()
                        && it.area.covers(dst.x, dst.y)
                        && it.angles.any { Math.abs(PointHelper.getInterAngle(angle, it)) <= maxanglemiss }
            }
        }

        /**
         * The `compareAndSet` guard lets only the first `run` call add the hooks, so repeated
         * registration never makes a handler fire twice per event.
         */
        val register = object : Runnable {
            private val runflag = AtomicBoolean()
            override fun run() {
                if (runflag.compareAndSet(false, true).not()) return
                EventBusService.hook(BeforeComputePathShapeEvent::class, Rule66ForceRadarLen::onBeforeComputePathShape)
                EventBusService.hook(BeforeComputeRadarModeEvent::class, Rule66ForceRadarLen::onBeforeComputeRadarMode)
            }
        }

        fun onBeforeComputePathShape(e: BeforeComputePathShapeEvent) {
            // A fixed 10.0 tolerance is used here, while the radar-mode handler uses the scene's
            // `maxAngleMiss`.
            val list = matchedItems(e.robot, e.dst, 10.0)
            // Only items with `length_flag` count; with no such item the event's radar length
            // stays unchanged.
            val correct = list.firstOrNull { it.length_flag } ?: return
            e.radar_length = correct.radar_length

            logPathShape(e, "matched=${correct.name ?: "-"} radar_length=${correct.radar_length.format(3)}")
        }

        fun onBeforeComputeRadarMode(e: BeforeComputeRadarModeEvent) {
            val maxanglemiss = e.robot.scenemodel().info.maxAngleMiss
            val list = matchedItems(e.robot, e.dst, maxanglemiss)
            // Mode and length are picked separately. One item may set the mode while a different
            // item sets the stop area length, and either step can apply alone.
            if (list.isEmpty()) return

            val corrrection = list.firstOrNull { it.mode_flag }
            if (null != corrrection) {
                e.radarMode = corrrection.radar_mode

                logRadarMode(e, "matched=${corrrection.name ?: "-"} radar_mode=${corrrection.radar_mode}")
            }
            val corrrectionlen = list.firstOrNull { it.length_flag }
            if (null != corrrectionlen) {
                e.stopAreaLength = corrrectionlen.radar_length

                logRadarMode(e, "matched=${corrrectionlen.name ?: "-"} stopAreaLength=${corrrectionlen.radar_length.format(3)}")
            }
        }

        private fun logRadarMode(e: BeforeComputeRadarModeEvent, msg: Any?) {
            log(e.robot.robotId, msg)
        }

        private fun logPathShape(e: BeforeComputePathShapeEvent, msg: Any?) {
            log(e.robot.robotId, msg)
        }

        /**
         * All rule66 messages go to the robot table tagged with the robot id.
         */
        fun log(robotid: Long, msg: Any?) {
            InfluxLogger.log(InfluxTable.robot, robotid, "Rule66ForceRadarLen", "rule66", msg)
        }

    }

}
