/*
 * Scans the jobs of the configured scenes through a magic REST endpoint, once when the switch is
 * turned on and then on a one-minute timer while it stays on. The object signals its progress by
 * raising events: afterinit at construction, afterenabled when the switch flips to true, and
 * aftertimerticked from the timer. The then_ methods are named after those events. Each scan only
 * logs its outcome and returns nothing to its caller.
 */
package com.galsatec.agvserver.server.rcs.service.debug

import com.galsatec.agvserver.server.logging.trace.TraceLogger
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.magic.MagicInvoker
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit

/** 定时扫描任务：开关打开时，每分钟调用一次 magic 接口扫描 sceneidlist 下的任务 */

object AutogentaskService {

    private fun info(method: String, msg: Any?) = TraceLogger.info(this, method, msg)

    private fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)

    /** enabled 是程序内开关打开和关闭 */
    @Volatile
    var enabled: Boolean = false
        set(value) {
            // Setting the same value again returns early, so afterenabled is raised only on a real
            // change to true.
            if (field == value) return
            field = value
            info("enabled", "set $value")
            if (value) raise("afterenabled")
        }

    init {
        raise("afterinit")
    }

    /** sceneidlist 是用来扫描哪些 scene 下面的任务 */
    @Volatile
    var sceneidlist = mutableListOf<Long>()

    fun afterinitthen_starttimer() {
        val periodmillis = TimeUnit.MINUTES.toMillis(1)
        // A single busy flag lives for the whole timer and is handed to the launchwhenidle call on
        // every tick.
        val busy = Mutable(false)
        TimerService.timer(periodmillis) {
            // Disabled ticks skip the launch but return true like enabled ones, so enabled is
            // checked again on every tick.
            if (!enabled) return@timer true
            Helpers.launchwhenidle(busy, true) {
                raise("aftertimerticked")
            }
            return@timer true
        }
    }

    fun aftertimertickedthen_scanjobs() {
        scanjobs()
    }

    fun afterenabledthen_scanjobs() {
        scanjobs()
    }

    private fun scanjobs() {
        // An empty list is logged and the scan ends before any remote call is made.
        if (AutogentaskService.sceneidlist.isEmpty()) {
            scanjobs_log("sceneidlist is empty")
            return
        }

        val magicpath = "/v1.1/api/rest/rcs/debug/autogen-scene-jobs"
        val r = runCatching {
            // The ids are joined with commas, for example [3, 7] becomes "3,7".
            val sceneidstring = AutogentaskService.sceneidlist.joinToString(",")
            scanjobs_log("calling $magicpath sceneidstring=$sceneidstring")
            MagicInvoker.execute("GET", magicpath, mapOf("sceneidstring" to sceneidstring))
        }
        // runCatching catches any exception from the call, which is logged with its stack trace
        // and ends the scan.
        if (r.isFailure) {
            scanjobs_log("failed call $magicpath")
            val e = r.exceptionOrNull()
            scanjobs_log(e?.stackTraceToString())
            return
        }
        val result = r.getOrNull()
        // Only null and Map results are handled; a result of any other type falls through the when
        // without being logged.
        when {
            result == null -> {
                scanjobs_log("result is null")
                return
            }

            result is Map<*, *> -> {
                // A map whose ok entry Helpers.isTrue rejects logs only its msg; a passing map is
                // logged in full as JSON.
                if (!Helpers.isTrue(result["ok"])) {
                    scanjobs_log("result is false, msg=${result["msg"]}")
                    return
                }
                scanjobs_log(MagicHelper.gson.toJson(result))
            }
        }
    }

    private fun scanjobs_log(msg: Any?) = info("scanjobs", msg)

}
