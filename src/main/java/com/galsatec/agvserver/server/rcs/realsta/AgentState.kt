/*
 * Gives one agent's pose at a given time. fromastarnode interpolates from a planner node's parent
 * pose to the node's pose according to the node's movement flag. toTraceItem turns that pose into
 * a TraceItem stamped relative to a start time. Times are in seconds, and dstloc is always the
 * node's own location.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.Movement
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.debug.TraceItem
import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

data class AgentState(
    val agent: Int,
    val time: Double,
    val x: Double,
    val y: Double,
    val dir: Double,
    val dstloc: PointModel
) {
    companion object {
        /**
         * The parent supplies the start pose and start time. Without a parent, the node's own
         * location and direction and a start time of 0.0 are used, so the agent stays at the node.
         */
        fun fromastarnode(node: RealAStarNode, time: Double): AgentState {
            val timefrom = node.parent?.timestep ?: 0.0
            val timeto = node.timestep
            // This is the fraction of the step's duration that has elapsed, used only for
            // rotation. A zero or negative duration counts as finished. Example: parent timestep
            // 2.0, node timestep 7.0 and time 4.5 give 0.5.
            val timepercent = if (timefrom >= timeto) {
                1.0
            } else {
                (time - timefrom) / (timeto - timefrom)
            }

            when (node.flag) {
                MovingFlag.INIT -> return AgentState(node.agent, time, node.loc.x, node.loc.y, node.dir, node.loc)
                MovingFlag.FORD -> {
                    val src = node.parent?.loc ?: node.loc
                    val dst = node.loc
                    val dx = dst.x - src.x
                    val dy = dst.y - src.y
                    val totalmeters = PointHelper.getPoint2PointDistance(src, dst)
                    // The elapsed time since the parent step goes to Movement.getPredictedPosition
                    // with the speed and acceleration limits and a start speed of 0.0. Its result
                    // is used as metres travelled along the segment.
                    val meters = Movement.getPredictedPosition(totalmeters, Constants.VMAX, Constants.VACC, 0.0, time - timefrom)
                    // A zero-length segment counts as already reached, which avoids dividing by
                    // zero.
                    val percent = if (totalmeters <= 0.0) 1.0 else (meters / totalmeters)
                    val x = src.x + dx * percent
                    val y = src.y + dy * percent
                    return AgentState(node.agent, time, x, y, node.dir, node.loc)
                }
                // This uses the same straight-line interpolation as FORD, and dir stays the
                // node's.
                MovingFlag.BACK -> {
                    val src = node.parent?.loc ?: node.loc
                    val dst = node.loc
                    val dx = dst.x - src.x
                    val dy = dst.y - src.y
                    val totalmeters = PointHelper.getPoint2PointDistance(src, dst)
                    val meters = Movement.getPredictedPosition(totalmeters, Constants.VMAX, Constants.VACC, 0.0, time - timefrom)
                    val percent = if (totalmeters <= 0.0) 1.0 else (meters / totalmeters)
                    val x = src.x + dx * percent
                    val y = src.y + dy * percent
                    return AgentState(node.agent, time, x, y, node.dir, node.loc)
                }
                // This uses the same interpolation again; only the flag differs.
                MovingFlag.SIDE -> {
                    val src = node.parent?.loc ?: node.loc
                    val dst = node.loc
                    val dx = dst.x - src.x
                    val dy = dst.y - src.y
                    val totalmeters = PointHelper.getPoint2PointDistance(src, dst)
                    val meters = Movement.getPredictedPosition(totalmeters, Constants.VMAX, Constants.VACC, 0.0, time - timefrom)
                    val percent = if (totalmeters <= 0.0) 1.0 else (meters / totalmeters)
                    val x = src.x + dx * percent
                    val y = src.y + dy * percent
                    return AgentState(node.agent, time, x, y, node.dir, node.loc)
                }
                MovingFlag.ROTA -> {
                    val srcDir = PointHelper.normalize_degree_0to360(node.parent?.dir ?: node.dir)
                    var dstDir = PointHelper.normalize_degree_0to360(node.dir)
                    // Lifting dstDir above srcDir puts the difference in the range 0 to 360.
                    if (dstDir < srcDir) {
                        dstDir += 360.0
                    }

                    // rotate the shorter way round
                    var dradiusDir = dstDir - srcDir
                    // Example: src 350 and dst 10 become 350 and 370, a difference of 20, so dir
                    // passes 360 at half time. Src 10 and dst 350 give 340, which becomes -20, so
                    // dir goes from 10 to -10. The result is not renormalized.
                    if (dradiusDir > 180.0) dradiusDir -= 360.0

                    val dir = srcDir + dradiusDir * timepercent
                    return AgentState(node.agent, time, node.loc.x, node.loc.y, dir, node.loc)
                }
                MovingFlag.WAIT -> return AgentState(node.agent, time, node.loc.x, node.loc.y, node.dir, node.loc)
                else -> TODO("unexpected moving flag")
            }
        }
    }


    fun toTraceItem(since: LocalDateTime, time: Double): TraceItem {
        // Seconds are rounded to whole milliseconds before being added to since. Example: 1.2345 s
        // becomes 1235 ms.
        val millstime = since.plusNanos(TimeUnit.MILLISECONDS.toNanos((time * 1000.0).roundToLong()))
        return TraceItem().apply {
            this.time = millstime.format(DateExtention.gFormat2Second)
            robotid = agent
            // Agent 7 gives AGV_A07; longer ids are not cut.
            robotname = "AGV_A" + agent.toString().padStart(2, '0')
            sceneid = 73
            taskid = agent.toLong()
            this.x = this@AgentState.x
            this.y = this@AgentState.y
            this.angle = this@AgentState.dir
            nextpointid = dstloc.pointId.toInt()
            destpointid = dstloc.pointId.toInt()
            avoidingflag = false
            lockingpoints = "[]"
            stacking = """["","","","","","","","","","","","",""]"""
            chasstate = "id"
            liftstate = "id"
            areasize = 1.76
            dutyflag = "UTILIZED"
            movingflag = "0"
        }
    }
}
