/*
 * Hands out one shared IZonePool per scene handle and key, building it on first request from the
 * IDs of the scene's points that pass a filter. Pools are cached in a map guarded by its own lock.
 * A 60-second timer raises "aftertimertick" events, and a clean pass drops pools whose scene had
 * no robot for three consecutive passes.
 */
package com.galsatec.agvserver.server.rcs.service.zonepool

import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit

object ZonePoolingService{

    data class ManagerEntry(val manager:IZonePool, val scenehandle:Long){ var idlecounter = 0 }

    private fun raise(e:String,vararg args:Any?){EventHelper.raise(this,e,*args)}
    private val items = mutableMapOf<String,ManagerEntry>()

    init { raise("afterinit") }

    fun ofscene(scene:SceneModel,zonetype:PointModelCode):IZonePool = byFilter(scene,zonetype.code){ it.modelcode == zonetype }

    fun byFilter(scene:SceneModel,key:String,pointFilter:(PointModel)->Boolean):IZonePool{
        // The key combines the scene handle with the caller's key, e.g. handle 7 and "charge"
        // gives "s=7,t=charge", so the same key in two scenes gets separate pools.
        val key = "s=${scene.handle},t=$key"
        synchronized(items) {
            val existing = items[key]
            if(existing != null) return existing.manager
            // Point IDs are read only when the pool is first created, so later changes to the
            // scene's points are not seen until the entry is cleaned.
            val zonelist = scene.pointMap.values.filter(pointFilter).map { it.pointId }
            val pool = ZonePoolImpl(zonelist)
            items[key] = ManagerEntry(pool,scene.handle)
            return pool
        }
    }

    fun afterinitthen_startcleantimer(){
        val intervalmillis = TimeUnit.SECONDS.toMillis(60)
        val busy=Mutable(false)
        TimerService.timer(intervalmillis){
            Helpers.launchwhenidle(busy) {
                raise("aftertimertick")
            }
            true
        }
    }

    fun aftertimertickthen_beginclean(){
        synchronized(items){
            // Copying to a list lets entries be removed from the map during the pass; isidle also
            // updates the counters of entries that are kept.
            items.toList().filter { (key,value) ->
                isidle(value.scenehandle,value)
            }.forEach {
                items.remove(it.first)
            }
        }
    }

    // counts consecutive ticks without any robot in the scene; idle after maxidlecount ticks
    private fun isidle(scenehandle:Long, entry:ManagerEntry):Boolean{
        if(RobotLsmService.any { it.scenemodel().handle == scenehandle }){
            // A robot in the scene resets the count, so the three empty passes must be consecutive
            // before the pool is evicted.
            entry.idlecounter = 0
        }else{
            entry.idlecounter++
        }
        val maxidlecount = 3
        return (entry.idlecounter >= maxidlecount)
    }

}
