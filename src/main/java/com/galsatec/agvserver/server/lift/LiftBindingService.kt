/*
 * Pairs robots with lifts in a file-backed list and guards every public call with a lock on this
 * object. The bind call keeps each robot and each lift in at most one pairing. Changing calls
 * first drop expired entries, and getBoundLift just skips them. Each step of init, bind and unbind
 * is logged to the root Influx table.
 */
package com.galsatec.agvserver.server.lift

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers

object LiftBindingService : ILiftBindingService {
    private val bindings = PersistList("lift-binding.json", LiftBindingLog::class.java)

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    }

    fun init() = synchronized(this) {
        bindings.removeIf { it.expired() }
        log("init", "${bindings.toList().size} valid bindings from ${bindings.filepath}")
    }

    override fun bind(robotId: Long, liftNo: Int) = synchronized(this) {
        bindings.removeIf { it.expired() }
        // The same pair bound again returns true without appending, so the original timestamp is
        // kept.
        if (bindings.toList().any { it.robotId == robotId && it.liftNo == liftNo }) {
            log("bind", "existing binding for robotId=$robotId liftNo=$liftNo")
            true
        } else if (bindings.toList().any { it.robotId == robotId || it.liftNo == liftNo }) {
            log("bind", "already binding for robotId=$robotId liftNo=$liftNo")
            false
        } else {
            bindings.append(LiftBindingLog(robotId, liftNo, Helpers.now()))
            log("bind", "bound liftNo=$liftNo for robotId=$robotId")
            true
        }
    }

    override fun unbind(robotId: Long, liftNo: Int) = synchronized(this) {
        bindings.removeIf { it.expired() }
        // Only the exact pair is removed, so unbind(5, 3) returns false while robot 5 holds lift
        // 2.
        val removed = bindings.removeIf { it.robotId == robotId && it.liftNo == liftNo }
        log("unbind", "robotId=$robotId liftNo=$liftNo removed=$removed")
        removed
    }

    override fun getBoundLift(robotId: Long) = synchronized(this) {
        // Returns -1 when the robot has no unexpired binding.
        bindings.toList().firstOrNull {
            it.robotId == robotId && !it.expired()
        }?.liftNo ?: -1
    }
}
