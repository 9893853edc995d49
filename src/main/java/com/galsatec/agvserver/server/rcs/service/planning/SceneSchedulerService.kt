/*
 * Keeps one scheduler per scene id and disposes schedulers whose scene is gone from the map_scene
 * table. Object init raises "afterinit". The 10-second timer raises "aftertimerticked". The
 * cleanup loads the scene list, then removes and disposes every cached scheduler whose id is not
 * in it.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object SceneSchedulerService
{
    fun log(method:String,msg:Any?)
    {
        val tag:String = SceneSchedulerService::class.java.simpleName
        InfluxLogger.log(InfluxTable.root, 0, tag, method, msg)
    }

    fun raise(e:String,vararg args : Any)
    {
        EventHelper.raise(this,e,*args)
    }

    // Scene id to scheduler, filled by ofscene and pruned by the cleanup.
    private val items = ConcurrentHashMap<Long,ISceneScheduler>()

    init
    {
        raise("afterinit")
    }

    // Lookup and insert share one lock on items, so concurrent callers for the same id get the
    // same scheduler; the cleanup removes entries without taking this lock.
    fun ofscene(sceneid:Long): ISceneScheduler =
        synchronized(items) {
            items[sceneid] ?: SceneSchedulerImplV3(sceneid).also {
                items[sceneid] = it
            }
        }


    fun afterinitthen_100_startcleaningtimer()
    {
        // Created once and shared by every tick, since launchwhenidle receives the same flag each
        // time.
        val isBusy = Mutable(false)

        TimerService.timer(TimeUnit.SECONDS.toMillis(10)) {

            Helpers.launchwhenidle(isBusy) {
                raise("aftertimerticked")
            }

            true
        }
    }

    fun afterinitthen_200_registerbean()
    {
        // Stored under the key "SceneSchedulerService".
        MagicHelper.beans[this::class.java.simpleName] = this
    }

    fun aftertimertickedthen_100_toCleanUnusedScenes()
    {
        fun log(msg:Any?) = log("toCleanUnusedScenes",msg)

        val optionalScenes = toLoadSceneList()
        // An empty Optional means loading failed, so nothing is disposed and a database error
        // cannot empty the map.
        if (optionalScenes.isEmpty)
        {
            log("WARNING scenelist.isEmpty")
            return
        }

        val scenelist = optionalScenes.get()
        log("scenelist=${scenelist.map { "${Long::class.java.simpleName} $it" }}")

        // schedulers whose scene is no longer in the scene list
        val dellist = items.values
            .toTypedArray()
            .filter { s->
            scenelist.none { e->e==s.sceneid() }
        }

        log("dellist=${dellist.map { it.sceneid() }} scenelist=${scenelist}")

        // Each dispose has its own try, so one failure does not stop the remaining scenes.
        dellist.forEach { s->
            try
            {
                log("dispose scene=${s.sceneid()}")
                // The two-argument remove only deletes the entry if it still maps to this exact
                // scheduler.
                items.remove(s.sceneid(), s)
                s.dispose()
            }
            catch(ex:Throwable)
            {
                log("WARNING ${ex.message}")
                ex.stackTrace.take(5).forEach { log(it) }
            }
        }
    }

    // Returns empty on any Throwable, including the !! on a null query result.
    fun toLoadSceneList():Optional<List<Long>>
    {
        fun log(msg:Any?) = log("toLoadSceneList",msg)

        try
        {
            val db = IWoodORM.instance().context()
            // Scene 0 is always added, so its scheduler is never disposed; for example, table ids
            // [3,0] become [3,0,0] and then distinct gives [3,0].
            val defaultlist = listOf(0L)
            return db.table("map_scene s")
                .selectArray<Long>("s.scene_id")!!
                .plus(defaultlist)
                .distinct()
                .also { list->
                    log("scenelist=$list")
                }
                .let { Optional.of(it) }
        }
        catch(ex:Throwable)
        {
            log("WARNING ${ex.message}")
            ex.stackTrace.take(5).forEach { log(it) }
            return Optional.empty()
        }
    }
}
