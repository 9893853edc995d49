/*
 * Shifts shelf coordinates before a robot takes or puts a box. For each such event, it gathers the
 * rule104 items of the robot's scene and picks the first whose area covers the target X,Y and
 * whose height range contains Z. It adds that item's deltas to the event's command in place and
 * logs them to the robot's Influx table.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule104

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforePuttingBoxEvent
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension.format
import java.util.concurrent.atomic.AtomicBoolean

/**按实时货架高度调整坐标
 **/
object Rule104AdjustXYWhenCellHighService : Runnable {

    fun log(robotid: Long, method: String, msg: Any?) =
        InfluxLogger.log(InfluxTable.robot, robotid, this.javaClass.simpleName, method, msg)

    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)

    private val runflag = AtomicBoolean(false)
    override fun run() {
        // The compare-and-set lets only the first call raise afterRun; every later call returns at
        // once.
        if (!runflag.compareAndSet(false, true))
            return
        this.raise("afterRun")
    }

    fun afterRunThen_100_toHookEvents() {

        EventBusService.hook(BeforeTakingBoxEvent::class, this::onTakingBox)
        EventBusService.hook(BeforePuttingBoxEvent::class, this::onPuttingBox)

    }

    fun onTakingBox(e: BeforeTakingBoxEvent) {
        // Cancelled events are left untouched.
        if (e.cancelled)
            return
        // Items from every rule of the scene are flattened in list order, so where items overlap
        // the earlier one wins; if none matches, the handler returns without a change. Example:
        // Z=1.5 and an item with h0=1.0, h1=2.0, deltax=0.01 covering X,Y raises X by 0.01.
        val rule = Rule104AdjustXYWhenCellHigh.cachedlist.bysceneid(e.robot.info.sceneId)
            .flatMap { it.items }
            .filter {
                    r->
                    r.area.covers(e.cmd.shelvePositionX, e.cmd.shelvePositionY) &&
                        (r.h0 <= e.cmd.shelvePositionZ && e.cmd.shelvePositionZ <= r.h1)
            }
            .firstOrNull() ?: return

        // Z is shifted as well as X and Y, and because the command is changed in place the take
        // uses the adjusted values.
        e.cmd.shelvePositionX += rule.deltax
        e.cmd.shelvePositionY += rule.deltay
        e.cmd.shelvePositionZ += rule.deltaz
        logTakingBox(e, "dx=${rule.deltax.format(3)} " +
                "dy=${rule.deltay.format(3)} " +
                "dz=${rule.deltaz.format(3)}")

    }

    fun onPuttingBox(e: BeforePuttingBoxEvent) {
        if (e.cancelled)
            return
        // Uses the same first-match lookup as onTakingBox, applied to put commands.
        val rule = Rule104AdjustXYWhenCellHigh.cachedlist.bysceneid(e.robot.info.sceneId)
            .flatMap { it.items }
            .filter {
                    r->
                    r.area.covers(e.cmd.shelvePositionX, e.cmd.shelvePositionY) &&
                        (r.h0 <= e.cmd.shelvePositionZ && e.cmd.shelvePositionZ <= r.h1)
            }
            .firstOrNull() ?: return

        e.cmd.shelvePositionX += rule.deltax
        e.cmd.shelvePositionY += rule.deltay
        e.cmd.shelvePositionZ += rule.deltaz
        logPuttingBox(e, "dx=${rule.deltax.format(3)} " +
                "dy=${rule.deltay.format(3)} " +
                "dz=${rule.deltaz.format(3)}")

    }

    private fun logTakingBox(e: BeforeTakingBoxEvent, msg: Any) {
        // The box code is added to the method name, so each logged adjustment can be traced to its
        // box.
        log(e.robot.robotId, "onTakingBox ${e.boxcode}", msg)
    }

    private fun logPuttingBox(e: BeforePuttingBoxEvent, msg: Any) {
        log(e.robot.robotId, "onPuttingBox ${e.boxcode}", msg)
    }


}
