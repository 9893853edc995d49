/*
 * Keeps an in-memory cache of task_queue rows keyed by task id and keeps it in step with the
 * database through a boot sequence driven by named events ("afterRun", "afterBoot",
 * "afterScanStart") raised through EventHelper. After run raises afterRun, a one-second timer
 * waits for FinalBootedService and then raises afterBoot. The afterBootThen_ methods then cancel
 * rows left in running states, load pending rows, hook command results, start a one-second
 * incremental load and start a ten-second cleanup that removes unused tasks in two phases. Most
 * reads and writes of taskmap happen under synchronized(taskmap). The mutators differ in whether
 * they write memory or the database first.
 */
package com.galsatec.agvserver.server.domain.service

import com.galsatec.agvserver.server.boot.FinalBootedService
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.CommandResultEvent
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapDataService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.event.AfterTaskAbortedEvent
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.taskinfo.BeforeAbortProcessingBillsEvent
import com.galsatec.agvserver.server.taskinfo.ITaskInfoDataService
import com.galsatec.common.Helpers.isTrue
import com.galsatec.common.Helpers.launchwhenidle
import com.galsatec.common.Helpers.nanos
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.time.DateExtention.gFormat2Second
import com.galsatec.common.timer.TimerService.timer
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.sql.Date
import java.sql.Timestamp
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.noear.wood.DataItem

@Suppress("NAME_SHADOWING")
object TaskInfoService : Runnable {
    /**
     * Writes one row to the taskinfo Influx table, tagged with this object's simple class name and
     * the given method label; loads, status changes and cleanup steps in this object all log
     * through here.
     */
    private fun info(method:String, msg: Any? ="called"){
        val name = TaskInfoService::class.java.simpleName
        InfluxLogger.log(InfluxTable.taskinfo, 0,name, method, msg)
    }
    /**
     * Raises a named event through EventHelper with this object as the source.
     */
    private fun raise(e:String, vararg args:Any?) =
            EventHelper.raise(this@TaskInfoService, e, *args)
    /**
     * Period of the incremental load scan started by afterBootThen_400_BeginTaskScan.
     */
    private const val iTaskScanIntervalSeconds = 1L

    /**
     * Guards run with compareAndSet, so afterRun is raised at most once however often run is
     * called.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Task cache by id. Apart from any and filter, callers read or mutate it inside
     * synchronized(taskmap), so compound updates do not interleave; the stored TaskInfo objects
     * are shared and mutated in place.
     */
    private val taskmap = ConcurrentHashMap<Long, TaskInfo>()
    /**
     * Watermark for incremental loads: the largest update_time string seen so far, boxed in an
     * array so its own monitor guards it independently of taskmap. While it is empty,
     * loadPendingTasks applies no time bound.
     */
    private val _lastUpdateTime:Array<String> = arrayOf("")
    var lastUpdateTime:String
        get() = synchronized(_lastUpdateTime) { _lastUpdateTime[0] }
        set(value) {
            synchronized(_lastUpdateTime) { _lastUpdateTime[0] = value }
        }
    private val EmptyTask = TaskInfo.empty
    val emptyTask:TaskInfo get() = EmptyTask
    /**
     * Marks a task for deletion by toCleanUselessTasks, holding the cached object itself and the
     * nanos() time of marking. expired reads pendingDeleteDelayNanos on each call, so changing
     * that value also affects entries already marked; the test is strictly greater than.
     */
    data class PendingDeleteTask(val task: TaskInfo, val timenanos: Long = nanos()) {
        fun expired(): Boolean {
            val timediff = nanos() - timenanos
            return timediff > TaskInfoService.pendingDeleteDelayNanos
        }
    }

