/*
 * Keeps callbacks for REST responses keyed by request serial number: put registers one,
 * handleRestfulMsg (once hooked on the event bus) runs the callback whose serial matches the
 * response header, and a timer sweeps out entries older than 60 seconds. run raises the afterRun
 * event only on its first call.
 */
package com.galsatec.agvserver.server.restful

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.model.RestfulResponseMsg
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// 按请求序号登记Restful响应消息的回调
object RestfulResultService: Runnable {
    /**
     * A second put with the same serial replaces the earlier entry and restarts its age.
     */
    fun put(sn: Long, bAutoRemove: Boolean = true, callback: (RestfulResponseMsg) -> Unit) {
        map[sn] = CallbackEntry(callback, bAutoRemove = bAutoRemove)
    }

    private val bRunFlag = AtomicBoolean()

    fun remove(sn: Long) {
        this.map.remove(sn)
    }

    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        if (!bRunFlag.compareAndSet(false, true)) {
            return
        }

        raise("afterRun")
    }

    // 运行后，启动定时器清理过期的回调
    fun afterRunThenBeginClean() {
        val busy = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(13)) {
            Helpers.launchwhenidle(busy) {
                cleanExpiredItems()
            }
            true
        }
    }

    // 运行后，监听Restful响应消息
    fun afterRunThenHookRestfulMsg() {
        EventBusService.hook(RestfulResponseMsg::class, this::handleRestfulMsg)
    }

    /**
     * Responses without a header, a serial or a registered entry are ignored; an auto-removed
     * entry is dropped before its callback runs.
     */
    private fun handleRestfulMsg(msg: RestfulResponseMsg) {
        msg.msg.response.header?.requestSN?.let {sn ->
            map[sn]?.let {item ->
                if (item.bAutoRemove)
                    remove(sn)
                item.callback(msg)
            }
        }
    }

    data class CallbackEntry(val callback: (RestfulResponseMsg) -> Unit, val timestamp: Long = Helpers.now(), val bAutoRemove: Boolean = true) {
        /**
         * An entry registered at t is expired from t+60000 ms; with the 13 s sweep it can linger
         * up to about 73 s, and entries with bAutoRemove false expire the same way.
         */
        fun expired() = (Helpers.now() - timestamp) >= TimeUnit.SECONDS.toMillis(60)
    }

    private val map = ConcurrentHashMap<Long, CallbackEntry>()
    private fun cleanExpiredItems() {
        map.filter {
            it.value.expired()
        }.forEach {
            map.remove(it.key)
        }
    }
}
