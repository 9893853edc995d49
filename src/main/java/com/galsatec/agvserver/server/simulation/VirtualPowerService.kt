/*
 * Simulates a robot battery level in percent, derived from the scene's virtual time and the
 * mileage kept by VirtualMileageService. The first query for a robot picks a random starting level
 * and records the current time and mileage as its baseline. Later queries subtract the drain
 * accumulated since that baseline. Entries live in one map that is locked for each query.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rcs.service.timegear.VirtualTimeService
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlin.random.Random

object VirtualPowerService {

    data class PowerEntry(
        val robotid: Long,
        var poweroffset: Long,
        var powerlevel: Long,
        var timeoffset: Long,
        var mileoffset: Double,
    )

    // 100% power per 15 hours
    private val POWERDROPPERMILLIS = 100.0 / TimeUnit.HOURS.toMillis(15L)
    /**
     * One percent for every 100 meters travelled.
     */
    private val POWERDROPPERMETER = 0.01

    private val powermap = mutableMapOf<Long, PowerEntry>()

    private val random = Random(Helpers.now())

    init {
        MagicHelper.beans.put(this::class.java.simpleName, this)
    }

    @Volatile
    var enabled = false

    fun powerof(sceneid: Long, robotid: Long): Long {
        // While disabled, every robot reports 99 and no baseline entry is created.
        if (!enabled) {
            return 99
        }
        val time = VirtualTimeService.ofscene(sceneid)
        val time_offset = time.now()
        val mileage_offset = VirtualMileageService.metersof(robotid)
        synchronized(powermap) {
            val power_entry = powermap.get(robotid)
            if (power_entry != null) {
                // Example: 3 hours since the baseline gives a 20.0 drop, and 500 extra meters give
                // 5.0. The rounded total of 25 turns a start of 80 into 55.
                val power_drop_for_time = (time_offset - power_entry.timeoffset).coerceAtLeast(0L) * POWERDROPPERMILLIS
                val power_drop_for_meters = (mileage_offset - power_entry.mileoffset).coerceAtLeast(0.0) * POWERDROPPERMETER
                val power_drop = (power_drop_for_time + power_drop_for_meters).roundToLong()
                // Clamped to 0..100. poweroffset never changes, so the drain is always measured
                // from the first reading, not the last.
                val power_level = (power_entry.poweroffset - power_drop).coerceAtLeast(0L).coerceAtMost(100L)
                power_entry.powerlevel = power_level
                return power_level
            }
            // The upper bound of nextLong is exclusive, so starting levels fall in 50..99.
            val power_level = random.nextLong(50, 100)
            val new_power_entry = PowerEntry(robotid, power_level, power_level, time_offset, mileage_offset)
            powermap[robotid] = new_power_entry
            return new_power_entry.powerlevel
        }
    }

}