    /**
     * Tasks marked for deletion, by task id; only toCleanUselessTasks reads or writes it.
     */
    private val delmap = ConcurrentHashMap<Long, PendingDeleteTask>()
    /**
     * Grace period between marking a task unused and removing it from taskmap; internal and
     * mutable, so it can be changed within the module.
     */
    internal var pendingDeleteDelayNanos = TimeUnit.SECONDS.toNanos(30L)
    /**
     * Box lists of ioswap tasks by task id, loaded on first request and evicted four hours after
     * the last access.
     */
    private val gBoxCache: Cache<Long, List<IOSwapBox>> = CacheBuilder.newBuilder()
            .expireAfterAccess(4, TimeUnit.HOURS)
            .build<Long, List<IOSwapBox>>()

    //onboot
    override fun run() {
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }
    fun afterRunThen_100_toWaitBooting(){
        // Polls once per second until FinalBootedService.runflag is set; the block returns false
        // after raising afterBoot and true while still waiting, and that Boolean is handed back to
        // timer.
        timer(TimeUnit.SECONDS.toMillis(1)){
            val flag = FinalBootedService.runflag.get()
            info("toWaitBooting", "booting done ? $flag")
            if (flag) {
                raise("afterBoot")
                false
            } else
                true
        }
    }
    fun afterBootThen_100_toAbortProcessingTasks(){
        info("toAbortProcessingTasks","called")
        // The event starts with cancelled false; a listener that sets it to true before raise
        // returns stops the startup cancellation of running rows.
        val e = BeforeAbortProcessingBillsEvent(false)
        EventBusService.raise(e)
        if(e.cancelled){
            info("toAbortProcessingTasks","BeforeAbortProcessingBillsEvent.cancelled")
            return
        }
        info("toAbortProcessingTasks","calling TaskInfo.abortProcessingTasks")
        // Step 100 comes before toLoadPendingTasks at step 200; canceling first keeps these rows
        // out of the cache, because the load query selects only waiting, scheduling, processing
        // and paused rows.
        toAbortProcessingTasks()
    }
    //onboot
    /**
     *  调度引擎启动时,把数据库里状态是执行中的订单都设置成取消,保证都从待执行状态开始调度.
     */
    fun toAbortProcessingTasks():Boolean {
        return try {
            val db = IWoodORM.instance().context()
            // Waiting is not in this list, so queued rows keep their status; only scheduling,
            // processing and paused rows are canceled.
            val gRunningStatus = arrayOf(
                    TaskStatus.scheduling.code,
                    TaskStatus.processing.code,
                    TaskStatus.paused.code)
            val taskList = db.table("task_queue q")
                    .where("q.status_id in (${gRunningStatus.joinToString(",")})")
                    .selectArray<Any>("q.task_id")
            // When no row is in a running state, nothing is updated or alerted and the method
            // still returns true. Ids are joined straight into the in clause, e.g. ids 5 and 9
            // give task_id in (5,9).
            if(taskList.isNotEmpty()){
                val item = DataItem()
                item.set("status_id", TaskStatus.canceled.code)
                                item.set("update_time", Timestamp.valueOf(LocalDateTime.now()))
                val query = db.table("task_queue")
                                val iAffectedRows = query
                                        .where("task_id in (${taskList.joinToString(",")})")
                                        .update(item)

                // The live alert lists every canceled id under code 147 and expires after 24 hours
                // (86400 seconds).
                EventBusService.raise(LiveAlertMsg(this@TaskInfoService::class.java.simpleName,
                        147,
                    "RCS重启 强制取消下列运单: ${taskList.joinToString(",")}",
                        expireSeconds= TimeUnit.HOURS.toSeconds(24)))
            }
            true
        } catch (e: Throwable) {
            info("toAbortProcessingTasks", "WARNING ${e.message}")
            false
        }
    }
    //onboot
    fun afterBootThen_200_toLoadTaskQueue() {
        info("toLoadTaskQueue", "called")
        toLoadPendingTasks()
    }

    fun afterBootThen_300_hookCommandResultEvent() {
        info("hookCommandResultEvent", "called")
        // From here on, every CommandResultEvent on the bus reaches handleCommandResultEvent.
        EventBusService.hook(CommandResultEvent::class, this::handleCommandResultEvent)
    }

