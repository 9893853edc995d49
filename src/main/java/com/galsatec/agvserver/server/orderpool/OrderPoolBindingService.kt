/*
 * Tracks which order pool each robot is bound to, in a map keyed by robot id. Robot event handlers
 * fill and update the map, and getbindingpoolid and countbypoolid read from it. Each entry carries
 * a liveness check. Before answering, readers purge every entry whose check fails, so offline
 * robots drop out only when the map is next read. Every map access locks the map's own monitor.
 */
package com.galsatec.agvserver.server.orderpool

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.event.RobotCreatedEvent
import com.galsatec.agvserver.server.rcs.event.RobotDisposedEvent
import com.galsatec.agvserver.server.rcs.event.RobotSceneChangedEvent
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.eventing.EventHelper

/**
 * 持有机器*订单池的绑定
 */
object OrderPoolBindingService: Runnable {
    const val DEFAULTSCENEID = 0L
    const val DEFAULTPOOLID = 0L

    /**
     * Holds at most one entry per robot id, because bind overwrites any earlier entry.
     */
    private val map = LinkedHashMap<Long,BindingEntry>()

    private fun raise(e:String, vararg args:Any?){
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        raise("afterrun")
    }

    private fun info(robotId : Long, method: String, msg:Any? = "called"){
        InfluxLogger.log(
            InfluxTable.robot, robotId, javaClass.simpleName, method, msg
        )
    }

    /**
     * 通过监听机器的事件，维护机器与订单池的绑定
     *
     * @mutates map
     */
    fun afterrunthen_100_hooksystemevents(){
        // Until these hooks run, only direct bind calls add entries.
        EventBusService.hook(RobotCreatedEvent::class, this::handleRobotCreatedEvent)
        EventBusService.hook(RobotDisposedEvent::class, this::handleRobotDisposedEvent)
        EventBusService.hook(RobotSceneChangedEvent::class, this::handleRobotSceneChangedEvent)
        EventBusService.hook(AfterTaskBindingEvent::class, this::handleRobotBindingTaskEvent)
    }

    /**
     * @ref RobotCreatedEvent
     */
    @Suppress("UnusedPrivateMember")
    private fun handleRobotCreatedEvent(e : RobotCreatedEvent){
        fun _log(msg: Any?) = info(e.robot.robotId, "handleRobotCreatedEvent", msg)
        _log("called")

        bindtodefaultpool(e.robot)
    }

    private fun bindtodefaultpool(robot: SmartAgv2403){
        fun _log(msg: Any?) = info(robot.robotId, "bindtodefaultpool", msg)
        _log("poolid=${DEFAULTPOOLID}")

        // Records the robot's current scene so a later scene change can be detected. The isOnline
        // check gets the entry purged on the first read after the robot goes offline.
        bind(robot.robotId, robot.info.sceneId, DEFAULTPOOLID) {
            robot.isOnline()
        }
    }

    /**
     * @ref RobotDisposedEvent
     */
    @Suppress("UnusedPrivateMember")
    private fun handleRobotDisposedEvent(e : RobotDisposedEvent){
        fun _log(msg: Any?) = info(e.robot.robotId, "handleRobotDisposedEvent", msg)
        _log("called")

        // Removing a robot that has no entry does nothing.
        withmap {
            it.remove(e.robot.robotId)
        }
    }

    /**
     * @ref RobotSceneChangedEvent
     */
    @Suppress("UnusedPrivateMember")
    private fun handleRobotSceneChangedEvent(e : RobotSceneChangedEvent){
        fun _log(msg: Any?) = info(e.robot.robotId, "handleRobotSceneChangedEvent", msg)
        _log("sceneid=${e.robot.info.sceneId}")

        withmap {
            // The purge runs first, so an offline robot's stale entry reads as null and is not
            // rebound.
            val bindingInfo = unsafetrimed()[e.robot.robotId]
            if(bindingInfo != null){
                if(bindingInfo.sceneid != e.robot.info.sceneId){
                    // bind locks the map again while this lambda already holds the lock; JVM
                    // monitors are reentrant, so this does not deadlock. Example: a robot bound to
                    // pool 5 in scene 1 that moves to scene 2 is rebound to pool 0 in scene 2.
                    bindtodefaultpool(e.robot)
                }
            }
        }
    }

    /**
     * @ref AfterTaskBindingEvent
     */
    @Suppress("UnusedPrivateMember")
    private fun handleRobotBindingTaskEvent(e : AfterTaskBindingEvent){
        fun _log(msg: Any?) = info(e.robot.robotId, "handleRobotBindingTaskEvent", msg)
        _log("robotid=${e.robot.robotId} taskid=${e.taskinfo.taskId} poolid=${e.taskinfo.poolid}")

        val modelCode = e.taskinfo.modelCode
        // Unknown and parking tasks keep whatever binding the robot already has.
        if(modelCode == TaskModelCode.unknown.code || modelCode == TaskModelCode.parking.code){
            _log("return task ${e.taskinfo.modelCode} ignored")
            return
        }

        val robot = e.robot
        // The task's pool replaces any earlier binding for this robot.
        bind(robot.robotId, robot.info.sceneId, e.taskinfo.poolid){
            robot.isOnline();
        }
    }

    data class BindingEntry(
        val robotid:Long,
        val sceneid:Long,
        val poolid:Long,
        val fncheck:()->Boolean
    )

    /**
     * Because this function is inline, callers can return from inside action, as getbindingpoolid
     * does; synchronized still releases the lock on that exit.
     */
    private inline fun <R> withmap(action:(MutableMap<Long,BindingEntry>)->R): R{
        return synchronized(map){
            action(map)
        }
    }

    /**
     * 对机器人绑定到订单池。
     */
    fun bind(robotid:Long, sceneid:Long, poolid:Long, fncheck:()->Boolean){
        fun _log(msg: Any?) = info(robotid, "bind", msg)
        _log("sceneid=${sceneid} poolid=${poolid}");

        synchronized(map){
            map[robotid] = BindingEntry(robotid, sceneid, poolid, fncheck)
        }
    }

    /**
     * 找到制定机器人绑定到哪个订单池，如果未找到，则返回DEFAULTPOOLID
     */
    fun getbindingpoolid(robotid:Long): Long{
        return withmap {
            // Example: if robot 7 is bound to pool 3 but is now offline, the purge drops it and
            // this returns DEFAULTPOOLID, the same result as for a robot with no entry.
            unsafetrimed()[robotid]?.poolid ?: return DEFAULTPOOLID
        }
    }

    /**
     * 这个函数不进行同步锁处理，它是一个辅助性的函数，不直接给外部调用。
     *
     * @mutates map
     */
    private fun unsafetrimed(): MutableMap<Long, BindingEntry> {
        return map.apply {
            // The caller must already hold the map's lock. filter collects the failing entries
            // into a list first, so removing them from the map does not disturb the iteration.
            // Every fncheck runs while the lock is held.
            for(value in values.filter { !it.fncheck() }){
                map.remove(value.robotid)
            }
        }
    }

    /**
     * 找到订单池下面绑定的机器个数。
     */
    fun countbypoolid(poolid:Long): Int{
        return withmap {
            // Counts only entries that survive the purge. Example: three robots bound to pool 2
            // with one offline gives 2.
            unsafetrimed().count {
                it.value.poolid == poolid
            }
        }
    }

}
