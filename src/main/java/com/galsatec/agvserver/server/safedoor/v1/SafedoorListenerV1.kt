/*
 * Tracks door-opened notifications for one configured scene and pauses that scene when an enabled
 * door reports opening. Each matching notify is first stored in a bounded queue. If
 * SafedoorService reports the door enabled, the listener then asks the service to pause the scene.
 * isDoorOpened reads only the newest stored entry and checks it against a time window taken from
 * config. run raises "afterRun" once per instance.
 */
package com.galsatec.agvserver.server.safedoor.v1

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorOpenedNotify
import com.galsatec.agvserver.server.safedoor.ISafedoorListener
import com.galsatec.agvserver.server.safedoor.ISafedoorOpenedNotifyHandler
import com.galsatec.agvserver.server.safedoor.SafedoorService
import com.galsatec.agvserver.server.safedoor.config.SafedoorConfig
import com.galsatec.common.eventing.EventHelper
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

class SafedoorListenerV1(
    val config: SafedoorConfig,
): ISafedoorListener, ISafedoorOpenedNotifyHandler {
    /**
     * Flips to true on the first run call, so "afterRun" is raised at most once.
     */
    private val runflag = AtomicBoolean(false)

    override fun config(): SafedoorConfig {
        return config
    }

    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // compareAndSet lets only one caller through, even when calls run concurrently; repeated
        // calls return silently.
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        raise("afterRun")
    }

    /**
     * Keeps at most 256 entries, and only the newest one is ever read.
     */
    private val openlogs = SizeLimitedLinkedQueue<DoorOpenedLogV1>(256)

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, "$method ${config.name}", msg)
    }

    override fun handleSafedoorOpenedNotify(notify: SafedoorOpenedNotify) {
        // Notifies for other scenes are dropped before logging, so every stored entry has
        // config.sceneid.
        if (notify.sceneid != config.sceneid) {
            return
        }
        // Recorded before the enabled check, so an opening on a disabled door still makes
        // isDoorOpened report true.
        openlogs.add(DoorOpenedLogV1(notify.doorno, notify.sceneid))
        logHandleNotify(notify)

        if (!SafedoorService.isDoorEnabled(doorno = notify.doorno)) {
            // 防护装置未开启
            logHandleNotify("return door disabled")
            return
        }

        SafedoorService.toPauseScene(
            sceneid = config.sceneid, pauseflag = true,
            cause = "v1.opened"
        )
    }

    fun isDoorOpened(sceneid: Long): Boolean {
        // Falls back to 3 seconds when config.v1 or its safeseconds is null.
        val expiredSeconds = Duration.ofSeconds(config.v1?.safeseconds?.toLong() ?: 3L)
        val openlog = openlogs.queue().lastOrNull()
        // Because only config.sceneid is stored, asking about any other scene always gives false.
        val opened = openlog != null
                && openlog.sceneid == sceneid // 检查同一箱
                && openlog.notexpired(expiredSeconds) // 检查上一次时间是否已经过期

        logIsDoorOpened("scene=$sceneid opened=$opened")
        return opened
    }

    private fun logHandleNotify(msg: Any? = "called") {
        log("handleSafeDoorOpenedNotify", msg)
    }

    private fun logIsDoorOpened(msg: Any? = "called") {
        log("isDoorOpened", msg)
    }
}
