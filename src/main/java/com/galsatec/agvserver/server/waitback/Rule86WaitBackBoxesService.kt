/*
 * Holds robots inside a scene's Rule86WaitBackBoxes area instead of letting them move, park,
 * charge or collect obstacles, while that rule's checks say they should wait. Inside such an area
 * it also limits the robot's task list to bills with inbound business flags. Once enabled, it
 * hooks five bus events, and four of them pass the robot to applyRule86. applyRule86 finds the
 * first rule whose area covers the robot and turns the verdict of hitRule86 into the event's
 * cancelled flag. hitRule86 compares the robot's current task with its last finished box task of
 * the day, read from the database through short-lived Guava caches, and a per-robot queue of hit
 * timestamps reuses recent hits and ends the wait after max_wait_seconds.
 */
package com.galsatec.agvserver.server.waitback

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.BeforeAutoChargingEvent
import com.galsatec.agvserver.server.event.BeforeAutoParkingEvent
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList1Event
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.rules.Rule86WaitBackBoxes
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.Optional
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.optionals.getOrNull

object Rule86WaitBackBoxesService : Runnable {
    /**
     * Set by the first run call, so later calls return at once and the enable chain starts only
     * once.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Keyed by robot id, and stores Optional so that "no bill today" is cached for 30 seconds too,
     * since a Guava cache cannot hold null values.
     */
    val gLastBillCache: Cache<Long, Optional<TaskInfo>> =
        CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build()
    /**
     * Keyed by task id. It only ever holds counts of putted boxes, because the key does not
     * include the status list.
     */
    val gLastBoxCountCache: Cache<Long, Int> =
        CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build()
    val gCurrentBoxCountCache: Cache<Long, Int> =
        CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.SECONDS).build()
    /**
     * Per-robot timestamps in nanoseconds of consecutive rule hits. The entry lives while it keeps
     * being read within a day.
     */
    val gHitLogsCache: Cache<Long, SizeLimitedQueue<Long>> =
        CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.DAYS).build()

    fun log(robotid: Long, method: String, msg: Any?) {
        // Robot ids above zero go to the robot table, and zero (as used by logCheckEnabled) goes
        // to the root table.
        val table = if (robotid > 0) InfluxTable.robot else InfluxTable.root
        InfluxLogger.log(table, robotid, javaClass.simpleName, method, msg)
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        raise("afterRun")
    }

    fun afterRunThen_100_toCheckEnabled() {
        // The switch is looked up by this object's simple class name, so the rule is off unless
        // RCSEnv enables that name.
        val enabled = RCSEnv.enabled(javaClass.simpleName)
        logCheckEnabled("enabled=$enabled")
        if (!enabled) return

        raise("afterEnabled")
    }

    fun afterEnabledThen_100_toHookEvents() {
        // Task-list filtering is hooked without a cancel check. The other four handlers share
        // applyRule86 and each skips events already cancelled by someone else.
        EventBusService.hook(BeforeFilteringTaskList1Event::class, this::onBeforeFilteringTaskList1)
        EventBusService.hook(BeforeChasMovingEvent::class, this::onBeforeMoving)
        EventBusService.hook(BeforeAutoParkingEvent::class, this::onBeforeAutoParking)
        EventBusService.hook(BeforeAutoChargingEvent::class, this::onBeforeAutoCharging)
        EventBusService.hook(BeforeCollectingObstaclesEvent::class, this::onBeforeCollectingObstacles)
    }

    fun onBeforeCollectingObstacles(event: BeforeCollectingObstaclesEvent) {
        if (event.cancelled) {
            return
        }
        // Cancels the obstacle collection only when applyRule86 reports a hit. A miss writes
        // false, which is harmless because cancelled was false on entry.
        applyRule86(event.robot, "onBeforeCollectingObstacles") { cancelled ->
            event.cancelled = cancelled
        }
    }

    fun onBeforeAutoCharging(event: BeforeAutoChargingEvent) {
        if (event.cancelled) {
            return
        }
        applyRule86(event.robot, "onBeforeAutoCharging") { cancelled ->
            event.cancelled = cancelled
        }
    }

    /**
     * The callback is always called exactly once, with false when no rule area covers the robot.
     * Leaving every area clears the robot's hit queue, so the max_wait_seconds timer restarts on
     * the next entry.
     */
    fun applyRule86(robot: SmartAgv2403, cause: String, callback: (Boolean) -> Unit) {
        val x0 = robot.posx()
        val y0 = robot.posy()
        val rule = Rule86WaitBackBoxes.cachelist
            .bysceneid(robot.info.sceneId)
            .firstOrNull { s -> s.area.covers(x0, y0) }

        // Created lazily with room for 1800 timestamps. The same queue object is shared by all
        // four event hooks of one robot.
        val qlogs = gHitLogsCache.get(robot.robotId) {
            SizeLimitedQueue<Long>(1800)
        }
        if (rule == null) {
            qlogs.clear()
            callback(false)
            logApplyRule86(robot, cause, "return none rule.area hits")
            return
        }

        val hit = applyRule86Hit(qlogs, robot, cause, rule)
        logApplyRule86(robot, cause, "rule86.hit=$hit")
        callback(hit)
    }

    fun onBeforeAutoParking(event: BeforeAutoParkingEvent) {
        if (event.cancelled) {
            return
        }
        applyRule86(event.robot, "onBeforeAutoParking") { cancelled ->
            event.cancelled = cancelled
        }
    }

    fun onBeforeFilteringTaskList1(event: BeforeFilteringTaskList1Event) {
        val robot = event.robot
        val scene: SceneModel = robot.scenemodel()
        val x0 = robot.posx()
        val y0 = robot.posy()
        // The rule is chosen the same way as in applyRule86, first area covering the robot's
        // position, but the scene id comes from the scene model here.
        val rule = Rule86WaitBackBoxes.cachelist
            .bysceneid(scene.sceneid)
            .firstOrNull { s -> s.area.covers(x0, y0) }

        if (rule == null) {
            logFilteringTaskList1(event, "return none rule.area hits")
            return
        }

        // Snapshots of the bill list before and after filtering are compared as strings, so a log
        // line is written only when a bill was removed.
        val bl01 = event.billlist.joinToString { s -> "${s.taskId}:b=${s.bizflag}:a=${s.allowlist}" }
        // A bill survives only if its bizflag is one of the rule's inbound flags and the robot is
        // allowed to take it. For example, with inbound flags [1] a bill with bizflag 2 is
        // dropped.
        event.billlist = event.billlist.filter { s ->
            rule.inbound_biz_flag.contains(s.bizflag) && s.allowed(robot.robotId)
        }
        val bl11 = event.billlist.joinToString { s -> "${s.taskId}:b=${s.bizflag}:a=${s.allowlist}" }
        if (bl01 != bl11) {
            // When every bill was dropped, the joined string is empty and "[]" is logged instead.
            logFilteringTaskList1(event, "filtered bills: ${bl11.ifEmpty { emptyList<TaskInfo>() }}")
        }
    }

    fun onBeforeMoving(event: BeforeChasMovingEvent) {
        if (event.cancelled) {
            return
        }
        applyRule86(event.robot, "onBeforeMoving") { cancelled ->
            event.cancelled = cancelled
        }
    }

    fun hitRule86(robot: SmartAgv2403): Boolean {
        val x0 = robot.posx()
        val y0 = robot.posy()
        val scene: SceneModel = robot.scenemodel()
        val rule = Rule86WaitBackBoxes.cachelist
            .bysceneid(scene.sceneid)
            .firstOrNull { s -> s.area.covers(x0, y0) }
        if (rule == null) {
            logHitRule86(robot, "return none rule.area hits")
            return false
        }

        val task: TaskInfo = robot.task()
        // Task checks apply only to a real task. An empty task or taskId 0 skips straight to the
        // last-bill checks.
        if (!task.isempty() && task.taskId > 0) {
            val ss = arrayOf(
                TaskModelCode.ioswap.code,
                TaskModelCode.batchpicking.code,
            )
            // A current task that is not ioswap or batchpicking, or that has a non-inbound
            // bizflag, never triggers a wait.
            if (!ss.contains(task.modelCode) || !rule.inbound_biz_flag.contains(task.bizflag)) {
                logHitRule86(robot, "return task=${task.taskId}:${task.modelCode}")
                return false
            }
            // Counts occupied stack layers. For example, with maxLayer 6 and 6 non-blank slots,
            // the robot is never held.
            val count = robot.robotstate().stacklist().count { !it.isBlank() }
            if (count >= robot.info.maxLayer) {
                //库内车满判断规则无效
                logHitRule86(robot, "return robot is inbound full")
                return false
            }
        }
        val lastbill = getLastBill(robot.robotId).getOrNull()
        if (lastbill == null) {
            logHitRule86(robot, "return none last bill")
            return false
        }
        if (!rule.outbound_biz_flag.contains(lastbill.bizflag)) {
            logHitRule86(robot, "return lastbill.bizflag=${lastbill.bizflag}")
            return false
        }
        // Without check_box_count, a matching outbound last bill alone is a hit.
        if (rule.check_box_count) {
            // Counts boxes of the current task still to do or taken. With no task it is 0, so any
            // last bill with at least one putted box gives a hit.
            val current_box_count = if (task.isempty() || task.taskId <= 0) 0 else getBillBoxCount(
                gCurrentBoxCountCache,
                robot.robotId,
                task.taskId,
                listOf(
                    IOBoxStatus.todo.code,
                    IOBoxStatus.taken.code,
                )
            )
            val last_box_count = getBillBoxCount(
                gLastBoxCountCache, robot.robotId, lastbill.taskId, listOf(
                    IOBoxStatus.putted.code
                )
            )
            if (current_box_count < last_box_count) {
                logHitRule86(robot, "hit: current_box_count=$current_box_count last_box_count=$last_box_count")
                return true
            } else {
                logHitRule86(robot, "return current_box_count >= last_box_count")
                return false
            }
        }
        logHitRule86(robot, "default true")
        return true
    }

    fun getLastBill(robotid: Long): Optional<TaskInfo> {
        val o = gLastBillCache.getIfPresent(robotid)
        if (o != null) {
            logLastBill(robotid, "cached task=${o.getOrNull()?.taskId}")
            return o
        }
        val r = try {
            //今天最后一张完成的boxes任务
            val db = IWoodORM.instance().context()
            // The query picks the robot's ioswap or batchpicking tasks created today with status
            // done, ordered by update_time descending and limited to one, so only the most
            // recently finished one is read.
            var bl = db.table("task_queue q")
                .where("q.robot_id=$robotid and q.model_code in ('${TaskModelCode.ioswap.code}', '${TaskModelCode.batchpicking.code}') and q.create_time>CURRENT_DATE and q.status_id=${TaskStatus.done.code}")
                .orderBy("q.update_time desc")
                .limit(1)
                .selectList("q.task_id, q.bizflag, q.boxcount", TaskInfo::class.java)
            val bill = bl!!.firstOrNull()
            if (bill == null) {
                logLastBill(robotid, "none last bill")
                Optional.empty()
            } else {
                logLastBill(robotid, "task=${bill.taskId} biz=${bill.bizflag} box.count=${bill.boxcount}")
                Optional.of(bill)
            }
        } catch (e: Throwable) {
            logLastBill(robotid, "WARNING ${e.message}")
            // Failures return empty without caching, so the next call queries again instead of
            // waiting 30 seconds.
            return Optional.empty()
        }
        gLastBillCache.put(robotid, r)
        return r
    }

    fun getBillBoxCount(
        cache: Cache<Long, Int>,
        robotid: Long,
        taskid: Long,
        flaglist: List<Int>
    ): Int {
        // Hits come from whichever cache the caller passes, so the TTL depends on that cache: 10
        // seconds for current counts and 30 seconds for last counts.
        val o = cache.getIfPresent(taskid)
        if (o != null) {
            return o
        }
        val r = try {
            val db = IWoodORM.instance().context()
            val count = db.table("ioswap_box b")
                .where("b.taskid=$taskid")
                .and("b.statusflag in (${flaglist.joinToString(",")})")
                .selectCount()
            logBillBoxCount(robotid, "task=$taskid box.status=$flaglist box.count=$count")
            count.toInt()
        } catch (e: Throwable) {
            logBillBoxCount(robotid, "WARNING ${e.message}")
            // A failed count yields 0 and is not cached. For the current task this makes a hit
            // more likely, and for the last bill it makes a hit impossible.
            return 0
        }
        cache.put(taskid, r)
        return r
    }

    private fun logCheckEnabled(msg: Any?) {
        log(0, "toCheckEnabled", msg)
    }

    private fun logApplyRule86(robot: SmartAgv2403, cause: String, msg: Any?) {
        log(robot.robotId, "applyRule86 $cause", msg)
    }

    private fun applyRule86Hit(
        qlogs: SizeLimitedQueue<Long>,
        robot: SmartAgv2403,
        cause: String,
        rule: Rule86WaitBackBoxes,
    ): Boolean {
        // a hit logged within the last second is reused without re-checking
        val l = qlogs.tail()
        // A hit recorded within the last second is returned as a hit without calling hitRule86
        // again while the run is shorter than max_wait_seconds, so repeated events in a burst
        // share one database-backed check; the tail is the newest timestamp pushed.
        if (l != null && Helpers.nanos() - l <= TimeUnit.SECONDS.toNanos(1) &&
            Helpers.nanos() - (qlogs.head() ?: l) < TimeUnit.SECONDS.toNanos(rule.max_wait_seconds)
        ) {
            logApplyRule86(robot, cause, "hit: qlogs.tail()")
            return true
        }
        // The database-backed check runs only when the fast path above does not apply.
        val hit = hitRule86(robot)
        if (hit) {
            // Each hit appends now. The head stays at the first hit of the run until a miss or
            // leaving the area clears the queue.
            qlogs.push(Helpers.nanos())
            val head = qlogs.head()
            // Example: with max_wait_seconds 60, hits keep the robot held until the first hit is
            // 60 s old, then every later check returns false. The queue is not cleared here, so
            // the robot stays released until a miss resets it.
            if (head != null && Helpers.nanos() - head >= TimeUnit.SECONDS.toNanos(rule.max_wait_seconds)) {
                logApplyRule86(robot, cause, "hit but timeout, seconds=${rule.max_wait_seconds}")
                return false
            }
        } else {
            // A miss ends the run, so the next hit starts a fresh max_wait_seconds window.
            qlogs.clear()
        }
        return hit
    }

    private fun logFilteringTaskList1(event: BeforeFilteringTaskList1Event, msg: Any?) {
        log(event.robot.robotId, "onBeforeFilteringTaskList1", msg)
    }

    private fun logHitRule86(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "hitRule86", msg)
    }

    private fun logLastBill(robotid: Long, msg: Any?) {
        log(robotid, "getLastBill", msg)
    }

    private fun logBillBoxCount(robotid: Long, msg: Any?) {
        log(robotid, "getBillBoxCount", msg)
    }
}
