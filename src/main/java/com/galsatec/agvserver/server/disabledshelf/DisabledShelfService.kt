/*
 * Keeps an in-memory map of disabled shelves by shelf id. The map is filled from the DAO at start,
 * refreshed on a timer, and updated by disable and remove only after their database calls succeed.
 * A hook on BeforeFilteringTaskList2Event uses the map to drop from a robot's bill list every task
 * bound to a disabled shelf of the same scene, and raises a live alert when it does. Every map
 * access locks on the map itself, so the timer, the hook and the public calls can run on different
 * threads.
 */
package com.galsatec.agvserver.server.disabledshelf

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList2Event
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object DisabledShelfService : ServiceBase() {
    private fun info(method : String, msg : Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this@DisabledShelfService.javaClass.simpleName, method, msg)
    }


    private val gDisabledShelfMap = LinkedHashMap<Long, ShelfInfo>()
    /**
     * Maps task id to shelf ids. An entry expires one hour after its last read or write, so while
     * a task keeps being checked, its shelf list is not reloaded from the database.
     */
    val gTaskShelfCache :  Cache<Long, List<Long>> = CacheBuilder.newBuilder()
        .expireAfterAccess(1, TimeUnit.HOURS)
        .build()

    @Suppress("unused")
    fun afterRunThen_100_registerBean()
    {
        MagicHelper.beans[this@DisabledShelfService.javaClass.simpleName] = this
    }
    @Suppress("unused")
    fun afterRunThen_200_loadAllDisabledShelves()
    {
        // Fills the map once right away; the timer then refreshes it 15 seconds later and every 30
        // seconds after that.
        toLoadAllDisabledShelfList()
        val gDelayMillis  = TimeUnit.SECONDS.toMillis(15L)
        val gPeriodMillis = TimeUnit.SECONDS.toMillis(30L)

        TimerService.timer(gDelayMillis, gPeriodMillis) {
            toLoadAllDisabledShelfList()
            true
        }
    }
    fun toLoadAllDisabledShelfList()
    {
        // Any DAO error, including a missing DAO bean, is caught here, so this call never throws.
        val result = runCatching {
            val dao = IDisabledShelfDAO.instance()
            dao.loadAllDisabledShelves()
        }
        if (result.isFailure) {
            // log the message and the top of the stack trace
            result.exceptionOrNull()?.let {
                toLoadAllDisabledShelfList_log("WARNING ${it.message}")
                it.stackTrace.take(5).forEach { element -> toLoadAllDisabledShelfList_log(element) }
            }
            // On failure the map keeps its last loaded contents.
            return
        }
        val shelflist = result.getOrNull() ?: return
        // An empty result means no shelf is disabled, so the map is emptied.
        if (shelflist.isEmpty()) {
            synchronized(gDisabledShelfMap) { gDisabledShelfMap.clear() }
            return
        }

        val namelist = shelflist.map { it.shelfname }
        toLoadAllDisabledShelfList_log("disabled shelflist=$namelist")

        // Clearing and refilling under one lock means other threads see either the old set or the
        // new full set, never a partial one.
        synchronized(gDisabledShelfMap) {
            gDisabledShelfMap.clear()
            shelflist.forEach{
                gDisabledShelfMap[it.shelfid] =  it
            }
        }
    }
    private fun toLoadAllDisabledShelfList_log(msg: Any?) {
        info("toLoadAllDisabledShelfList", msg)
    }
    ///////////////////////////////////////////////////////////////////////////

    @Suppress("unused")
    fun afterRunThen_300_HookSystemEvent( )
    {
        EventBusService.hook(BeforeFilteringTaskList2Event::class, 0.1, this::handleBeforeFilteringTaskListEvent)
    }
    fun handleBeforeFilteringTaskListEvent(e : BeforeFilteringTaskList2Event)
    {
        val since = Helpers.now()
        // Collects the ids of tasks whose shelves include a disabled shelf of the task's own
        // scene.
        val botlist_task_list = e.billlist.filter { isDisabled(it) }.map{ it.taskId }
        if(botlist_task_list.isEmpty()) return

        val disabled = botlist_task_list.toSet()
        handleBeforeFilteringTaskListEvent_log(e, "disabled set=$disabled")
        EventBusService.raise(LiveAlertMsg(this@DisabledShelfService.javaClass.simpleName,
            122, "某些运单绑定了禁用的货架：${botlist_task_list}", 0L,
            e.robot.info.sceneId
        ))

        // The event's list is replaced, so anything reading e.billlist after this hook gets only
        // tasks with no disabled shelf.
        e.billlist = e.billlist.filter { !disabled.contains(it.taskId) }

        val cost = Helpers.cost(since)
        // Logs only slow passes, when Helpers.cost reports 100 or more since the start.
        if(cost >= 100L) {
            handleBeforeFilteringTaskListEvent_log(e, "WARNING cost=$cost")
        }
    }
    private fun handleBeforeFilteringTaskListEvent_log(e : BeforeFilteringTaskList2Event, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, e.robot.robotId, this@DisabledShelfService.javaClass.simpleName,
            "handleBeforeFilteringTask", msg)
    }

    fun disable(sceneid : Long, shelfstring: String) : Boolean
    {
        val result = runCatching {
            val dao = IDisabledShelfDAO.instance()
            // Splits a comma-separated list of names and trims each one; for example " B, A"
            // becomes [A, B].
            val namelist = shelfstring.split(',').map {it.trim()}.sorted()
            val shelflist = dao.loadShelfByNameList(sceneid, namelist)
            if(shelflist.isEmpty()) {
                disable_log("return shelflist.isEmpty")
            }
            disable_log("shelflist=$shelflist")
            // Marks the found ids as disabled in the database and yields the found shelves as the
            // result.
            dao.batchDisableShelves(shelflist.map{it.shelfid}); shelflist
        }
        if (result.isFailure) {
            result.exceptionOrNull()?.let {
                disable_log("WARNING ${it.message}")
                it.stackTrace.take(5).forEach { element -> disable_log(element) }
            }
            return false
        }

        // Found shelves are added without clearing the map, so they count as disabled at once
        // rather than after the next timer refresh.
        val shelflist = result.getOrNull() ?: return true
        if(shelflist.isNotEmpty())
        {
            synchronized(gDisabledShelfMap) {
                shelflist.forEach{
                    gDisabledShelfMap[it.shelfid] =  it
                }
            }
        }
        // Returns false only when the DAO throws; names that match no shelf still give true.
        return true
    }
    fun remove(shelfid : Long) : Boolean
    {
        val result = runCatching {
            val dao = IDisabledShelfDAO.instance()
            dao.enableShelf(shelfid)
        }
        if (result.isFailure) {
            result.exceptionOrNull()?.let {
                remove_log("WARNING ${it.message}")
                it.stackTrace.take(5).forEach { element -> remove_log(element) }
            }
            return false
        }

        // The shelf leaves the map only after the database call has succeeded.
        synchronized(gDisabledShelfMap) {
            gDisabledShelfMap.remove(shelfid)
        }
        return true
    }
    private fun disable_log(msg: Any?) {
        info("disable", msg)
    }
    private fun remove_log(msg: Any?) {
        info("remove", msg)
    }
    fun isDisabled(task : TaskInfo) : Boolean
    {
        // The shelf list is fetched before the lock is taken, so a database lookup on a cache miss
        // does not block other users of the map.
        val task_shelf = getTaskShelfList(task)
        synchronized(gDisabledShelfMap) {
            // Both scene and shelf must match. For a task in scene 3 with shelves [10, 11], shelf
            // 11 disabled in scene 3 gives true, while shelf 11 disabled in scene 4 gives false.
            return gDisabledShelfMap.values.any { it.sceneid == task.sceneId && task_shelf.contains(it.shelfid) }
        }
    }
    fun getTaskShelfList(task : TaskInfo) : List<Long>
    {
        gTaskShelfCache.getIfPresent(task.taskId)?.let {
            return it
        }

        val result = runCatching {
            val dao = IDisabledShelfDAO.instance()
            val loaded = dao.loadTaskShelfList(task)
            gTaskShelfCache.put(task.taskId, loaded)
            // Returns from getTaskShelfList itself, because runCatching is inline; only a failed
            // load reaches the code below.
            return loaded
        }
        if (result.isFailure) {
            getTaskShelfList_log(task, "WARNING ${result.exceptionOrNull()?.message}")
        }
        // A failed load is not cached and yields an empty list, so that task counts as not
        // disabled and is looked up again on the next call.
        return emptyList()
    }
    private fun getTaskShelfList_log(task : TaskInfo, msg: Any?) {
        info("getTaskShelfList task=${task.taskId}", msg)
    }
    ///////////////////////////////////////////////////////////////////////////

    fun all() : List<ShelfInfo>
    {
        synchronized(gDisabledShelfMap) {
            // Returns a sorted copy, ordered by scene id and then by shelf name.
            return gDisabledShelfMap.values.sortedWith(compareBy({ it.sceneid }, { it.shelfname }))
        }
    }
}