    private fun handleCommandResultEvent(e: CommandResultEvent) {
        info("handleCommandResultEvent", "event=$e")
        // Zero is treated as success and ignored; any other code goes through updateErrorCode,
        // which changes the cached task only if the REST call reports ok.
        if (e.errcode != 0) {
            updateErrorCode(e.taskid, e.errcode)
        }
    }

    /**
     * Loads rows changed at or after the watermark and adds only task ids not yet cached, so a
     * database row never overwrites a task already in memory here; refresh is the path that merges
     * database changes into cached tasks.
     */
    fun toLoadPendingTasks(){
        val changes = loadPendingTasks(lastUpdateTime)
        if (changes.isNullOrEmpty()) {
            info("toLoadPendingTasks","return none")
            return
        }
        val changelist = mutableListOf<TaskInfo>()
        usingtasks { map ->
            changes.forEach {
                if (!map.containsKey(it.taskId)) {
                    map[it.taskId] = it
                    changelist.add(it)
                }
            }
            // The watermark moves forward only, to the greatest update_time among all returned
            // rows, including those skipped as already cached; the comparison is on strings.
            // Because the query uses >=, rows at the watermark are read again on the next scan,
            // and the containsKey check skips them.
            val time = changes.mapNotNull { it.updateTime }.maxOrNull()
            if (time != null && time > lastUpdateTime) lastUpdateTime = time
        }
        changelist.forEach {
            info("toLoadPendingTasks",it)
        }
    }
    fun loadPendingTasks(since:String=""): List<TaskInfo> {
        val strWaitingStatusList = arrayOf(
                TaskStatus.waiting.code,
                TaskStatus.scheduling.code,
                TaskStatus.processing.code,
                TaskStatus.paused.code
        ).joinToString(",")
        // With an empty since, the only time filter is update_time not null and no argument is
        // bound; otherwise since is passed as a bound parameter, not spliced into the SQL.
        val strSinceTime = if(since.isNotEmpty()) "q.update_time >= ?" else "q.update_time is not null"
        val sinceArgs: Array<Any> = if (since.isNotEmpty()) arrayOf(since) else arrayOf()
        return try {
            val db = IWoodORM.instance().context()
            val list = db.table("task_queue q")
                        .where("q.status_id in (${strWaitingStatusList})")
                        .and(strSinceTime, *sinceArgs)
                        .selectDataList("q.*")
            val tl = list.map { mapDataItem2TaskInfo(it) }
            // Box lists of ioswap tasks are loaded into gBoxCache here; if one of those loads
            // throws, the catch below drops the whole batch and returns an empty list.
            if (!tl.isNullOrEmpty()) {
                tl.filter { it.modelCode == TaskModelCode.ioswap.code }
                        .forEach { getBoxList(it.taskId) }
            }
            tl
        } catch (e: Throwable) {
            info("loadPendingTasks", "WARNING ${e.stackTraceToString()}")
            listOf<TaskInfo>()
        }
    }

