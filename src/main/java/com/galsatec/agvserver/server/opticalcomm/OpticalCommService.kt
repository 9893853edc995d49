/*
 * Delays robot chassis moves briefly after an order is created, when a scene rule covers the
 * robot's position. run raises afterRun, whose handler checks RCSEnv and only then hooks the
 * chassis-move and order-created events. Each new order replaces lastorder, and each move raises
 * beforeChasMoving, whose handler cancels the move while that order is younger than the matched
 * rule's seconds.
 */
package com.galsatec.agvserver.server.opticalcomm

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterOrderCreatedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.staticrules.rules.Rule81DelayMovingOnNewOrder
import com.galsatec.common.eventing.EventHelper
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

object OpticalCommService: Runnable {

    val runflag = AtomicBoolean(false)

    fun log(robotid:Long, method:String, msg: Any?) =
        InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)

    fun raise(e:String, vararg args:Any?) = EventHelper.raise(this, e, *args)

    override fun run() {
        // compareAndSet lets only the first call to run proceed, so later calls return without
        // hooking events again.
        if(!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    // handlers for raised events are found by their "<event>Then_<order>_" name
    fun afterRunThen_100_toCheckEnabled() {
        fun _log(msg: Any?) = InfluxLogger.log(InfluxTable.root, 0L, javaClass.simpleName, "toCheckEnabled", msg)
        if(!RCSEnv.enabled(javaClass.simpleName)) {
            _log("return enabled=false")
            return
        }
        toHookEvents()
    }

    fun toHookEvents() {
        EventBusService.hook(BeforeChasMovingEvent::class, this::onChasMoving)
        EventBusService.hook(AfterOrderCreatedEvent::class, this::onOrderCreated)
    }

    fun onChasMoving(e: BeforeChasMovingEvent) {
        fun _log(msg: Any?) = log(e.robot.robotId, "onChasMoving", msg)
        runCatching { raise("beforeChasMoving", e) }.onFailure { _log("WARNING ${it.message}") }
    }

    fun beforeChasMovingThen_100_toApplyRule81(e: BeforeChasMovingEvent) {
        fun _log(msg: Any?) = log(e.robot.robotId, "toApplyRule81", msg)
        if(e.cancelled) return
        val robot = e.robot
        val state = robot.robotstate()
        val x = state.posX
        val y = state.posY
        // Across this scene's rules, the first item whose area is empty or covers (x, y) wins;
        // with no match the move goes ahead.
        val rule = Rule81DelayMovingOnNewOrder.cachelist.bysceneid(robot.info.sceneId).flatMap { it.items }
            .firstOrNull { item -> item.area.isEmpty() || item.area.covers(x, y) } ?: return
        // Seconds are clamped to 1..3600, so 0 becomes 1 and 7200 becomes 3600; the log below
        // prints the unclamped value.
        val sec = rule.seconds.coerceIn(1L..3600L)
        val order = lastorder ?: return
        if(order.expired(Duration.ofSeconds(sec))) return
        // hold the move while the last order is younger than the rule's delay
        e.cancelled = true
        _log("delay ${rule.seconds} seconds")
    }

    /**
     * Written by onOrderCreated; while it is null, no move is delayed.
     */
    @Volatile var lastorder:OrderLog? = null

    fun onOrderCreated(e: AfterOrderCreatedEvent) {
        lastorder = OrderLog(e.billid)
    }
}
