/*
 * Caches one space manager and one V3 space calculator per scene handle, creating each lazily
 * under a lock on its own map. Initialization raises an afterinit event through EventHelper. The
 * cleaning timer raises aftertimertick every 30 seconds, and the cleanup drops every cached entry
 * whose scene no robot in RobotLsmService still uses.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.realsta.spaces.ISpaceCalculatorV3
import com.galsatec.agvserver.server.rcs.realsta.spaces.ISpaceManager
import com.galsatec.agvserver.server.rcs.realsta.spaces.SpaceCalculatorV3Impl
import com.galsatec.agvserver.server.rcs.realsta.spaces.SpaceManagerImpl
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit

object Spaces {

    /**
     * Keyed by scene handle, and this map is also the lock that guards it.
     */
    private val items = mutableMapOf<Long, ISpaceManager>()
    private val itemsv3=mutableMapOf<Long, ISpaceCalculatorV3>()

    init {
        raise("afterinit")
    }

    /**
     * Gets or creates the manager under the items lock, so concurrent callers for one handle
     * receive the same instance.
     */
    fun getSpaceManagerV1(scene: SceneModel): ISpaceManager {
        synchronized(items){
            var item = items[scene.handle]
            if (item == null) {
                item = SpaceManagerImpl(scene)
                items[scene.handle] = item
            }
            return item
        }
    }

    fun getSpaceCalculatorV3(scene: SceneModel): ISpaceCalculatorV3 {
        synchronized(itemsv3){
            var item=itemsv3[scene.handle]
            if(item==null){
                item=SpaceCalculatorV3Impl(scene)
                itemsv3[scene.handle]=item
            }
            return item
        }
    }

    private fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * The callback returns true on every tick, and the same locker is passed to launchwhenidle
     * each time.
     */
    fun afterinitthen_100_startcleaningtimer(){
        val locker= Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(30)) {
            Helpers.launchwhenidle(locker){
                raise("aftertimertick")
            }
            true
        }
    }

    /**
     * delmap keeps a scene that appears in both caches from being removed and logged twice, and
     * one decision drops the handle from both maps.
     */
    fun aftertimertickthen_100_toCleanUselessScenes(){
        val delmap= mutableMapOf<Long, SceneModel>()
        // Both locks are held while items and itemsv3 are read and changed.
        synchronized(items){
        synchronized(itemsv3){
            val scenes=items.values.map { it.scene }+itemsv3.values.map { it.scene }
            scenes.forEach { scene ->
                if(!isuseful(scene)&&!delmap.containsKey(scene.handle)){
                    delmap[scene.handle]=scene
                    items.remove(scene.handle)
                    itemsv3.remove(scene.handle)
                }
            }
        }
        }
        // Logging runs after the locks are released.
        delmap.values.forEach { scene ->
            logCleanup("removing handle=${scene.handle} sceneid=${scene.info.sceneId} scenename=${scene.info.sceneName}")
        }
    }

    /**
     * A scene counts as useful while any robot's scene model has the same handle.
     */
    private fun isuseful(scene: SceneModel): Boolean{
        return RobotLsmService.any { it.scenemodel().handle==scene.handle }
    }

    private fun logCleanup(msg:Any?){
        info("toCleanUselessScenes",msg)
    }

    private fun info(method:String,msg:Any?){
        InfluxLogger.log(InfluxTable.root,robotid=0,
            this::class.java.simpleName,method,msg)
    }
}