    /**
     * Builds a TaskInfo from one task_queue row. Missing numbers become 0. scan_on_taking and
     * scan_on_putting are true when the value is null, Int 1 or true, while appendflag and
     * completeflag are true only for Int 1 or true. Time columns go through getDateTimeString.
     */
    fun mapDataItem2TaskInfo(item: DataItem) =
         TaskInfo().also {
            it.taskId = item.getLong("task_id") ?: 0L
            it.modelCode = item.getString("model_code")
            it.sceneId = item.getLong("scene_id") ?: 0L
            it.robotId = item.getLong("robot_id") ?: 0L
            it.statusId = item.getLong("status_id") ?: 0L
            it.remark = item.getString("remark")
            it.creatorId = item.getLong("creator_id") ?: 0L
            it.createTime = getDateTimeString(item, "create_time")
            it.updatorId = item.getLong("updator_id") ?: 0L
            it.updateTime = getDateTimeString(item, "update_time")
            it.priority = item.getInt("priority") ?: 0
            it.errCode = item.getInt("err_code") ?: 0
            it.allowlist = item.getString("allowlist")
            it.denylist = item.getString("denylist")
            it.scanOnTaking = item.get("scan_on_taking") in listOf(null, 1, true)
            it.scanOnPutting = item.get("scan_on_putting") in listOf(null, 1, true)
            it.dstlocid = item.getLong("dstlocid") ?: 0L
            it.orderno = item.getString("orderno")
            it.zoneid = item.getLong("zoneid") ?: 0L
            it.poolid = item.getLong("poolid") ?: 0L
            it.appendflag = item.get("appendflag") in listOf(1, true)
            it.completeflag = item.get("completeflag") in listOf(1, true)
            it.bizflag = item.getInt("bizflag") ?: 0
            it.boxcount = item.getInt("boxcount") ?: 0
            it.goals = item.getString("goals")
            it.caller = item.getString("caller")
            it.bindtime = getDateTimeString(item, "bindtime")
            it.orderid = item.getLong("orderid") ?: 0L
            it.jsonext = item.getString("jsonext")
            it.dstSceneId = item.getLong("dst_scene_id") ?: 0L
    }
    /**
     * Returns null for a null column and otherwise formats with gFormat2Second. Timestamp and
     * java.sql.Date are tested before java.util.Date because both are its subclasses. A
     * java.sql.Date becomes midnight of that day, and a plain java.util.Date is read in the system
     * time zone.
     */
    fun getDateTimeString(item: DataItem, fieldName:String) = item.get(fieldName)?.let{t->
        when(t) {
            is LocalDateTime -> t.format(gFormat2Second)
            is String -> t
            is Timestamp -> t.toLocalDateTime().format(gFormat2Second)
            is Date -> t.toLocalDate().atStartOfDay().format(gFormat2Second)
            is java.util.Date -> t.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(gFormat2Second)
            else -> t.toString()
        }
    }
    /**
     * Reads one row straight from the database, bypassing the cache; it returns null both when the
     * id has no row and when the query fails, and the failure is only logged.
     */
    fun getByTaskID(taskId:Long): TaskInfo?{
        return try {
            val db = IWoodORM.instance().context()
            val list = db.table("task_queue q")
                .where("q.task_id=$taskId")
                .selectDataList("q.*")
            list.firstOrNull()?.let { mapDataItem2TaskInfo(it) }
        } catch (e: Throwable) {
            info("getByTaskID $taskId","WARNING ${e.message}")
            null
        }
    }

    /**
     * Returns the cached list and calls loadboxlist only when the id is absent or evicted; Guava's
     * get with a loader makes concurrent callers for the same key wait for one load.
     */
    fun getBoxList(taskId:Long): List<IOSwapBox> = gBoxCache.get(taskId) {
        IOSwapDataService.instance().loadboxlist(taskId)
    }

