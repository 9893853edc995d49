/*
 * Keeps the latest live alert per key in a concurrent map, fed by LiveAlertMsg events from the
 * event bus. all() returns the unexpired alerts newest first. A 30-second timer removes expired
 * entries so the map does not keep growing. The afterRunThen methods set up the timer and the
 * hook.
 */
package com.galsatec.agvserver.server.livealert

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.timer.TimerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object LiveAlertMsgService: Runnable {
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    fun log(robotid:Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot,  robotid, javaClass.simpleName, method, msg)
    }

    private val items = ConcurrentHashMap<String, LiveAlertMsg>()

    private val runflag = AtomicBoolean(false)

    /**
     * 保证工作线程只会执行一次
     */
    override fun run() {
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        raise("afterRun")
    }


    fun afterRunThen_100_toStartCleaningTimer(){
        //每30秒做一次过期数据清理.也就是我们不怎么care这个数据,因为等到界面查询的时候，会过滤,这里是做定时清理
        val gIntervalMillis = TimeUnit.SECONDS.toMillis(30)
        TimerService.timer(gIntervalMillis) {
            toCleanItems()
            true
        }
    }

    fun toCleanItems() {
        // Expired keys are collected into a list first and removed afterwards, so the map is not
        // changed while it is being filtered.
        val expiredKeys = items.filter {
            it.value.expired()
        }.map { it.key }

        for(key in expiredKeys) {
            items.remove(key)
        }
    }

    /**
     * start the Hooks
     */
    fun afterRunThen_200_toHookEvents() {
        EventBusService.hook(LiveAlertMsg::class, this::onLiveAlertMsg)
    }

    fun onLiveAlertMsg(msg: LiveAlertMsg) {
        // An alert with the same robot, scene, file and line overwrites the earlier one, so
        // repeats collapse into the latest.
        items[msg.key] = msg
    }

    fun all(): List<LiveAlertMsg> {
        // Ordered by alertTime descending, so the most recent alert comes first.
        return items.values.filter { !it.expired() }.sortedByDescending { it.alertTime }
    }

}
