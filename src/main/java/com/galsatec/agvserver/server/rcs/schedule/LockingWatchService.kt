/*
 * A singleton runnable that raises an "afterRun" event on its first run and hands out unique
 * locker strings. The strings carry a counter that starts from the current time.
 * afterRunThenBeginUnlockExpires starts a 10-second timer that calls a local REST path to unlock
 * expired entries, and logs the reply when rows were affected.
 */
package com.galsatec.agvserver.server.rcs.schedule

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.threading.ConcurrentLongAdder
import com.galsatec.common.timer.TimerService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

object LockingWatchService: Runnable {
    private var bRunFlag = false
    private val logger: Logger = LoggerFactory.getLogger(javaClass.simpleName)
    private fun info(msg: Any?) {
        if (logger.isInfoEnabled && msg != null)logger.info("<${javaClass.simpleName}> $msg")
    }

    private val sn = ConcurrentLongAdder(Helpers.now())

    private fun raise(e: String, vararg args: Any?) {
        info("raise $e")
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // A second call finds the flag already set and returns without raising the event again.
        if(bRunFlag)return
        bRunFlag = true
        raise("afterRun")
    }

    fun newLockerString(prefix: String): String {
        // The suffix is the value returned by sn.inc(), so the prefix "robot-5" gives "robot-5-"
        // followed by that number.
        return "$prefix-${sn.inc()}"
    }

    @Suppress("unused")
    fun afterRunThenBeginUnlockExpires() {
        info("afterRunThenBeginUnlockExpires")
        val busy = Mutable(false)
        // One busy flag is shared by every tick and handed to Helpers.launchwhenidle together with
        // toUnlockExpires.
        TimerService.timer(TimeUnit.SECONDS.toMillis(10)) {
            Helpers.launchwhenidle(busy, true) {
                toUnlockExpires()
            }
            true
        }
    }

    private fun toUnlockExpires(): Boolean {
        val path = "/v1/local/rest/rcs/service/LockingWatchService/toUnlockExpires"
        // A null reply skips logging; the map is logged only when ok is true and rowCount parses
        // to a number above zero.
        MagicHelper.api.get(path, emptyMap())?.let { o ->
            val map = o as Map<*, *>
            if (Helpers.isTrue(map["ok"])) {
                if (map["rowCount"].toString().toInt() > 0) {
                    info("toUnlockExpires, $map")
                }
            }
        }
        // Returns false whatever the reply was.
        return false
    }
}