    fun afterBootThen_400_BeginTaskScan(){
        // Each timer gets its own busy flag, which is passed to launchwhenidle on every one-second
        // tick; the block always returns true.
        val isCrontabBusy = Mutable(false)
        timer(TimeUnit.SECONDS.toMillis(iTaskScanIntervalSeconds)) {
            launchwhenidle(isCrontabBusy, true) {
                raise("afterScanStart")
            }
            true
        }
    }
    /**
     * Each afterScanStart event performs one incremental load against lastUpdateTime.
     */
    fun afterScanStartThenLoadPendingTasks(){
        toLoadPendingTasks()
    }
    fun afterBootThen_500_BeginTaskClean(){
        // Every ten seconds, toCleanUselessTasks runs through launchwhenidle with this timer's own
        // busy flag.
        val isCrontabBusy = Mutable(false)
        timer(TimeUnit.SECONDS.toMillis(10L)){
            launchwhenidle(isCrontabBusy) {
                toCleanUselessTasks()
            }
            true
        }
    }
    /**
     * Removal in two phases under the taskmap lock: first it settles marks older than
     * pendingDeleteDelayNanos, then it marks every cached task now unused. With the 30 s delay and
     * 10 s ticks, a task marked at 10 s is not expired at 40 s (30 is not greater than 30) and is
     * removed at 50 s if it is still unused and still the same object.
     */
    fun toCleanUselessTasks(){
        usingtasks { map ->
            delmap.entries.filter { it.value.expired() }.map { it.key }.forEach { k ->
                val pendingdel = delmap[k]
                val curtask = map[k]
                // The mark is dropped instead of deleting when the id has left the cache, the
                // cached object is no longer the one marked (identity, not equality), or the task
                // is in use again; phase two then marks a replaced but unused object afresh with a
                // new time.
                if (curtask == null || curtask !== pendingdel?.task || isTaskInUse(curtask)) {
                    delmap.remove(k)
                    info("toCleanUselessTasks", "cancel pending delete $k")
                } else {
                    map.remove(k)
                    delmap.remove(k)
                    info("toCleanUselessTasks", "deleted task $k")
                }
            }
            // Ids already marked keep their original time, so repeated ticks do not restart the
            // grace period.
            map.entries.filter { !isTaskInUse(it.value) }.forEach {
                val k = it.key
                val t = it.value
                if (!delmap.containsKey(k)) {
                    info("toCleanUselessTasks","pending delete $k")
                    delmap[k] = PendingDeleteTask(t)
                }
            }
        }
    }

    /**
     * A task whose expired() is true counts as unused whatever its status. Otherwise waiting,
     * processing, scheduling and paused tasks are in use, and a task in any other status stays in
     * use while some robot's task stack holds its id.
     */
    fun isTaskInUse(task: TaskInfo): Boolean {
        if (task.expired()){
            info("isTaskInUse task=${task.taskId}:${task.modelCode}", "expired: $task")
            return false
        }
        val statuslist = listOf(TaskStatus.waiting.code,
                TaskStatus.processing.code,
                TaskStatus.scheduling.code,TaskStatus.paused.code)

        if (task.statusId.toInt() in statuslist) return true

        // 仍在某台车的任务栈中
        if (RobotLsmService.any { it.taskinstack(task.taskId) }) return true

        return false
    }
	
    /**
     * any and filter read taskmap values without its lock; ConcurrentHashMap iteration is weakly
     * consistent, and other threads may change the TaskInfo objects while the predicate runs.
     */
    fun any(filter: (TaskInfo)->Boolean) = taskmap.values.any(filter)

    fun filter(fn:(TaskInfo)->Boolean) = taskmap.values.filter(fn)

    /**
     * Writes the database first; the task is cached only when TaskInfo.insert returns true, and it
     * replaces any entry with the same id.
     */
    fun insert(task:TaskInfo):Boolean{
        val flag =TaskInfo.insert(task)
        return if (flag)
            synchronized(taskmap){taskmap[task.taskId] = task; info("insert",task);true}
        else false
    }
    /**
     * Changes the cached task under the lock, then writes the database. A robotid below 0 (default
     * -1) leaves robotId as it is. A cached status that differs from oldStatus is only logged, and
     * newStatus is applied anyway. An uncached task gives false with no database write, and the
     * database result is logged without affecting the return value.
     */
    fun updateStatus(taskId: Long, newStatus: Int, oldStatus: Int, robotid:Long=-1, mileage: Double = 0.0):Boolean{
        val preinfo = "updateStatus task=$taskId old=$oldStatus new=$newStatus"
        val result = synchronized(taskmap){
            taskmap[taskId]?.let { task ->
                if(robotid >= 0) task.robotId = robotid
                if (task.statusId!=oldStatus.toLong()){
                    info(preinfo, "WARNING status.old=${task.statusId}")
                }
                task.statusId = newStatus.toLong()
                task.updateTime = LocalDateTime.now().format(gFormat2Second)
                info(preinfo, "$oldStatus>$newStatus, $task")
                true
            } ?: run {
                info(preinfo, "task not found")
                false
            }
        }
        if (result) {
            // The full list of TaskStatus codes is passed along with the new status; how the row
            // is updated is left to ITaskInfoDataService.
            val flag = ITaskInfoDataService.instance().updatestatus(taskId, newStatus, TaskStatus.entries.map {it.code}, robotid, mileage)
            info(preinfo, "db.updated=${flag}")
        }
        return result
    }

