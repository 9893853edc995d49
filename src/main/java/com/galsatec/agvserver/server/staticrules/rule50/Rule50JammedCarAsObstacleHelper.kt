/*
 * Turns robots that have sat still inside configured rule areas into obstacles for another robot's
 * path planning. run hooks applyRule50 onto the event bus. Each BeforeCollectingObstaclesEvent
 * then collects the rules of the event robot's scene and finds the other robots of that scene that
 * stand inside any rule area. It tests each of them with isJammedCar, logs the jammed ids and adds
 * their collision shapes as obstacles. isJammedCar checks the robot's current state first, then
 * its recorded state history over a time window taken from the rules.
 */
package com.galsatec.agvserver.server.staticrules.rule50

import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.LiftStateFlag
import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.StaticRulesPlanningService
import com.galsatec.agvserver.server.staticrules.rules.Rule50JammedCarAsObstacle
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object Rule50JammedCarAsObstacleHelper : Runnable {
    private val runflag = AtomicBoolean(false)

    private fun info(robotid: Long, method: String, msg: Any = "called") =
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)

    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)

    override fun run() {
        // The compare-and-set lets only the first call register the hook, so repeated or
        // concurrent runs never hook applyRule50 twice.
        if (!runflag.compareAndSet(false, true)) return
        EventBusService.hook(BeforeCollectingObstaclesEvent::class, ::applyRule50)
    }

    fun applyRule50(e: BeforeCollectingObstaclesEvent) {
        val robot = e.robot
        // Every rule item of every cached rule for the scene goes into one flat list, so the area
        // checks below need no grouping.
        val ruleset = Rule50JammedCarAsObstacle.cachedlist.bysceneid(robot.info.sceneId)
            .asSequence()
            .flatMap { it.rulelist.asSequence() }
            .toList()
        if (ruleset.isEmpty()) return
        val fl = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)
            .filter { friend ->
                ruleset.any { it.area.covers(friend.posx(), friend.posy()) }
            }
        // Early returns skip the costly per-robot history checks when no rule or no robot in an
        // area applies.
        if (fl.isEmpty()) return
        val jammedlist = fl.filter { isJammedCar(it, ruleset) }
        if (jammedlist.isEmpty()) return
        logApplyRule50(e, "jammedlist=" + jammedlist.map { it.robotId }.sorted())
        jammedlist.forEach {
            // Each jammed robot becomes a separate obstacle, labelled with its id.
            StaticRulesPlanningService.addSafeObstacle(
                e, it.collisionshape(), "rule50 ${it.robotId}"
            )
        }
    }

    // A car is jammed when, for the whole rule period, it kept the same task, stayed idle and did not leave its point.
    fun isJammedCar(robot: SmartAgv2403, rulelist: List<Rule50JammedCarAsObstacle.RuleItem>): Boolean {
        if (robot.dutyflag != RobotDutyFlag.UTILIZED) return false
        val state = robot.robotstate() ?: return false
        if (state.chasStateFlag != ChasStateFlag.idle.code) return false
        if (state.liftStateFlag != LiftStateFlag.idle.code) return false
        val taskid = robot.currenttaskid()
        val pos = robot.pos() ?: return false
        val covering = rulelist.filter {
            it.area.covers(pos.x, pos.y)
        }
        // When several covering areas apply, the shortest period wins, e.g. areas of 30 and 60
        // seconds give a 30 second window.
        val seconds = covering.asSequence().map { it.seconds }.minOrNull() ?: return false
        val sincenanos = Helpers.nanos() - TimeUnit.SECONDS.toNanos(seconds.toLong())
        val goal = robot.destPoint()
        // A robot with no task, no goal and standing on a parking-area point is not counted as
        // jammed.
        if (taskid <= 0L && pos.modelcode == PointModelCode.parkingarea && goal.isEmpty()) return false
        if (pos.leavingPathList.size <= 1) return false
        val history = RobotStateWatchService.queueOf(robot.robotId)
        if (history.isempty()) return false
        // If the history's head entry was recorded after the cutoff, the check gives up.
        if (history.head()?.let { it.timenanos > sincenanos } == true) return false
        val statelist = history.filter { it.timenanos >= sincenanos }
        if (statelist.isEmpty()) return false
        if (statelist.any { it.taskid != taskid }) return false
        if (statelist.any { it.chasStateFlag != ChasStateFlag.idle.code }) return false
        if (statelist.any { it.liftStateFlag != ChasStateFlag.idle.code }) return false
        val scene = robot.scenemodel()
        // A recorded position that maps to no point yields a null id, which also fails the match.
        if (statelist.any { scene.pointOf(it.posX, it.posY)?.pointId != pos.pointId }) return false
        return true
    }

    private fun logApplyRule50(
        e: BeforeCollectingObstaclesEvent, msg: Any,
    ) = info(e.robot.robotId, "applyRule50", msg)
}
