/*
 * Holds zones, each either a point with a 0.1 tolerance or a rectangle, and decides whether a
 * robot's latest recorded states satisfy one. A zone matches only when every sampled state passes
 * the position check, then the angle check, then, for static zones, a near-zero motion check.
 * States come from the robot's queue in RobotStateWatchService, and rule instances are reached
 * through the shared cachedlist under the key "rule24".
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule24DisableRotateFlag : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name : String? = "unnamed"
    var items = ArrayList<ZoneInfo>()

    class ZoneInfo{
        var name : String? = null
        var zonex0 = 0.0
        var zoney0 = 0.0
        var zonex1 = 0.0
        var zoney1 = 0.0
        var position = Point2D.emptyPoint2D
        var angles = listOf<Double>()
        var staticflag = true
        var points = ArrayList<Point2D>()

        // A set position takes precedence over the rectangular zone
        fun isPositionMatches(x: Double, y: Double): Boolean {
            // emptyPoint2D acts as the unset marker. A set point accepts a 0.2 by 0.2 box, so
            // position (5, 5) accepts x and y from 4.9 to 5.1.
            if(position != Point2D.emptyPoint2D){
                if(x !in (position.x - 0.1)..(position.x + 0.1))
                    return false
                if(y !in (position.y - 0.1)..(position.y + 0.1))
                    return false
                return true
            }

            // Inclusive ranges need zonex0 <= zonex1 and zoney0 <= zoney1, otherwise the range is
            // empty and no point matches.
            if(x !in zonex0..zonex1) return false
            if(y !in zoney0..zoney1) return false

            return true
        }

        // No configured angles means any orientation matches
        fun isAngleMatches(angle: Double): Boolean {
            if(angles.isEmpty()) {
                return true
            }
            // True if any configured angle lies within 10 of the state angle, taking the absolute
            // inter-angle from PointHelper so the sign is ignored.
            return angles.any { Math.abs(PointHelper.getInterAngle(it, angle)) <= 10.0 }
        }

        fun isMovingMatches(movespeed: Double, rotatespeed: Double): Boolean {
            if(staticflag == false) return true

            // A robot counts as stationary only with linear speed at most 0.01 and angular speed
            // at most 0.1 in magnitude.
            if(!(Math.abs(movespeed) <= 0.01)) return false
            if(!(Math.abs(rotatespeed) <= 0.1)) return false

            return true
        }

        // Static zones need the last three states to match, others only the latest one
        fun matches(robotid: Long): Boolean {
            val iStateSampleCount = if (staticflag) 3 else 1
            val statelist = RobotStateWatchService.queueOf(robotid).tail(iStateSampleCount)
            // With fewer queued states than required, for example two states for a static zone,
            // the zone never matches.
            if(statelist.size < iStateSampleCount) return false

            return statelist.all { matchState(it) }
        }

        private fun matchState(state: RobotState): Boolean {
            if(isPositionMatches(state.posX, state.posY) == false)
                return false
            if(isAngleMatches(state.chasOrientation) == false)
                return false
            if(staticflag && isMovingMatches(state.linearSpeed, state.angularSpeed) == false)
                return false
            return true
        }
    }

    companion object {
        /**
         * One shared cache for all instances, keyed "rule24".
         */
        val cachedlist = CachedRuleList("rule24", Rule24DisableRotateFlag::class.java)
    }
}