    /** 切换场景 */
    fun toSwitchScene(taskId: Long, sceneId: Long): Boolean {
        // Writes the database first. The cached task gets the new scene and time only when at
        // least one row was updated, and true is returned then even if the task is not cached. A
        // failed update returns false and leaves memory untouched.
        val now = LocalDateTime.now().format(gFormat2Second)
        val affected = try {
            val db = IWoodORM.instance().context()
            db.table("task_queue").whereEq("task_id", taskId).update { d ->
                d.set("scene_id", sceneId)
                d.set("update_time", now)
            }
        } catch (e: Throwable) {
            info("toSwitchScene task=$taskId scene=$sceneId", "WARNING ${e.message}")
            return false
        }
        if (affected > 0) {
            synchronized(taskmap) {
                taskmap[taskId]?.also {
                    it.sceneId = sceneId
                    it.updateTime = now
                    info("toSwitchScene task=$taskId scene=$sceneId", it)
                }
            }
            return true
        }
        info("toSwitchScene task=$taskId scene=$sceneId", "WARNING task not found or scene unchanged")
        return false
    }

    /**
     * Updates the database row first; the cached robotId follows only on success, through
     * updateinmem. The log line after it reads taskmap outside the lock.
     */
    fun bindRobotId(taskId: Long, robotId: Long):Boolean{
        info("bindRobotId","taskid=$taskId robotid=$robotId")
        return ITaskInfoDataService.instance().updaterobotid(taskId,robotId).also{
            if (it){
                updateinmem(taskId){it.robotId = robotId}
                taskmap[taskId]?.also { info("bindRobotId","task=${it}") }
            }else{
                info("bindRobotId","failed")
            }
        }
    }
    /**
     * 更新任务错误码(通过REST API)
     */
    fun updateErrorCode(taskId: Long, errCode: Int): Boolean {
        info("updateErrorCode","taskId=$taskId, errCode=$errCode")
        val ok = try {
            // Sends taskId and errCode as a GET to the local REST route. The call counts as
            // success only when the response is a map whose ok entry passes isTrue; a non-map
            // response throws ClassCastException, which is caught and gives false.
            val getresponse = MagicHelper.api.get(
                "/v1/local/rest/rcs/domain/TaskInfo/updateErrorCode",
                mapOf("taskId" to taskId, "errCode" to errCode))
            getresponse?.let{ isTrue((it as Map<*, *>)["ok"])} ?: false
        } catch (e: Throwable) {
            info("updateErrorCode", e.stackTraceToString())
            return false
        }
        if (ok) {
            // The cached errCode changes only after a successful call; an uncached task is left as
            // it is.
            synchronized(taskmap) { taskmap[taskId]?.errCode = errCode }
        }
        return ok
    }
	
    /**
     * Same as refresh(taskId, false): a cached task keeps the status, robot and update time it has
     * in memory.
     */
    fun refresh(taskId: Long) {
        refresh(taskId, false)
    }

