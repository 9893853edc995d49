/*
 * Extends the locked path set so that once a robot holds a lock on one path of a roadway, every
 * scene path on that roadway with the same angle is locked too. run starts
 * RoadwayOrientationService and hooks applyRule48 onto BeforeFilteringLockedPathsEvent. Each event
 * builds the scene's roadways and lets listeners adjust them. The event's lockedpathset is then
 * changed in place.
 */
package com.galsatec.agvserver.server.staticrules.rule48

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeApplyRule48Event
import com.galsatec.agvserver.server.event.BeforeFilteringLockedPathsEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.Roadway
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.staticrules.rules.Rule48FirstOneLockRoadwayDir
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object Rule48FirstOneLockRoadwayDirHelper : Runnable {
    /**
     * Lets run start the service and register the hook only once, even across repeated or
     * concurrent calls.
     */
    private val runflag = AtomicBoolean(false)

    private fun info(robotid: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
    }

    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)

    override fun run() {
        // Only the first caller wins compareAndSet; a second hook would run applyRule48 twice for
        // each event.
        if (!runflag.compareAndSet(false, true)) return

        RoadwayOrientationService.run()

        EventBusService.hook(BeforeFilteringLockedPathsEvent::class, ::applyRule48)
    }

    /**
     * Turns each cached model into one Roadway per xarray entry and then one per yarray entry; a
     * scene with no models gives an empty list.
     */
    fun roadways(sceneid: Long): List<Roadway> = Rule48FirstOneLockRoadwayDir.cachedlist.bysceneid(sceneid).flatMap { model ->
        mutableListOf<Roadway>().also { result ->
            result += model.xlist.flatMap { x ->
                x.xarray.map { xx ->
                    Roadway(true, xx.toDouble(), x.y0, x.y1, false, 0.0, 0.0, 0.0, x.miss)
                }
            }
            result += model.ylist.flatMap { y ->
                y.yarray.map { yy ->
                    Roadway(false, 0.0, 0.0, 0.0, true, yy.toDouble(), y.x0, y.x1, y.miss)
                }
            }
        }
    }

    fun applyRule48(e: BeforeFilteringLockedPathsEvent) {
        val robot = e.robot
        val scene = robot.scenemodel()
        val roadlist = roadways(scene.info.sceneId)
        val evt = BeforeApplyRule48Event(robot, roadlist)
        EventBusService.raise(evt)
        // Listeners may cancel the rule or replace the road list through evt.roads.
        if (evt.cancelled) return

        val roads = evt.roads

        // roadway name -> angle of an already locked path on that roadway
        val anglemap = mutableMapOf<String, Double>()
        // Locked keys with no path in the scene are dropped, and if several locked paths hit one
        // roadway, the last one's angle is kept.
        e.lockedpathset.mapNotNull { scene.pathof(it) }.forEach { path ->
            val s = roads.applyRule48Hits(path) ?: return@forEach
            anglemap[s] = path.angle()
        }

        val newset = mutableSetOf<Long>()
        scene.pathList.forEach { path ->
            val r = roads.applyRule48Hits(path) ?: return@forEach
            val d = anglemap[r] ?: return@forEach
            // Paths on the roadway whose angle differs from the locked one are not added.
            if (!PointHelper.angleequals(path.angle(), d)) return@forEach
            newset.add(path.longkey)
        }

        // Only keys not already locked are logged and added, so nothing is logged when the rule
        // changes nothing.
        val added = newset.subtract(e.lockedpathset)
        if (added.isNotEmpty()) {
            e.applyRule48Log("roadmap=$anglemap locked=$added")
            e.lockedpathset += added
        }
    }

    private fun BeforeFilteringLockedPathsEvent.applyRule48Log(msg: Any?) {
        Rule48FirstOneLockRoadwayDirHelper.info(robot.robotId, "applyRule48", msg)
    }

    /**
     * Returns the first roadway in list order that the path hits, so overlapping roadways resolve
     * by order.
     */
    private fun List<Roadway>.applyRule48Hits(path: PathModel): String? {
        forEach { r ->
            if (r.hit(path)) return r.name()
        }
        return null
    }
}
