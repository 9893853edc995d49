/*
 * Keeps a set of reversed-direction path keys for each robot id and answers which keys a planning
 * robot must avoid. applyPathList replaces a robot's set, appendReservedList adds to it,
 * removePastPaths drops keys for given paths and removeByRobotId empties it. filterLockedPaths
 * unions the sets of eligible other robots. Every access to lockers happens inside
 * synchronized(lockers).
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.staticrules.rules.Rule38PrelockingDirection

class PathLimitationContext {
    /**
     * The robot is fixed when the entry is first created, so later apply or append calls with
     * another PathUser of the same id keep the original one.
     */
    data class LockerEntry(val robot: PathUser, @Volatile var excluded: MutableSet<Long> = mutableSetOf())

    val lockers = mutableMapOf<Long, LockerEntry>()

    private fun info(robotid: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
    }

    fun removePastPaths(robotid: Long, pathlist: Collection<PathModel>) {
        // Keys are built in the same reversed way as in applyPathList so that they match the
        // stored ones; keys that are not present and unknown robot ids are ignored.
        val reversedset = pathlist.map { Rule38PrelockingDirection.keyof(it.dst.pointId, it.src.pointId) }.toSet()
        val lastdst = pathlist.lastOrNull()?.dst?.pointId
        logRemovePastPaths(robotid, "until $lastdst")
        synchronized(lockers) {
            lockers[robotid]?.excluded?.removeAll(reversedset)
        }
    }

    fun removeByRobotId(robotid: Long) {
        logRemoveByRobotId(robotid, "called")
        synchronized(lockers) {
            lockers[robotid]?.excluded?.clear()
        }
    }

    fun applyPathList(locker: PathUser, pathlist: Collection<PathModel>) {
        // keys of the reverse direction (dst -> src) of each path
        val deniedpl = pathlist.map { Rule38PrelockingDirection.keyof(it.dst.pointId, it.src.pointId) }.toMutableList()
        synchronized(lockers) {
            val deniedset = deniedpl.toMutableSet()
            val entry = lockers[locker.robotid]
            if (entry != null) entry.excluded = deniedset
            else lockers[locker.robotid] = LockerEntry(locker, deniedset)
        }
        logApplyPathList(locker, "denied=$deniedpl")
    }

    fun appendReservedList(locker: PathUser, pathlist: List<PathModel>) {
        val deniedset = pathlist.map { Rule38PrelockingDirection.keyof(it.dst.pointId, it.src.pointId) }.toMutableSet()
        synchronized(lockers) {
            val entry = lockers[locker.robotid]
            if (entry != null) entry.excluded = (entry.excluded + deniedset).toMutableSet()
            else lockers[locker.robotid] = LockerEntry(locker, deniedset)
        }
    }

    fun filterLockedPaths(locker: PathUser): Set<Long> {
        val lockerPriority = locker.priority()
        synchronized(lockers) {
            val entries = lockers.values
                .filter { it.robot.dutyflag() == RobotDutyFlag.UTILIZED && it.robot.priority() < lockerPriority }
            val filteredEntries = entries.flatMap { it.excluded }.toSet()
            return filteredEntries
        }
    }

    private fun logRemovePastPaths(robotid: Long, msg: Any?) {
        info(robotid, "removePastPaths", msg)
    }

    private fun logRemoveByRobotId(robotid: Long, msg: Any?) {
        info(robotid, "removeByRobotId", msg)
    }

    private fun logApplyPathList(locker: PathUser, msg: Any?) {
        info(locker.robotid, "applyPathList", msg)
    }
}