    /**
     * Reads the row outside the lock, then merges it into the cached object in place, so
     * references held elsewhere and any pending-delete mark stay valid. statusId, robotId and
     * updateTime are copied only when syncInFlightFields is true, because updateStatus changes
     * memory before the database and a row read in between can lag. allowlist and errCode are not
     * copied in either case. An uncached task is inserted as read.
     */
    fun refresh(taskId: Long,syncInFlightFields: Boolean) {
        val db = getByTaskID(taskId)
        if (db!=null){
            synchronized(taskmap){
                val task = taskmap[taskId]
                if (task!=null) {
                    task.modelCode = db.modelCode
                    task.remark = db.remark
                    task.creatorId = db.creatorId
                    task.createTime = db.createTime
                    task.updatorId = db.updatorId
                    task.denylist = db.denylist
                    task.scanOnTaking = db.scanOnTaking
                    task.scanOnPutting = db.scanOnPutting
                    task.orderno = db.orderno
                    task.zoneid = db.zoneid
                    task.poolid = db.poolid
                    task.appendflag = db.appendflag
                    task.completeflag = db.completeflag
                    task.priority = db.priority
                    task.dstlocid = db.dstlocid
                    task.sceneId = db.sceneId
                    task.goals = db.goals
                    task.caller = db.caller
                    task.bindtime = db.bindtime
                    task.orderid = db.orderid
                    task.jsonext = db.jsonext
                    task.dstSceneId = db.dstSceneId
                    task.bizflag = db.bizflag
                    task.boxcount = db.boxcount
                    if (syncInFlightFields) {
                        if (task.statusId != db.statusId || task.robotId != db.robotId) {
                            info("refresh", "sync in-flight db=${db.statusId}:${db.robotId} mem=${task.statusId}:${task.robotId}")
                        }
                        task.statusId = db.statusId
                        task.robotId = db.robotId
                        task.updateTime = db.updateTime
                    } else if (task.statusId != db.statusId || task.robotId != db.robotId) {
                        info("refresh", "WARNING skip in-flight db=${db.statusId}:${db.robotId} mem=${task.statusId}:${task.robotId}")
                    }
                    info("refresh","merged $task")
                } else {
                    taskmap[taskId] = db
                    info("refresh","inserted $db")
                }
            }
        } else {
            info("refresh","WARNING task not found ${taskId}")
        }
    }
    fun canceltaskqueue(sceneid: Long){
        // Cancels only cached waiting tasks of the scene, setting statusId and updateTime on the
        // shared objects; no database write is made here. AfterTaskAbortedEvent is raised for each
        // task after the lock is released. The live alert (code 601, 24 h) lists at most the first
        // 100 ids and is raised even when none were canceled.
        info("canceltaskqueue","sceneid=$sceneid")
        val abortlist = mutableListOf<TaskInfo>()
        val now = LocalDateTime.now().format(gFormat2Second)
        synchronized(taskmap){
            abortlist.addAll(taskmap.values.filter { it.sceneId==sceneid && it.statusId == TaskStatus.waiting.code.toLong() }.onEach{
                it.statusId = TaskStatus.canceled.code.toLong()
                it.updateTime = now
                info("canceltaskqueue","taskid=${it.taskId}")
            })
        }

        abortlist.forEach {
            EventBusService.raise(AfterTaskAbortedEvent(it))
        }
        EventBusService.raise(LiveAlertMsg(this::class.java.simpleName,
                            601,
            "场景${sceneid} 清空运单队列 ${abortlist.take(100).map { it.taskId }.joinToString(",")}...",
                            expireSeconds= TimeUnit.HOURS.toSeconds(24),
                            sceneId = sceneid))
    }

    /**
     * Runs action on the map while holding the taskmap monitor, the same lock the other mutators
     * take.
     */
    private inline fun <R> usingtasks(action: (MutableMap<Long, TaskInfo>) -> R): R = synchronized(taskmap){ action(taskmap) }

    fun istaskpaused(taskid:Long) = istaskstatusin(taskid, TaskStatus.paused)
    fun istaskprocessing(taskid:Long) = istaskstatusin(taskid, TaskStatus.processing)
    /**
     * Returns false when the task is not cached; otherwise returns true when its statusId matches
     * the code of any given status.
     */
    fun istaskstatusin(taskid:Long,vararg statuslist: TaskStatus) = synchronized(taskmap){

        taskmap[taskid]?.let {
            val status = it.statusId
            statuslist.map{
                it.code.toLong()}.contains(status)
        } ?: false }

