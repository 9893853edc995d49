/*
 * Watches one safety door for the scene in its config and acts on a one-second timer. run() raises
 * "afterRun" once. The timer it starts raises "afterMainTimerTicked". Those two names prefix the
 * afterRunThen_ and afterMainTimerTickedThen_ methods here. Opened and open-request notifications
 * for the configured door push their arrival times into two capped queues. The tick methods read
 * those queues to pause the scene, to announce that the paused scene's robots have all stopped, or
 * to announce that the door is disabled. Each branch logs to Influx under the door number.
 */
package com.galsatec.agvserver.server.safedoor.v2

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.client.PublishRequest
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorDisabledNotify
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorOpenedNotify
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorRequestOpenNotify
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorSceneStoppedNotify
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.safedoor.ISafedoorListener
import com.galsatec.agvserver.server.safedoor.ISafedoorOpenedNotifyHandler
import com.galsatec.agvserver.server.safedoor.ISafedoorRequestOpenNotifyHandler
import com.galsatec.agvserver.server.safedoor.SafedoorService
import com.galsatec.agvserver.server.safedoor.config.SafedoorConfig
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.eventing.GlobalEventBus
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.random.Random

class SafedoorListenerV2(
    val config: SafedoorConfig
)
    : ISafedoorListener
    , ISafedoorOpenedNotifyHandler
    , ISafedoorRequestOpenNotifyHandler
{
    override fun config(): SafedoorConfig = config

    private fun raise(e: String, vararg args: Any?) { EventHelper.raise(this, e, *args) }

    // Guards run(), so repeated or concurrent calls raise "afterRun" only for the first caller.
    private val runflag = AtomicBoolean(false)

    override fun run() {
        if (!runflag.compareAndSet(false, true/*new*/)) return
        raise("afterRun")
    }

    fun afterRunThen_100_startMainTimer() {
        logStartMainTimer("begin")
        // Random.nextLong(8) yields 0 to 7, so the first tick comes 1 to 8 seconds after start; a
        // draw of 3 gives 4000 ms.
        val DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1L + Random.nextLong(8L))
        val INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1L)
        // One busy flag per timer, shared by every tick that goes through launchwhenidle.
        val busy = Mutable(false)
        TimerService.timer(DELAY_MILLIS, INTERVAL_MILLIS, {
            Helpers.launchwhenidle(busy) { raise("afterMainTimerTicked") }
            // The callback hands isNotDisposed() back to TimerService on each tick.
            isNotDisposed()
        })
    }

    fun afterMainTimerTickedThen_100_toPauseScene() {
        if (disposed()) { logToPauseScene("return disposed"); return }
        // A missing v2 section falls back to 0, which the next check rejects.
        val doorno = config.v2?.doorno ?: 0
        if (doorno <= 0) { logToPauseScene("return doorno <= 0"); return }
        if (SafedoorService.isDoorEnabled(doorno).not()) { logToPauseScene("return door disabled"); return }
        // Either an open report or an open request is enough to pause, each judged by its own
        // five-second sample window.
        val flags = arrayOf(isDoorOpened(), isDoorRequested())
        if (flags.none { it }) { logToPauseScene("return none door.open/door.requested"); return }
        SafedoorService.toPauseScene(config.sceneid, true, "v2.opened")
    }

    fun afterMainTimerTickedThen_200_toNotifySceneStopped() {
        if (disposed()) { logToNotifySceneStopped("return disposed"); return }
        val doorno = config.v2?.doorno ?: 0
        if (doorno <= 0) { logToNotifySceneStopped("return doorno <= 0"); return }
        if (SafedoorService.isDoorEnabled(doorno).not()) { logToNotifySceneStopped("return door disabled"); return }
        // 只能响应 door.requested
        if (isDoorRequested().not()) { logToNotifySceneStopped("return not requesting"); return }

        // 查询场景
        val scene = SceneModelService.get(config.sceneid)
        if (scene == null) { logToNotifySceneStopped("WARNING scene not found"); return }
        if (scene.info.pauseFlag.not()) { logToNotifySceneStopped("WARNING !scene.paused"); return }

        // 查询并确认场景内小车运动全停
        val robotlist = RobotLsmService.filter { it.info.sceneId == scene.info.sceneId }
        // One moving robot in the scene blocks the notice; an empty robot list lets it through.
        val agv = robotlist.find { it.ismoving() }
        if (agv != null) { logToNotifySceneStopped("return robot ${agv.robotId} moving"); return }

        val notify = SafedoorSceneStoppedNotify()
        notify.sceneid = config.sceneid
        notify.stoppedflag = true

        logToNotifySceneStopped(notify)
        GlobalEventBus.raise(PublishRequest(notify))
    }

    // Publishes a disabled notice on every call while the door is disabled, and makes no
    // disposed() check first.
    fun afterMainTimerTickedThen_300_toNotifyDoorDisabled() {
        val doorno = config.v2?.doorno ?: 0
        if (doorno <= 0) { logToNotifyDoorDisabled("WARNING doorno <= 0"); return }
        if (SafedoorService.isDoorEnabled(doorno)) return
        val notify = SafedoorDisabledNotify()
        notify.doorno = doorno
        notify.disabledflag = true
        logToNotifyDoorDisabled(notify)
        GlobalEventBus.raise(PublishRequest(notify))
    }

    // The listener counts as disposed once SafedoorService no longer knows its config, and the
    // pause and stopped handlers then return early.
    fun disposed(): Boolean = !SafedoorService.exists(config)
    fun isNotDisposed(): Boolean = !disposed()

    // Arrival times in milliseconds of opened notices for this door, capped at 16 entries.
    private val qDoorOpened = SizeLimitedLinkedQueue<Long/*gentime*/>(16)

    fun isDoorOpened(): Boolean {
        val timeout = Helpers.now() - TimeUnit.SECONDS.toMillis(5L)
        val samples = qDoorOpened.queue().filter { it > timeout }
        // Needs at least two notices newer than 5000 ms ago. Notices at now-6000, now-3000 and
        // now-1000 leave two samples, so the result is true; a single recent notice gives false.
        return samples.size >= 2
    }

    override fun handleSafedoorOpenedNotify(notify: SafedoorOpenedNotify) {
        // A null v2 section makes the let return null, and a different door number makes it false;
        // either way the notice is not recorded.
        if (config.v2?.let { notify.doorno == it.doorno } != true) return
        qDoorOpened.add(Helpers.now())
    }

    private val qOpenRequest = SizeLimitedLinkedQueue<Long/*gentime*/>(16)

    // Applies the same two-notices-in-five-seconds rule as isDoorOpened, but to open requests.
    fun isDoorRequested(): Boolean {
        val timeout = Helpers.now() - TimeUnit.SECONDS.toMillis(5L)
        val samples = qOpenRequest.queue().filter { it > timeout }
        return samples.size >= 2
    }

    override fun handleSafedoorRequestOpenNotify(notify: SafedoorRequestOpenNotify) {
        if (config.v2?.let { notify.doorno == it.doorno } != true) return
        qOpenRequest.add(Helpers.now())
    }


    // Entries are written with robotid 0, and the door number goes into the message tag.
    private fun log(method: String, msg: Any? = "called") { InfluxLogger.log(InfluxTable.root, robotid = 0, javaClass.simpleName, "$method door=${config.v2?.doorno}", msg) }
    private fun logStartMainTimer(msg: Any?) = log("startMainTimer", msg)
    private fun logToPauseScene(msg: Any?) = log("toPauseScene", msg)
    private fun logToNotifySceneStopped(msg: Any?) = log("toNotifySceneStopped", msg)
    private fun logToNotifyDoorDisabled(msg: Any?) = log("toNotifyDoorDisabled", msg)
}
