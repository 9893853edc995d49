/*
 * Keeps an enabled flag for each charging-area pole, stored in the charging_poles_enabling table
 * and cached in items. toReloadConfig refreshes the cache, and enable writes a row then reloads.
 * isEnabled reads only the cache, so a pole without a row counts as enabled. getPoleList joins map
 * locations with those cached flags.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import java.time.Duration

object ChargingPolesEnablingService : ServiceBase() {
    /**
     * Replaced as a whole on each successful reload; volatile so readers on other threads see the
     * new list.
     */
    @Volatile var items:List<PoleEnablingConfig> = listOf()

    fun log(method : String, msg:Any?="called"){ InfluxLogger.log(InfluxTable.root,0L,ChargingPolesEnablingService::class.java.simpleName, method, msg) }

    /**
     * Hands TimerService a 30-second timer that runs toReloadConfig through Helpers.runAndCatch.
     */
    fun afterRunThen_100_toStartReload(){
        TimerService.timer(Duration.ofSeconds(30).toMillis()) {
            Helpers.runAndCatch(::toReloadConfig)
            true
        }
    }

    fun toReloadConfig(){
        fun _log(msg:Any?) = log("toReloadConfig", msg)
        var r = runCatching {
            val db = IWoodORM.instance().context()
            db.table("charging_poles_enabling c")
                .selectList("c.*", PoleEnablingConfig::class.java)

        }
        r.onFailure {
            _log("WARNING ${it.message}")
            // This returns from toReloadConfig itself, so a failed query keeps the previous items
            // instead of clearing them.
            return
        }
        this.items = r.getOrNull() ?: listOf()
    }

    fun getPoleList() : List<PoleEnablingState> {
        fun _log(msg:Any?) = log("getPoleList", msg)
        var r = runCatching {
            val db = IWoodORM.instance().context()
            // Only locations whose model code is charging-area are returned, ordered by scene,
            // then pos_y descending, then pos_x.
            db.sql("""select
    a.location_id as locid,
    a.location_name as locname,
    a.scene_id as sceneid,
    a.pos_x as posx,
    a.pos_y as posy,
    s.scene_name as scenename
from 
    map_location a
    join map_location_model m on a.model_id=m.model_id
    join map_scene s on a.scene_id=s.scene_id
where
    m.model_code='charging-area'
order by
    s.scene_id,
    a.pos_y desc, 
    a.pos_x """
            ).getList(PoleEnablingState::class.java)
        }
        r.onFailure {
            _log("WARNING ${it.message}")
        }
        // A failed query yields an empty list rather than an exception.
        var ret = r.getOrNull() ?: listOf()
        ret.onEach {
            it.enabled = isEnabled(it.locid)
        }
        return ret

    }

    fun enable(locid:Long,flag:Boolean){
        fun _log(msg:Any?) = log("toReloadConfig", msg)
        _log("locid=$locid flag=$flag")
        var r = runCatching {
            val db = IWoodORM.instance().context()
            // Updates the existing row for this locid, otherwise inserts one.
            var existFlag = db.table("charging_poles_enabling").whereEq("locid",locid).selectCount()
            if( existFlag > 0 ) {
                db.table("charging_poles_enabling").whereEq("locid",locid).update {
                    it.set("enabledflag", flag)
                }
            } else {
                db.table("charging_poles_enabling").whereEq("locid",locid).insert {
                    it.set("locid",locid)
                    it.set("enabledflag",flag)
                }
            }
        }
        r.onFailure {
            _log("WARNING ${it.message}")
        }
        // Runs even if the write failed, so the cache matches whatever the table now holds.
        toReloadConfig()
    }

    fun isEnabled(locid:Long):Boolean{
        return items.firstOrNull { it.locid==locid }?.enabledflag ?: true
    }
}
