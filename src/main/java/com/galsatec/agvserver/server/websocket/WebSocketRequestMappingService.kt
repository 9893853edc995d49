/*
 * Remembers which peer ID a serial number belongs to and forgets entries once they are 60 seconds
 * old. set replaces any entry for the same sn and restarts its clock. get still returns entries
 * that have expired but have not yet been swept. Creating the object raises afterInit
 * asynchronously, and afterInitThenBeginCleanTimer starts a 10-second timer that sweeps expired
 * entries.
 */
package com.galsatec.agvserver.server.websocket

import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.threading.ConcurrentIntAdder
import com.galsatec.common.timer.TimerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object WebSocketRequestMappingService {
    
    data class Entry(
        val sn: Long,
        val peerID: String,
        val timeoutSeconds: Long = 60L,
        val timestamp: Long = Helpers.now())
    {
        /**
         * Example: an entry stamped at 1000 ms with the 60 s default expires from 61000 ms onward.
         */
        fun expired() =
            (Helpers.now() - timestamp) >= TimeUnit.SECONDS.toMillis(timeoutSeconds)
    }

    private val map = ConcurrentHashMap<Long, Entry>()
    private val bTimerFlag = ConcurrentIntAdder(0)

    init{
        Helpers.launch {
            raise("afterInit")
        }
    }

    private fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    fun set(sn: Long, peerID: String) {
        map[sn] = Entry(sn, peerID)
    }

    fun get(sn: Long): String? {
        val item = map[sn] ?: return null
        return item.peerID
    }

    fun afterInitThenBeginCleanTimer() {
        // Each call bumps the counter, so only the timer started last passes the check below.
        val timerID = bTimerFlag.inc()
        val b = Mutable(false)
        TimerService.timer(
            TimeUnit.SECONDS.toMillis(10L)
        ) onTimer@{
            // a newer timer supersedes this one
            if (timerID != bTimerFlag.get()) return@onTimer false
            Helpers.launchwhenidle(b) { handleCleanExpiredEntries() }
            return@onTimer true
        }
    }

    private fun handleCleanExpiredEntries() {
        // filterValues builds a separate map first, so keys are removed from the live map without
        // iterating it directly.
        val expiredEntries = map.filterValues { it.expired() }
        expiredEntries.forEach { map.remove(it.key) }
    }
}
