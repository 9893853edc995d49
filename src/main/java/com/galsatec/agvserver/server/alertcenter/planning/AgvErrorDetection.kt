/*
 * Keeps, per robot, the recent times an error was reported and turns them into an on/off error
 * state. toAppendErrorLog records a timestamp; toScanErrorState checks each robot's timestamps
 * with toConfirmError and raises a PlanningErrorEvent only when a robot's state changes. Both
 * caches drop entries five days after their last write.
 */
package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

class AgvErrorDetection(

    val error_flag: PlanningErrors,

    val logger: (method: String, arg: Any?) -> Unit,

) {

    fun now(): Long {
        return Helpers.nanos()
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * Each robot keeps at most 16 timestamps; toAppendErrorLog puts the queue back after adding,
     * which renews its five-day expiry.
     */
    val cachedErrorLogs = CacheBuilder.newBuilder()
        .expireAfterWrite(5, TimeUnit.DAYS)
        .build<Long, SizeLimitedLinkedQueue<Long>>()

    /**
     * Confirmed when at least three timestamps fall strictly inside the last 15 seconds; reports
     * 20, 10, 5 and 1 seconds ago give three recent hits and confirm.
     */
    fun toConfirmError(q: SizeLimitedLinkedQueue<Long>): Boolean {
        val min_nanos = TimeUnit.SECONDS.toNanos(15L)
        val since = now() - min_nanos
        val latest = q.queue().filter { it > since }
        val min_hits = 3
        return latest.size >= min_hits
    }

    /**
     * True means the error was raised for that robot, false that it was cleared; a missing entry
     * counts as not raised.
     */
    val cachedErrorState = CacheBuilder.newBuilder()
        .expireAfterWrite(5, TimeUnit.DAYS)
        .build<Long, Boolean>()

    fun toScanErrorState() {

        val map = cachedErrorLogs.asMap()
        // The confirmation map is computed once, so both loops below judge every robot against the
        // same snapshot.
        val realmap = map
            .map {
                it.key to toConfirmError(it.value)
            }
            .toMap()

        realmap
            .forEach { (robotid, flag) ->
                val robot = RobotLsmService.get(robotid)
                // Robots unknown to RobotLsmService are skipped, leaving their cached state
                // unchanged.
                if (robot != null) {
                    if (flag) {
                        if (cachedErrorState.getIfPresent(robotid) != true) {
                            markError(robot)
                        }
                    } else {
                        if (cachedErrorState.getIfPresent(robotid) == true) {
                            clearError(robot)
                        }
                    }
                }
            }

        // clear robots still marked as in error that no longer have a confirmed error
        cachedErrorState.asMap()
            .forEach { (robotid, state) ->
                if (state == true && realmap[robotid] != true) {
                    val robot = RobotLsmService.get(robotid)
                    if (robot != null) {
                        clearError(robot)
                    }
                }
            }

    }

    fun toAppendErrorLog(robotid: Long) {
        val maxQueuedSize = 16
        val q = cachedErrorLogs[robotid, { SizeLimitedLinkedQueue(maxQueuedSize) }]
        q ?: return
        q.add(now())
        cachedErrorLogs.put(robotid, q)
    }

    private fun logScan(msg: Any?) {
        logger("toScanErrorState", msg)
    }

    /**
     * Marking raises the event with false and clearing with true; both carry an entry built from
     * the flag and its name plus the robot's current task id.
     */
    private fun markError(robot: SmartAgv2403) {
        val robotid = robot.robotId
        cachedErrorState.put(robotid, true)
        logScan("robot=$robotid flag=true")
        val err = ErrorEntryState(error_flag, error_flag.name)
        EventBusService.raise(
            PlanningErrorEvent(
                robotid,
                false,
                err,
                robot.taskid(),
            )
        )
    }

    private fun clearError(robot: SmartAgv2403) {
        val robotid = robot.robotId
        cachedErrorState.put(robotid, false)
        logScan("robot=$robotid flag=false")
        val err = ErrorEntryState(error_flag, error_flag.name)
        EventBusService.raise(
            PlanningErrorEvent(
                robotid,
                true,
                err,
                robot.taskid(),
            )
        )
    }

}