    /**
     * Returns the shared cached object itself; changes made to it after the lock is released are
     * not guarded.
     */
    operator fun get(taskid:Long) = synchronized(taskmap){ taskmap[taskid] }
	
    /**
     * Runs action on the cached task under the lock, and does nothing when the id is not cached.
     */
    fun updateinmem(taskid: Long,action:(TaskInfo)->Unit) {
        synchronized(taskmap){
            taskmap[taskid]?.let{
                action(it)
            }
        }
    }

    /**
     * 更新任务的 allowlist
     * @return true 如果成功更新
     */
    fun updateAllowList(taskId: Long, newAllowList: String): Boolean {
        // The memory step yields skipDb, which is true when the task is cached but not waiting;
        // the method then returns false with no database write. An uncached task goes straight on
        // to the database. A waiting cached task has its allowlist changed first, and that change
        // stays even if the database update fails or finds the row no longer waiting.
        val now = LocalDateTime.now().format(gFormat2Second)
        val status = TaskStatus.waiting.code.toLong()

        // Update memory first
        val skipDb = synchronized(taskmap) {
            val task = taskmap[taskId]
            if (task == null) {
                false
            } else if (task.statusId != status) {
                info("updateAllowList task=$taskId", "skip not waiting status=${task.statusId}")
                true
            } else {
                task.allowlist = newAllowList
                task.updateTime = now
                info("updateAllowList task=$taskId", "mem allowlist='$newAllowList'")
                false
            }
        }
        if (skipDb) return false

        // Then update DB (only if still waiting)
        return try {
            val db = IWoodORM.instance().context()
            // The status_id guard applies the write only to rows still waiting in the database;
            // the result is true only when a row changed.
            val rowsAffected = db.table("task_queue")
                .where("task_id = ? AND status_id = ?", taskId, TaskStatus.waiting.code)
                .update { d ->
                    d.set("allowlist", newAllowList)
                    d.set("update_time", now)
                }
            info("updateAllowList task=$taskId", "db.updated=$rowsAffected")
            rowsAffected > 0
        } catch (e: Throwable) {
            info("updateAllowList task=$taskId", "WARNING ${e.message}")
            false
        }
    }

    /**
     * 清空场景中未启动(waiting)运单的 allowlist。
     *
     * @return 被清空 allowlist 的运单数
     */
    fun clearPendingAllowlists(sceneId: Long): Int {
        // Candidates are the union of cached and stored waiting tasks of the scene that have a
        // non-blank allowlist; memory {1,2} and database {2,3} give calls for 1, 2 and 3. If the
        // database query fails, only memory candidates are used. Each id is cleared through
        // updateAllowList with an empty string, and only calls that return true are counted.
        val status = TaskStatus.waiting.code.toLong()
        // 1) 从内存取（持锁）
        val fromMem = synchronized(taskmap) {
            taskmap.values
                .filter { it.sceneId == sceneId && it.statusId == status && !it.allowlist.isNullOrBlank() }
                .map { it.taskId }
                .toSet()
        }
        // 2) 从 DB 兜底
        val fromDb = try {
            val db = IWoodORM.instance().context()
            db.table("task_queue")
                .where("scene_id = ? AND status_id = ? AND allowlist IS NOT NULL AND allowlist <> ''",
                    sceneId, TaskStatus.waiting.code)
                .selectArray<Long>("task_id")
                .toSet()
        } catch (e: Throwable) {
            info("clearPendingAllowlists scene=$sceneId", "WARNING db candidates: ${e.message}")
            emptySet<Long>()
        }
        val all = fromMem + fromDb
        info("clearPendingAllowlists scene=$sceneId", "candidates=${all.size} mem=${fromMem.size} db=${fromDb.size}")
        var cleared = 0
        all.forEach { tid ->
            if (updateAllowList(tid, "")) cleared++
        }
        info("clearPendingAllowlists scene=$sceneId", "cleared=$cleared")
        return cleared
    }
}
