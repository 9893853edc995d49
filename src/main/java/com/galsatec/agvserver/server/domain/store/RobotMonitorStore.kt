/*
 * Keeps the latest RobotMonitor for each robot id with no expiry. save replaces a whole monitor.
 * present creates or updates one field by field from a trace item. Both writers lock robotMap, so
 * present's read, create and update steps never interleave with save. get reads without the lock
 * and can see a monitor that present is partway through updating.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.RobotMonitor
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.service.debug.TraceItem
import java.util.concurrent.ConcurrentHashMap

object RobotMonitorStore {
    private val robotMap = ConcurrentHashMap<Long, RobotMonitor>()

    fun save(monitor: RobotMonitor){
        synchronized(robotMap) {
            robotMap[monitor.robotId] = monitor
        }
    }

    operator fun get(robotId: Long): RobotMonitor?{
        return robotMap[robotId]
    }

    fun saveRobotState(state:RobotState):Boolean{
        val monitor = RobotMonitor.of(state)

        save(monitor)

        // Always true; the result carries no failure.
        return true
    }

    fun present(log:TraceItem){
        synchronized(robotMap) {
            var monitor = robotMap[log.robotid.toLong()]

            if (monitor == null)
                // The new monitor is stored and also assigned to monitor, so the field updates
                // below apply to the stored object.
                robotMap[log.robotid.toLong()] = RobotMonitor().also {
                    monitor = it
                }

            monitor?.posX = log.x
            monitor?.posY = log.y
            // Overwrites robotId even on an existing monitor, keeping it equal to its map key.
            monitor?.robotId = log.robotid.toLong()
            monitor?.taskid = log.taskid
            monitor?.stackingState = log.stacking
            monitor?.chasOrientation = log.angle.toDouble()
        }
    }
}
