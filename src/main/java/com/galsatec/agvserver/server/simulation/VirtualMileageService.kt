/*
 * Keeps a running total of meters travelled for each robot in one process-wide map. Each read and
 * each addition locks that map, so calls from different threads cannot interleave.
 */
package com.galsatec.agvserver.server.simulation

object VirtualMileageService {

    data class MileageEntry(val robotid: Long, var totalmeters: Double)

    private val robotmap = mutableMapOf<Long, MileageEntry>()

    /**
     * Reading an unknown robot stores a zero entry and returns 0.0, so later plus calls add onto
     * it.
     */
    fun metersof(robotid: Long): Double {
        synchronized(robotmap) {
            val entry = robotmap.get(robotid)
            if (entry != null) {
                return entry.totalmeters
            }
            val newentry = MileageEntry(robotid, 0.0)
            robotmap[robotid] = newentry
            return newentry.totalmeters
        }
    }

    /**
     * The first call for a robot creates its entry holding exactly the given meters. Negative
     * amounts are not rejected and lower the total.
     */
    fun plus(robotid: Long, meters: Double) {
        synchronized(robotmap) {
            val entry = robotmap.get(robotid)
            if (entry == null) {
                robotmap[robotid] = MileageEntry(robotid, meters)
            } else {
                entry.totalmeters += meters
            }
        }
    }


}
