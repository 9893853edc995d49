/*
 * Simulates lift calls in memory. call keeps one LiftState per lift number in a concurrent map,
 * creating it at floor 0 with every door UNKNOWN, and returns that same object at once. GOTO, OPEN
 * and CLOSE hand a lambda to scheduleChange, which runs it later on one daemon thread, so callers
 * see the result only by calling again; STATUS just refreshes the timestamp. force can override
 * whether the mock counts as enabled.
 */
package com.galsatec.agvserver.server.lift

import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.model.lift.DoorStatus
import com.galsatec.agvserver.server.pubsub.model.lift.DoorStatusItem
import com.galsatec.agvserver.server.pubsub.model.lift.LiftActions
import com.galsatec.agvserver.server.pubsub.model.lift.LiftDoors
import com.galsatec.common.Helpers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.random.Random

object MockLiftCallService : ILiftCallService {
    /**
     * Environment setting keyed by the object's simple class name, used only when the force mode
     * is AUTO.
     */
    private val _enabled = RCSEnv.enabled(this::class.java.simpleName)
    private val states = ConcurrentHashMap<Int, LiftState>()
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "mock-lift-delay").apply { isDaemon = true }
    }
    /**
     * Volatile so a mode set by force on one thread is seen by enabled on others.
     */
    @Volatile
    private var _forceMode: MockForceMode = MockForceMode.AUTO

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, method, msg)
    }

    fun enabled(): Boolean = when (_forceMode) {
        MockForceMode.ON -> true
        MockForceMode.OFF -> false
        MockForceMode.AUTO -> _enabled
    }

    fun force(mode: MockForceMode) {
        _forceMode = mode
    }

    override fun call(liftNo: Int, floorNo: Int, door: LiftDoors, action: LiftActions): LiftState? {
        // computeIfAbsent creates at most one state per lift even under concurrent first calls;
        // later calls and scheduled changes mutate that shared instance.
        val state = states.computeIfAbsent(liftNo) {
            LiftState(
                it,
                0,
                LiftDoors.entries.map { d -> DoorStatusItem(d.code, DoorStatus.UNKNOWN) }
            )
        }

        when (action) {
            // The log text records the floor known when the call is made, e.g. 2>5, not the floor
            // when the change runs.
            LiftActions.GOTO -> scheduleChange(liftNo, "$action ${state.floorNo}>$floorNo") {
                // Doors reset to CLOSED only when the floor actually changes; a GOTO to the
                // current floor just refreshes the timestamp.
                if (state.floorNo != floorNo) {
                    state.floorNo = floorNo
                    state.doors = LiftDoors.entries.map { DoorStatusItem(it.code, DoorStatus.CLOSED) }
                }
                state.lastUpdateNanos = Helpers.nanos()
            }

            LiftActions.OPEN -> scheduleChange(liftNo, "$action ${state.floorNo}:$door") {
                updateDoor(state, door, DoorStatus.OPENED)
                state.lastUpdateNanos = Helpers.nanos()
            }

            LiftActions.CLOSE -> scheduleChange(liftNo, "$action ${state.floorNo}:$door") {
                updateDoor(state, door, DoorStatus.CLOSED)
                state.lastUpdateNanos = Helpers.nanos()
            }

            LiftActions.STATUS -> {
                state.lastUpdateNanos = Helpers.nanos()
            }
        }
        return state
    }

    // Runs the change after a random delay of 3 to 10 seconds.
    private fun scheduleChange(liftNo: Int, action: String, change: () -> Unit) {
        // nextLong excludes its upper bound, so 10_001 lets the delay reach 10 000 ms.
        val delayMs = Random.nextLong(3_000L, 10_001L)
        log("scheduleChange", "liftNo=$liftNo action=$action delay=${delayMs}ms")
        scheduler.schedule(Runnable { change() }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun updateDoor(state: LiftState, door: LiftDoors, status: DoorStatus) {
        val nextItem = DoorStatusItem(door.code, status)
        val idx = state.doors.indexOfFirst { it.name == door.code }
        // Builds a new list and reassigns it rather than editing the old one; a door with no
        // matching item is appended at the end.
        state.doors = if (idx >= 0) {
            state.doors.toMutableList().apply { set(idx, nextItem) }
        } else {
            state.doors + nextItem
        }
    }
}
