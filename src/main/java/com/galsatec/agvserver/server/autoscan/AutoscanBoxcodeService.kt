/*
 * Replaces placeholder box codes beginning with AUTO with the code a robot's lift actually scans.
 * Before taking an AUTO box, a TakingLog is cached under a robot-and-command key. After each robot
 * state sync, an idle lift whose task number matches a cached take supplies its first stack entry
 * as the new code, which is cached per robot and raised as afterNewAutoscanLog. The
 * afterNewAutoscanLogThen handlers then write it to ioswap_box and patch the in-memory box list
 * and working target, while taken notifications for AUTO boxes are cancelled. Event hooks are
 * bound only when the service is enabled.
 */
package com.galsatec.agvserver.server.autoscan

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.BeforeCheckingBoxEvent
import com.galsatec.agvserver.server.event.BeforeNotifyWCSTakenEvent
import com.galsatec.agvserver.server.event.BeforeNotifyWMSTakenEvent
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.AfterSyncRobotStateEvent
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object AutoscanBoxcodeService : Runnable {

    val enabled = RCSEnv.enabled(this.javaClass.simpleName)

    /**
     * A robot id of 0 logs to the root table with id 0; any other id logs to the robot table under
     * that id.
     */
    fun log(robotid: Long, method: String, msg: Any?) {
        if (robotid == 0L)
            InfluxLogger.log(
                InfluxTable.root,
                0,
                this::class.java.simpleName,
                method,
                msg)
        else
            InfluxLogger.log(InfluxTable.robot,
                robotid,
                this::class.java.simpleName,
                method,
                msg)
    }

    private val runflag = AtomicBoolean(false)

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // The compare-and-set lets only the first run call raise afterRun; every later call
        // returns at once.
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    const val gAutoString = "AUTO"
    /**
     * Keys have the form "r=<robotid>,c=<cmdno>", for example "r=5,c=12", and entries expire seven
     * days after being written.
     */
    val gTakingCache: Cache<String, TakingLog> = CacheBuilder.newBuilder()
        .expireAfterWrite(7, TimeUnit.DAYS)
        .build()
    /**
     * Keyed by robot id, it holds the last handled AutoscanLog so that repeated syncs for the same
     * lift command are skipped.
     */
    val gSyncCache: Cache<Long, AutoscanLog> = CacheBuilder.newBuilder()
        .expireAfterWrite(7, TimeUnit.DAYS)
        .build()

    fun afterRunThen_100_toHookEvents() {
        // 绑定事件
        if (!enabled) return
        EventBusService.hook(BeforeCheckingBoxEvent::class) { onBeforeCheckingBox(it) }
        EventBusService.hook(BeforeTakingBoxEvent::class) { onBeforeTakingBox(it) }
        EventBusService.hook(AfterSyncRobotStateEvent::class) { onAfterSyncRobotState(it) }
        EventBusService.hook(BeforeNotifyWCSTakenEvent::class) { onBeforeNotifyWCSTaken(it) }
        EventBusService.hook(BeforeNotifyWMSTakenEvent::class) { onBeforeNotifyWMSTaken(it) }
    }

    fun onBeforeCheckingBox(e: BeforeCheckingBoxEvent) {
        // The match ignores case, so "auto" also counts; a box "AUTO" with item number 7 becomes
        // "AUTO7".
        if (gAutoString.equals(e.box, true)) {
            // 虚拟请求改真实请求
            e.box = gAutoString + e.itemno
        }
    }

    // lift取货前，开启监听
    fun onBeforeTakingBox(e: BeforeTakingBoxEvent) {
        val box = e.boxcode
        // The prefix check ignores case, so "autoX" is cached too.
        if (box.startsWith(gAutoString, true)) {
            val log =
                TakingLog(e.robot.robotId, e.taskid, e.itemid, box, e.cmd.cmdno)
            logBeforeTakingBox(e, log)
            // This key format must match the one built in onAfterSyncRobotState, or the lookup
            // there never finds the entry.
            val key = "r=${log.robotid},c=${log.cmdno}"
            gTakingCache.put(key, log)
        }
    }

    // 同步lift状态后，检测
    fun onAfterSyncRobotState(e: AfterSyncRobotStateEvent) {
        val state = e.newState.get() ?: return

        // 1、无货才行
        if (!state.liftidle()) return

        // 2、之前返回过后不再处理了
        gSyncCache.getIfPresent(e.robot.robotId)?.let {
            // Returns only when the cached command equals the current lift task number; a new
            // command number goes on to be handled.
            if (it.cmdno == state.liftTaskNo) return
        }

        // 3、找请求过的索取
        val tkey = "r=${state.robotId},c=${state.liftTaskNo}"
        // A command for which no AUTO take was cached is ignored.
        val tlog = gTakingCache.getIfPresent(tkey) ?: return

        // An empty stack list or a blank first entry leaves both caches untouched, so a later sync
        // can still pick up the scanned code.
        val newbox = state.stacklist().firstOrNull() ?: return
        if (newbox.isBlank()) return
        val alog = AutoscanLog(
            tlog.robotid,
            tlog.taskid,
            tlog.itemid,
            tlog.cmdno,
            tlog.boxcode,
            newbox)

        // 按机器人缓存新箱号，同一指令不再重复处理
        gSyncCache.put(alog.robotid, alog)

        // fire.
        raise("afterNewAutoscanLog", alog)
    }

    fun afterNewAutoscanLogThen_100_toUpdateDatabase(alog: AutoscanLog) {
        try {
            // Any failure is caught and logged as a warning rather than rethrown, and nothing
            // retries the update.
            val db = IWoodORM.instance().context()
            db.table("ioswap_box").whereEq("itemid", alog.itemid)
                .update { it.set("boxcode", alog.newbox) }
        } catch (t: Throwable) {
            val e = "WARNING alog=${alog}: ${t.message}"
            logUpdateDatabase(alog, e)
        }
    }

    fun afterNewAutoscanLogThen_200_toReplaceBoxcode(alog: AutoscanLog) {
        // 读内存
        val robot = RobotLsmService.get(alog.robotid)
        // If the robot is not in memory, neither the box list nor the target is changed.
        if (robot == null) {
            logReplaceBoxcode(alog, "WARNING robot not found")
            return
        }

        // 1、替换对象缓存
        IOSwapOrderExecutor.getBoxList(robot).firstOrNull { it.itemid == alog.itemid }
            ?.let { it.boxcode = alog.newbox }

        // 2、替换当前CurrentTarget里的箱号。
        val target = IOSwapOrderExecutor.getWorkingTarget(robot)
        // By this point the box list may already hold the new code even though the target keeps
        // the old one.
        if (target == null) {
            logReplaceBoxcode(alog, "WARNING target is null")
            return
        }
        // Logged before the assignment so the message still shows the old code.
        logReplaceBoxcode(alog, "target.replaced ${target.box.boxcode} to ${alog.newbox}")
        target.box.boxcode = alog.newbox
    }

    fun onBeforeNotifyWCSTaken(e: BeforeNotifyWCSTakenEvent) {
        // Unlike onBeforeTakingBox, this prefix check is case-sensitive, so only an uppercase AUTO
        // prefix is cancelled.
        if (e.boxcode.startsWith("AUTO")) {
            e.cancelled = true
            logBeforeNotifyWCSTaken(e, "cancelled box=${e.boxcode}:${e.itemid}")
        }
    }

    fun onBeforeNotifyWMSTaken(e: BeforeNotifyWMSTakenEvent) {
        if (e.boxcode.startsWith("AUTO")) {
            // 不要上报就行啦
            e.cancelled = true
            logBeforeNotifyWMSTaken(e, "cancelled box=${e.boxcode}:${e.itemid}")
        }
    }

    private fun logBeforeTakingBox(e: BeforeTakingBoxEvent, msg: Any?) {
        log(e.robot.robotId, this::onBeforeTakingBox.name, msg)
    }

    private fun logAfterSyncRobotState(e: AfterSyncRobotStateEvent, msg: Any?) {
        log(e.robot.robotId, this::onAfterSyncRobotState.name, msg)
    }

    private fun logUpdateDatabase(alog: AutoscanLog, msg: Any?) {
        log(alog.robotid, "toUpdateDatabase", msg)
    }

    private fun logReplaceBoxcode(alog: AutoscanLog, msg: Any?) {
        // The method label embeds the whole AutoscanLog, so every replace entry carries the old
        // and new codes.
        log(alog.robotid, "toReplaceBoxcode $alog", msg)
    }

    private fun logBeforeNotifyWCSTaken(e: BeforeNotifyWCSTakenEvent, msg: Any?) {
        log(e.robotid, this::onBeforeNotifyWCSTaken.name, msg)
    }

    private fun logBeforeNotifyWMSTaken(e: BeforeNotifyWMSTakenEvent, msg: Any?) {
        log(e.robotid, this::onBeforeNotifyWMSTaken.name, msg)
    }
}
