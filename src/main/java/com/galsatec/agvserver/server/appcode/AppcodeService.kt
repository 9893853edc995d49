/*
 * Raises an "afterrun" event on its first run and can look up the "appcode" value in system
 * configuration to log it.
 */
package com.galsatec.agvserver.server.appcode

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.sysconfig.ISysConfigDataService
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object AppcodeService : Runnable {
    private fun info(method : String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root,0,this::class.java.simpleName,method, msg)
    private
    fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)
    private
    val runflag = AtomicBoolean(false)
    override fun run() {
        // The compare-and-set lets only the first call through, so repeated or concurrent runs
        // return without raising the event again.
        if (!runflag.compareAndSet(false, true)) return

        raise("afterrun")
    }
    fun afterrunthen_100_loadappcode()  {
         afterrunthen_100_loadappcode_log("appcode="+appcode())
    }
      /**
       * Keys are matched in lower case, so "AppCode" counts too; null keys never match, and no
       * match yields null.
       */
      fun appcode():String? = ISysConfigDataService.Companion.instance().loadall().filter{it->it.key?.lowercase()=="appcode"}.map { it.value }.firstOrNull()

    //================= log ==================================================================

    private fun afterrunthen_100_loadappcode_log(msg : Any?) = info("loadappcode",msg)
}
