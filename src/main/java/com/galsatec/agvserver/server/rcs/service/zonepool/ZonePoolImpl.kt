/*
 * Keeps a fixed set of zones in memory and binds each zone to at most one robot. Every operation
 * synchronizes on the zone map, so binds, frees and queries never interleave. A zone counts as
 * busy only while its robot id is positive and its validator returns true. Once the validator
 * returns false, the zone reads as free again and another robot may bind it. Zone ids not passed
 * to the constructor are never added, and binding one returns false.
 */
package com.galsatec.agvserver.server.rcs.service.zonepool

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable

class ZonePoolImpl (zonelist: List<Long>) : IZonePool
    {

        // Robot id 0 means unbound; the validator is evaluated again on every check, so busy state
        // can change without any call to the pool.
        data class ZoneEntry(
            val zoneid: Long,
            var robotid: Long,
            var validator: () -> Boolean,
        ) {
            fun isbusy(): Boolean = robotid > 0L && isvalid()

            fun isfree(): Boolean = !isbusy()

            fun isvalid(): Boolean = validator()

            fun isexpired(): Boolean = !isvalid()
        }


        private val zoneitems = mutableMapOf<Long, ZoneEntry>().also {
            for (zoneid in zonelist) {
                // Entries start unbound with fnFALSE, so they read as free until bind installs a
                // validator.
                it[zoneid] = ZoneEntry(zoneid, 0L, IZonePool.fnFALSE)
            }
        }

        private fun info (robotId: Long, method: String, msg: Any? = "called") {
            InfluxLogger.log(
                InfluxTable.robot,
                robotId,
                this::class.java.simpleName,
                method,
                msg,
            )
        }

        override fun bind(robotid: Long, zoneid: Long, cause: String?, validator: () -> Boolean): Boolean {
            synchronized(zoneitems) {
                val zonepart = zoneitems[zoneid] ?: return false
                // An expired binding by another robot does not block; binding the same robot again
                // only replaces the validator.
                if (zonepart.isbusy() && zonepart.robotid != robotid) {
                    return false
                }
                // a robot holds one zone at a time: release its previous zones before taking this one
                if (zonepart.robotid != robotid) {
                    zoneitems.filter { it.value.robotid == robotid }
                        .forEach { it.value.robotid = 0L }
                    zonepart.robotid = robotid
                }
                zonepart.validator = validator
                info(robotid, "bind", "true zoneid=$zoneid cause=$cause")
                return true
            }
        }

        override fun isbinding(robotid: Long, zoneid: Long): Boolean {
            synchronized(zoneitems) {
                val zonepart = zoneitems[zoneid] ?: return false
                return zonepart.robotid == robotid && zonepart.isvalid()
            }
        }

        override fun free(robotid: Long, cause: String?) {
            // Zone ids are collected under the lock so the log call runs after the lock is
            // released.
            val zl = ArrayList<Long>()
            synchronized(zoneitems) {
                val zonelist = zoneitems.filterValues { it.robotid == robotid }
                if (zonelist.isEmpty()) {
                    return
                }
                zl.addAll(zonelist.keys)
                zoneitems.filterValues { it.robotid == robotid }
                    .forEach {
                        it.value.robotid = 0L
                        it.value.validator = IZonePool.fnFALSE
                    }
            }
            if (zl.isNotEmpty()) {
                info(robotid, "free", "cause=$cause zonelist=$zl")
            }
        }

        override fun parkable(): Boolean {
            synchronized(zoneitems) {
                return zoneitems.any { it.value.isfree() }
            }
        }

        override fun freezonelist(robotid: Long): List<Long> {
            synchronized(zoneitems) {
                // Example: robot 5 validly holds zone 2 and robot 7 validly holds zone 3;
                // freezonelist(5) returns the free zones plus 2, but not 3.
                return zoneitems.filter { it.value.isfree() || it.value.robotid == robotid }.keys.toList()
            }
        }

        override fun getbindingzone(robotid: Long): Long {
            synchronized(zoneitems) {
                // The validator is not checked here, so an expired binding still reports its zone;
                // 0 means no zone.
                return zoneitems.values.firstOrNull { it.robotid == robotid }?.zoneid ?: 0L
            }
        }

    }
