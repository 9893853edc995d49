/*
 * Drives each robot through an ioswap task: it chooses the next box action, moves and lifts to it,
 * asks the IO servers for permission, takes, stores, picks and puts boxes, reports the results,
 * and ends the task. run() hooks the event bus so every dispatch loop raises "afterdispatch" with
 * the robot. Handler methods named after an event, such as afterdispatchthen_410_tryTakingBox or
 * beforeSelectTargetThen_200_tryMergeLDOutboundBills, then act on it. Each handler checks the
 * robot state and the logs left by earlier steps, so it does nothing until its turn comes.
 * Per-task state lives in robot context beans and is reset when the task id changes: the box list,
 * the working target, and the control, request and notify logs. Merging later bills appends their
 * boxes to the running task's list.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.agvcell.BeforeCheckingForkWhenPuttingEvent
import com.galsatec.agvserver.server.agvcell.BeforeCheckingStoreBoxEvent
import com.galsatec.agvserver.server.agvcell.BeforeMovingToWorkingTargetEvent
import com.galsatec.agvserver.server.agvcell.BeforeSendingStoreBoxCmdEvent
import com.galsatec.agvserver.server.alertcenter.planning.AgvPoseInvalidHelper
import com.galsatec.agvserver.server.alertcenter.planning.IBOXContainerNotFoundEvent
import com.galsatec.agvserver.server.alertcenter.planning.IBOXDeliveryTimeoutEvent
import com.galsatec.agvserver.server.alertcenter.planning.PlanningErrors
import com.galsatec.agvserver.server.alertcenter.planning.RCSCellNotFoundEvent
import com.galsatec.agvserver.server.angleadjust.QueryAngleAdjustEvent
import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.BoxReleaseModes
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.constant.LiftStateFlag
import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.constant.WMSNotifyFlag
import com.galsatec.agvserver.server.continuing.ContinuingSwitchRobotEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.domain.store.LiftAngleStore
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterMergedNewBoxesEvent
import com.galsatec.agvserver.server.event.AfterNotifyPuttingDoneEvent
import com.galsatec.agvserver.server.event.AfterNotifyTakingDoneEvent
import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import com.galsatec.agvserver.server.domain.service.ShelfCellService
import com.galsatec.agvserver.server.model.PuttingBoxMsg
import com.galsatec.agvserver.server.model.TakingBoxMsg
import com.galsatec.agvserver.server.event.AfterSentRaiseAlarmCmdEvent
import com.galsatec.agvserver.server.event.AfterTakingBoxEvent
import com.galsatec.agvserver.server.event.AfterTakingFailedEvent
import com.galsatec.agvserver.server.event.BeforeApplyRule41Event
import com.galsatec.agvserver.server.event.BeforeNotifyWCSTakenEvent
import com.galsatec.agvserver.server.event.BeforeNotifyWMSTakenEvent
import com.galsatec.agvserver.server.event.BeforePuttingBoxEvent
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.ibox.IBOXApiConfig
import com.galsatec.agvserver.server.ibox.IBOXRequestDeliversResult
import com.galsatec.agvserver.server.ibox.NotifyPuttingDoneEvent
import com.galsatec.agvserver.server.ibox.NotifyTakingDoneEvent
import com.galsatec.agvserver.server.ibox.RequestPuttingBatchEvent
import com.galsatec.agvserver.server.ibox.RequestPuttingEvent
import com.galsatec.agvserver.server.ibox.RequestTakingBatchEvent
import com.galsatec.agvserver.server.ibox.RequestTakingEvent
import com.galsatec.agvserver.server.ibox.shensi.BeforeIBOXCancelledEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeCalculateTargetEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeEndingTask
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeLiftRevolveEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePickingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestBatchPuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestBatchTakingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestPuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestTakingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetWhenTaskBoundEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeTakingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapQueryAdjustBillsEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapQueryVirtualCellEvent
import com.galsatec.agvserver.server.ioswap.event.WmsNotifyFailedEvent
import com.galsatec.agvserver.server.jammedaisle.JammedAislePlanningService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.Roadway
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.projectsetting.boxcheck.ProjectBoxcheckService
import com.galsatec.agvserver.server.projectsetting.scanmode.ProjectScanModeService
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.RaiseAlarmCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.model.ControlLogs
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.RCSCmdLog
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.debug.RobotDebugService
import com.galsatec.agvserver.server.rgs.AfterIOSwapCancelledEvent
import com.galsatec.agvserver.server.rgs.shensi.RGSTokenService
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.agvserver.server.staticrules.rules.Rule26PickingFromFarGoalInRoadway
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.galsatec.agvserver.server.staticrules.rules.Rule41LDOutboundMerge
import com.galsatec.agvserver.server.staticrules.rules.Rule51DisableReselectTarget
import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone
import com.galsatec.agvserver.server.staticrules.rules.Rule60OnlyOneTakesFlowlineInboundBill
import com.galsatec.agvserver.server.staticrules.rules.Rule70AlwaysStoreBox
import com.galsatec.agvserver.server.staticrules.rules.Rule74DualDepthChecking
import com.galsatec.agvserver.server.staticrules.rules.Rule75LiftBeforeParking
import com.galsatec.agvserver.server.staticrules.rules.Rule92IgnoreWmsFailure
import com.galsatec.agvserver.server.zonegroup.IZoneGroupDataService
import com.galsatec.common.Helpers
import com.galsatec.common.Helpers.isNotTrue
import com.galsatec.common.Helpers.isTrue
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlin.text.equals

/**
 * Single shared executor; no robot data is held in its own fields apart from Guava caches. Every
 * other per-robot value is read and written through robot.require / setcontextbean with the string
 * keys below, and each helper that owns such a bean compares its stored task id with
 * robot.taskid() and resets itself when they differ.
 */
object IOSwapOrderExecutor : Runnable {

    /**
     * Set by the first run() call; later calls see true and return at once, so each hook is
     * installed at most once.
     */
    private val runflag = AtomicBoolean(false)

    /**
     * Context key under which getBoxList and setBoxList keep a LoadedBoxList, which pairs the task
     * id with its boxes.
     */
    private val gKeyOfBoxList = "IOSwapOrderExecutor.boxlist".lowercase()

    /**
     * 交换存放的缓存
     */
    private val sortInsidePuttingCache =
        CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(4096).build<String, List<Long>>()


    /**
     * 交换取出的缓存
     */
    private val sortInsideTakingCache =
        CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(4096).build<String, List<Long>>()


    /**
     * Context key of the current IOSwapAction. clearWorkingTarget stores the Long 0 under it
     * instead of deleting it, which is why getWorkingTarget reads the value with a safe cast;
     * toCancelItem deletes the key outright.
     */
    val keyofWorkingTarget = "IOSwapOrderExecutor.workingtarget".lowercase()

    /**
     * 缓存箱数据, 30秒有效期
     */
    private val boxlistcache =
        CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).maximumSize(256).build<Long, List<IOSwapBox>>()


    /**
     * 根据itemid进行取放的规则
     */
    private val gDefaultSortRule =
        Rule56SortPuttingOrderAtIOZone().apply {
            // Fallback sort rule used by nextIOSwapAction and by the batch putting request when no
            // Rule56 rule covers the position. Its name marks it as ordering by item id; by_itemid
            // is the only switch set to 1.
            name = "default-by-itemid"
            by_height = 0
            by_distance = 0
            by_height2 = 0
            by_itemno = 0
            by_itemid = 1
        }

    /**
     * Key of a two-slot LongArray [task id, last ready time] kept by lastreadytimeof; unlike the
     * keys below it is not lowercased.
     */
    private val keyoflastreadytime = this::class.java.simpleName + ".lastreadytime"

    /**
     * Key of the per-task IORequestMap that records notify calls (taken / put confirmations) sent
     * to IO servers.
     */
    private val keyofionotifylogs = (this::class.java.simpleName + ".ionotifylogs").lowercase()

    /**
     * Key of the per-task IORequestMap that records requests (deliver / store) sent to IO servers
     * before a take or put.
     */
    private val keyofiorequestlogs = (this::class.java.simpleName + ".iorequestlogs").lowercase()

    /**
     * Key of the per-task ControlLogs that records commands sent to the robot (lift, take, store,
     * pick, put) and whether they succeeded.
     */
    private val keyofcontrollogs = (this::class.java.simpleName + ".controllogs").lowercase()

    /**
     * Per-robot queue of WMS failure alarms, used by hasAlarmLog and the alarm handler to decide
     * whether an alarm for a box was already raised; an entry lives until 24 hours pass without
     * access.
     */
    private val cacheNotifyFailed =
        CacheBuilder.newBuilder().expireAfterAccess(24, TimeUnit.HOURS)
            .build<Long, SizeLimitedLinkedQueue<WmsNotifyFailedAlarmLog>>()

    /**
     * Writes each message twice: to the robot table of the Influx log under this class name, and
     * to the robot debug log prefixed with "ioswap.".
     */
    private fun info(robotid: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
        RobotDebugService.log(robotid, "ioswap.$method", msg)
    }

    /**
     * Logs to the root table with robot id 0, so callers such as the merge handlers put the robot
     * id into the message text.
     */
    private fun logdebug(msg: Any?) = InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, "logdebug", msg)

    /**
     * Raises a named event through EventHelper with this object as the sender; the dispatch loop,
     * target selection, task ending and WMS failure paths use this with names like "afterdispatch"
     * and "beforeSelectTarget".
     */
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * Installs the three bus hooks that feed this executor: the dispatch loop, task cancellation
     * and task binding.
     */
    override fun run() {
        // Atomic check-and-set, so concurrent callers cannot both pass and register the hooks
        // twice.
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        // Every DefaultEventLoop tick is turned into a named "afterdispatch" event carrying the
        // robot; the afterdispatchthen_* handlers are the receivers of that name.
        EventBusService.hook(DefaultEventLoop::class) { runAfterdispatch(it) }
        EventBusService.hook(BeforeTaskCancelEvent::class) { handleBeforeTaskCancelEvent(it) }
        EventBusService.hook(AfterTaskBindingEvent::class) { handleAfterTaskBindingEvent(it) }
    }

    /**
     * 获取订单箱数据
     */
    fun getBoxList(robot: SmartAgv2403): List<IOSwapBox> {
        // Local logger bound to this robot and method name; the same pattern is used in several
        // methods below.
        fun _log(msg: Any) = info(robot.robotId, "getBoxList", msg)

        // Robots without a task, or with a task of another model, get an empty list, which most
        // callers treat as "nothing to do".
        val task = robot.task()
        if (task.isempty() || task.modelCode != TaskModelCode.ioswap.code) {
            return emptyList()
        }

        val taskid = task.taskId

        // require builds the bean only the first time the key is missing; it loads from
        // TaskInfoService and logs every box once per robot.
        var value = robot.require(gKeyOfBoxList) {
            val boxList = TaskInfoService.getBoxList(taskid)
            info(
                robotid = robot.robotId,
                method = "getBoxList.init $taskid",
                msg = boxList.map { "i=${it.itemid},b=${it.boxcode},s=${it.srcalias},d=${it.dstalias},f=${it.statusflag}" }
            )
            LoadedBoxList(taskid, boxList)
        }

        // The cached list is reloaded from IOSwapDataService when it belongs to another task,
        // holds any box of another task, or is empty. An empty list is therefore reloaded on every
        // call. The reloaded list is stored through setBoxList, which also refreshes the working
        // target's box.
        var boxlist = if (
            value.taskId != taskid ||
            value.boxList.any { it.taskid != taskid } ||
            value.boxList.isEmpty()
        ) {
            IOSwapDataService.instance().loadboxlist(taskid).also { newboxlist ->
                _log(newboxlist.map { "i=${it.itemid},b=${it.boxcode},s=${it.srcalias},d=${it.dstalias},f=${it.statusflag}" })
                setBoxList(robot, newboxlist)
            }
        } else {
            value.boxList
        }

        // Cancelled boxes are hidden from callers, but they stay in the cached bean, so
        // toCancelItem's in-memory status change survives the next call.
        val SKIP = arrayOf(IOBoxStatus.cancelled.code)
        boxlist = boxlist.filter { it.statusflag !in SKIP }

        return boxlist
    }

    /**
     * 缓存订单箱数据, 并同步正在处理的目标
     */
    fun setBoxList(robot: SmartAgv2403, boxlist: List<IOSwapBox>) {
        fun _log(msg: Any) = info(robot.robotId, "setBoxList", msg)

        // Logs item id, box code and status of every box, which makes status changes visible in
        // the debug log.
        _log(boxlist.joinToString { "i=${it.itemid},b=${it.boxcode},f=${it.statusflag}" })

        val taskid = robot.taskid()
        // The list is stored under the robot's current task id, so a list set for a merged bill
        // still counts as the running task's list.
        robot.setcontextbean(gKeyOfBoxList, LoadedBoxList(taskid, boxlist))

        // update the target, for the box status may be changed
        val target = getWorkingTarget(robot) ?: return
        // Swaps the working target's box for the new instance with the same item id, so later
        // status and cell updates made on the list reach the target. When no box matches, the
        // target keeps its old box object.
        target.box = boxlist.firstOrNull { it.itemid == target.box.itemid } ?: return
        return
    }


    /**
     * 正在处理的目标
     */
    fun getWorkingTarget(robot: SmartAgv2403): IOSwapAction? {
        // Returns null when nothing was stored or the stored value is not an IOSwapAction, as
        // after clearWorkingTarget.
        val value = robot.getcontextbean(keyofWorkingTarget) ?: return null
        // A target whose box belongs to a previous task is ignored, so a target left over from the
        // last task is never acted on.
        return (value as? IOSwapAction)?.takeIf { it.box.taskid == robot.taskid() }
    }

    fun setWorkingTarget(robot: SmartAgv2403, target: IOSwapAction) {
        val value = target
        // Stores the very object given; later handlers mutate its box (for example final cells
        // from IO servers), so doSelectTarget avoids replacing an equal target.
        robot.setcontextbean(keyofWorkingTarget, value)
    }

    fun clearWorkingTarget(robot: SmartAgv2403) {
        fun _log(msg: Any) = info(robot.robotId, "clearWorkingTarget", msg)

        // Stores 0 rather than removing the key; getWorkingTarget treats any non-IOSwapAction
        // value as no target.
        robot.setcontextbean(keyofWorkingTarget, 0)
        _log("called")
    }

    /**
     * Builds a lowercased per-key context name, so each interval key gets its own IntervalBean per
     * robot.
     */
    fun keyofIntervalBean(key: String): String = "${this::class.java.simpleName}.interval($key)".lowercase()

    fun getIntervalSecondsBean(robot: SmartAgv2403, key: String): IntervalBean {
        // The bean is created with the current task id the first time this key is used for the
        // robot.
        val intervalbean = robot.require(keyofIntervalBean(key)) { IntervalBean(key, robot.taskid()) }
        val tid = robot.taskid()
        // On a task change the last run time is reset to 0, so the first interval() call of the
        // new task fires at once.
        if (intervalbean.taskid != tid) {
            intervalbean.taskid = tid
            intervalbean.updatetime = 0
        }
        return intervalbean
    }

    /**
     * 设定时间限制触发点
     */
    fun interval(robot: SmartAgv2403, key: String, millis: Long, action: () -> Unit) {
        // Throttles action per robot and key.
        val bean = getIntervalSecondsBean(robot, key)
        val now = Helpers.now()
        // Runs action only when more than millis have passed since the last run. With millis 500
        // and a last run at 1000: now 1500 gives 500, which is not above 500, so it skips; now
        // 1501 runs and records 1501.
        if (now - bean.updatetime <= millis) {
            return
        }
        // The time is recorded before action runs, so a failing action still counts as run for the
        // throttle.
        bean.updatetime = now
        action()
    }


    fun afterdispatchthen_100_toCheckNewBoxList(robot: SmartAgv2403) {
        // Picks up boxes appended to the running bill after it was loaded and adds them to the
        // robot's list.
        fun _log(msg: Any) = info(robot.robotId, "afterdispatchthen_100_toCheckNewBoxList", msg)

        val task = robot.task()
        // The model code is compared to "ioswap" ignoring case, unlike the exact code comparison
        // in getBoxList.
        if (task.isempty() || !"ioswap".equals(task.modelCode, ignoreCase = true)) {
            return
        }

        // Failures are only logged, with the stack trace cut to 500 characters, so a broken append
        // never stops the dispatch loop.
        runCatching {
            val appendlist = IOSwapOrderTrackingService.getAppendList(task.taskId)
            // runCatching is inline, so this return leaves the whole method; the tracking service
            // lists appended codes, and without any the box list is not reloaded.
            if (appendlist.isEmpty()) {
                return
            }
            val oldlist = getBoxList(robot)
            // Known boxes are identified by boxid(), so a reloaded box matches an old one only
            // when their ids agree.
            val oldset = oldlist.map { it.boxid() }.toSet()
            val nowboxlist = IOSwapDataService.instance().loadboxlist(task.taskId)
            // An empty reload is treated as a load failure and keeps the current list untouched.
            if (nowboxlist.isEmpty()) {
                _log("WARNING: failed loading nowboxlist")
                return
            }
            val newlist = nowboxlist.filter { it.boxid() !in oldset }
            if (newlist.isEmpty()) {
                return
            }
            _log("newlist=${newlist.map { it.boxid() }}")

            // Only boxes missing from the current list are appended; toAppendNewBoxList filters
            // again against its own fresh read.
            toAppendNewBoxList(robot, newlist)
        }.onFailure { e ->
            _log("WARNING: ${e.stackTraceToString().take(500)}")
        }
        return
    }

    fun toAppendNewBoxList(robot: SmartAgv2403, newboxlist: List<IOSwapBox>) {
        // Appends boxes from a merged or extended bill to the robot's list and announces them.
        val taskid = robot.taskid()
        val oldBoxList = getBoxList(robot)

        val oldset = oldBoxList.map { it.boxid() }.toSet()
        // New boxes are numbered from the smallest existing itemno, or 0 for an empty list. With
        // old itemnos 3, 4, 5 the minimum is 3 and two new boxes receive 4 and 5.
        val itemno = oldBoxList.minOfOrNull { it.itemno } ?: 0

        val bl = oldBoxList.toMutableList()
        // Boxes already present by boxid are dropped and the rest are ordered by their own itemno
        // before renumbering.
        val nl = newboxlist.filter { oldset.contains(it.boxid())==false }.sortedBy { it.itemno }
        // A call with nothing new logs a warning and changes nothing, so repeated merges of the
        // same boxes are harmless.
        if( nl.isEmpty() ) {
            toAppendNewBoxList_log(robot, "WARNING: nl.isEmpty")
            return
        }

        nl.forEachIndexed { i, box -> box.itemno = itemno + i + 1 }
        // The appended boxes take the running task's id, so getBoxList's "any box of another task"
        // check does not trigger a reload that would drop them.
        nl.forEach { it.taskid = taskid }
        bl.addAll(nl)

        // setBoxList also refreshes the working target's box from the combined list.
        setBoxList(robot, bl)
        toAppendNewBoxList_log(robot, "all=${bl.map{it.boxid()}}")

        // Listeners receive only the appended boxes, not the whole list.
        EventBusService.raise(AfterMergedNewBoxesEvent(robot, nl))
    }

    private fun getBlackInboundBills(robot: SmartAgv2403): UnmergableBills {
        // Task ids of inbound bills that must not be merged into the running task;
        // beforeSelectTargetThen_100_tryMergeInboundBills adds to it and skips its entries.
        val unmergable = robot.require("${javaClass.simpleName}.blackinbound"){
            UnmergableBills(robot.taskid())
        }
        // The set is emptied when the robot has moved on to another task, so a bill refused for
        // one task may be merged into a later one.
        if( unmergable.taskid != robot.taskid() ) {
            unmergable.taskid = robot.taskid()
            unmergable.bills.clear()
        }
        return unmergable
    }

    private fun getBlackOutboundBills(robot: SmartAgv2403): UnmergableBills {
        // Same per-task reset scheme as the inbound set, used by the outbound merge handler with
        // its own key.
        val unmergable = robot.require("${javaClass.simpleName}.blackoutbound"){
            UnmergableBills(robot.taskid())
        }
        if( unmergable.taskid != robot.taskid() ) {
            unmergable.taskid = robot.taskid()
            unmergable.bills.clear()
        }
        return unmergable
    }

    fun isTakingOrPuttingBox(robot: SmartAgv2403): Boolean {
        // True only while the lift reports doing and the last chassis command is a take or a
        // release; any other command or an idle lift gives false.
        val st = robot.robotstate()
        if( st.liftStateFlag != LiftStateFlag.doing.code ) {
            return false
        }

        // No recorded chassis command means no take or put can be in progress.
        val cmd = robot.lastchascmd()?.cmd
        if( cmd == null ) {
            return false
        }

        if( cmd is TakeBoxCmd ) {
            return true
        }
        if( cmd is ReleaseBoxCmd ) {
            return true
        }
        return false
    }

    fun afterdispatchthen_900_trySelectTarget(robot: SmartAgv2403) {
        // 不是自己的任务不处理
        if( robot.notreadyforchas(TaskModelCode.ioswap) ) {
            return
        }

        // 正在取下货时推迟选择目标
        if( isTakingOrPuttingBox(robot) ) {
            return
        }

        // doSelectTarget is also called directly after task binding and after virtual cells are
        // confirmed.
        doSelectTarget(robot)
    }

    fun doSelectTarget(robot: SmartAgv2403) {
        // Chooses the working target in fixed priority: adjust bills, LD adjustment, inside
        // adjustment, virtual cells, inside taking, IO swap, inside putting, then nothing. Each
        // candidate goes through beforeSelectTarget handlers, and any handler can cancel it; a
        // cancel clears the target.
        val scene = robot.scenemodel()
        // While moving, distances and path weights are computed from the next passing point, where
        // the robot will be, rather than from its last reported point.
        val pos = if( robot.ismoving() ) robot.nextPassingPoint() else robot.pos()
        // An unknown or invalid pose stops selection without touching the current target.
        if( pos == null || !AgvPoseInvalidHelper.isValid(pos) ) {
            doSelectTarget_log(robot, "return pos null")
            return
        }

        // Read before any handler runs, so the later "same action" comparisons refer to the target
        // as it was at the start of this call.
        val lastaction = getWorkingTarget(robot)

        // 0.0 在出入库区域时，先让监听者检查是否有需要调整的单据
        if (Rule39WaitToMergeLaterBills.atIOArea(robot)) {
            // Listeners may merge an adjust bill; a hit returns at once and leaves the old target,
            // so the next loop selects from the enlarged box list.
            val e = IOSwapQueryAdjustBillsEvent(robot)
            raise("beforeQueryAdjustBills", e)
            if (e.hit) {
                doSelectTarget_log(robot, "return 0.0 IOSwapQueryAdjustBillsEvent.hit")
                return
            }
        }

        val boxlist = getBoxList(robot)
        if( boxlist.isEmpty() ) {
            doSelectTarget_log(robot, "return boxlist.isEmpty")
            return
        }

        // Raised through the class-based bus rather than the named raise; a cancel here clears the
        // target and stops selection for this loop.
        val evt = IOSwapBeforeCalculateTargetEvent(robot, boxlist)
        EventBusService.raise(evt)

        if( evt.cancelled ) {
            clearWorkingTarget(robot)
            doSelectTarget_log(robot, "return IOSwapBeforeCalculateTargetEvent.cancelled")
            return
        }

        // 0.1 最近的LD调整动作
        val ldAdjustAction = nearestLDAdjustAction(robot, scene, pos, boxlist)
        if( ldAdjustAction != null ) {
            // The merge handlers set cancelled after merging a bill; clearing the target then
            // makes the next loop re-select with the merged boxes.
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, ldAdjustAction)
            raise("beforeSelectTarget", evt1)

            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-0.1 ${ldAdjustAction.opflag} box=${ldAdjustAction.box.boxid()}")
                return
            }

            // The same operation on the same box keeps the existing target object, so changes
            // other handlers made to its box, such as a final destination cell, are not lost by
            // replacing it with a fresh action.
            if( lastaction?.opflag == ldAdjustAction.opflag && lastaction.box?.boxid() == ldAdjustAction.box?.boxid() ) {
                doSelectTarget_log(robot, "return 0.1: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "0.1 ${ldAdjustAction.opflag} box=${ldAdjustAction.box?.boxid()} src=${ldAdjustAction.box?.srcshelfid} dst=${ldAdjustAction.box?.dstshelfid}")
            setWorkingTarget(robot, ldAdjustAction)
            return
        }

        // 0.2 第一个内部调整动作
        val insideAdjustAction = firstInsideAdjustAction(robot, scene, pos, boxlist)
        if( insideAdjustAction != null ) {
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, insideAdjustAction)
            raise("beforeSelectTarget", evt1)

            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-0.2 ${insideAdjustAction.opflag} box=${insideAdjustAction.box.boxid()}")
                return
            }

            if( lastaction?.opflag == insideAdjustAction.opflag && lastaction.box?.boxid() == insideAdjustAction.box?.boxid() ) {
                doSelectTarget_log(robot, "return 0.2: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "0.2 ${insideAdjustAction.opflag} box=${insideAdjustAction.box?.boxid()} src=${insideAdjustAction.box?.srcshelfid} dst=${insideAdjustAction.box?.dstshelfid}")
            setWorkingTarget(robot, insideAdjustAction)
            return
        }

        // Polling period for the real cells of boxes whose destination is a virtual shelf.
        val interval_millis_to_confirm_virtual_cell = 3000L
        // Only at the IO area: a taken box whose destination shelf is virtual blocks all further
        // selection until its real cell is known, and the real cells are requested at most every 3
        // seconds.
        if( Rule39WaitToMergeLaterBills.atIOArea(robot) ) {
            // 目标为虚拟货位且已取走的箱子，定时查询其实际货位
            val vl = boxlist.filter{ isVirtualShelf(scene, it.dstshelfid) && hastaken(robot, it) }
            if( vl.isNotEmpty() ) {
                interval(robot, "IOSwapQueryVirtualCellEvent.raise", interval_millis_to_confirm_virtual_cell){
                    // The event carries a callback with a map from item id to cell code;
                    // doSelectTargetConfirmCells hands it to toConfirmVirtualCells, which rewrites
                    // the boxes and selects again.
                    EventBusService.raise(IOSwapQueryVirtualCellEvent(robot, robot.task(), vl){ mapItemid2Cell ->
                        doSelectTargetConfirmCells(robot, mapItemid2Cell)
                    })
                }

                doSelectTarget_log(robot, "return 0.2 virtual shelf ${vl.map{it.boxid()}}")
                return
            }
        }

        // 1. 内部取货
        val insidetakingbox = nearestInsideTakingBox(robot, scene, pos, boxlist)
        if( insidetakingbox != null ) {
            val action = IOSwapAction(insidetakingbox, IOSwapOPFlag.takinginside)
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, action)
            raise("beforeSelectTarget", evt1)

            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-1 ${action.opflag} box=${action.box.boxid()}")
                return
            }

            // Same rule as rank 0.1: an unchanged inside-taking target is kept as is.
            if( lastaction?.opflag == IOSwapOPFlag.takinginside && lastaction.box?.boxid() == insidetakingbox.boxid() ) {
                doSelectTarget_log(robot, "return 1: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "1.0 ${action.opflag} box=${action.box.boxid()} src=${action.box.srcshelfid} dst=${action.box.dstshelfid}")
            setWorkingTarget(robot, action)
            return
        }

        // 2. 下一个出入库动作
        val nextioswapaction = nextIOSwapAction(robot, boxlist)
        if( nextioswapaction != null ) {
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, nextioswapaction)
            raise("beforeSelectTarget", evt1)

            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-2 ${nextioswapaction.opflag} box=${nextioswapaction.box.boxid()}")
                return
            }

            if( lastaction?.opflag == nextioswapaction.opflag && lastaction.box?.boxid() == nextioswapaction.box?.boxid() ) {
                doSelectTarget_log(robot, "return 2: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "2.0 ${nextioswapaction.opflag} box=${nextioswapaction.box.boxid()} src=${nextioswapaction.box.srcshelfid} dst=${nextioswapaction.box.dstshelfid}")
            setWorkingTarget(robot, nextioswapaction)
            return
        }

        // 3. 内部放货
        val insideputtingbox = nearestInsidePuttingBox(robot, scene, pos, boxlist)
        if( insideputtingbox != null ) {
            val action = IOSwapAction(insideputtingbox, IOSwapOPFlag.puttinginside)
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, action)
            raise("beforeSelectTarget", evt1)

            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-3 ${action.opflag} box=${action.box.boxid()}")
                return
            }

            if( lastaction?.opflag == IOSwapOPFlag.puttinginside && lastaction.box?.boxid() == insideputtingbox.boxid() ) {
                doSelectTarget_log(robot, "return 3: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "3.0 ${action.opflag} box=${action.box.boxid()} src=${action.box.srcshelfid} dst=${action.box.dstshelfid}")
            setWorkingTarget(robot, action)
            return
        }

        // 4. 无事可做时定时通知空目标
        val selectNullEvent = IOSwapBeforeSelectTargetEvent(robot, boxlist, null)
        val interval_millis_for_null_notify = 500L
        interval(robot, "beforeSelectTarget.null", interval_millis_for_null_notify){
            raise("beforeSelectTarget", selectNullEvent)
        }

        // Both outcomes clear the target; cancelled only changes the log text.
        if (selectNullEvent.cancelled) {
            clearWorkingTarget(robot)
            doSelectTarget_log(robot, "cancel-4 no more action")
            return
        }

        clearWorkingTarget(robot)
        doSelectTarget_log(robot, "return nothing to do")
        return
    }

    fun beforeSelectTargetThen_100_tryMergeInboundBills(event: IOSwapBeforeSelectTargetEvent) {
        // beforeSelectTarget handler that merges later inbound bills into the running task while
        // the robot stands at an IO shelf covered by Rule39, one bill per usable layer at most.
        val robot = event.robot
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        val scene = robot.scenemodel()
        val task = robot.task()
        val pos = robot.pos() ?: return
        val state = robot.robotstate()
        // The first Rule39 shelf whose area covers the robot's position decides the IO shelf key;
        // outside every such shelf nothing is merged.
        val rule = Rule39WaitToMergeLaterBills.cachedlist.bysceneid(scene.sceneid)
            .flatMap { it.shelflist }
            .find { it.area.covers(pos.x, pos.y) } ?: return
        val ioshelfkey = rule.key

        fun log(msg: Any?) {
            logdebug("${event.robot.robotId} tryMergeInboundBills $msg")
        }
        val controllogs = getControlLogs(robot)
        // When the rule asks for a clear check, every box taken from this IO shelf must have been
        // taken and every box bound for it must have been put before a new bill may join.
        if (Rule39WaitToMergeLaterBills.clearcheck(scene.info.sceneId, ioshelfkey)) {
            getBoxList(robot).forEach { box ->
                if (Rule39WaitToMergeLaterBills.isIOShelf(box.srcshelfname, ioshelfkey)) {
                    if (!controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())) {
                        log("return wait taking ${box.boxid()}")
                        return
                    }
                } else if (Rule39WaitToMergeLaterBills.isIOShelf(box.dstshelfname, ioshelfkey)) {
                    if (!controllogs.succeeded(AgvActionFlag.PutBox, box.boxid())) {
                        log("return wait putting ${box.boxid()}")
                        return
                    }
                }
            }
        }
        // Boxes bound for the IO shelf must all be on the robot, with TakeBox succeeded, before
        // inbound bills are merged.
        getBoxList(robot).forEach { box ->
            if (Rule39WaitToMergeLaterBills.isIOShelf(box.dstshelfname, ioshelfkey)) {
                if (!controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())) {
                    log("return outbound not yet taken: ${box.boxid()}")
                    return
                }
            }
        }

        val blacklist = getBlackInboundBills(robot).bills
        // On a flowline covered by Rule60, a bill refused once ends merging for the task; cancel()
        // also makes the Rule39 wait expire at once, so the robot stops waiting for more bills.
        val strictflow =
            Rule60OnlyOneTakesFlowlineInboundBill.covers(scene.info.sceneId, robot.posx(), robot.posy())
        if (strictflow && blacklist.isNotEmpty()) {
            markofWaitingForMoreBills(robot).cancel()
            return log("return rule60.covers && blacklist.isNotEmpty")
        }

        // On a strict flowline only priority decides; otherwise the lower task id wins when
        // priorities are equal.
        val gDefaultComparator = if (strictflow) compareBy<TaskInfo> { it.priority }
        else compareBy<TaskInfo> { it.priority }.thenBy { it.taskId }
        // The rule's own comparator decides among the candidates that survive the default sort and
        // the 24-bill cut.
        val gBillComparator = rule.getBillComparator(scene, pos)
        // Layers the robot may fill, one less than its maximum in dual-depth scenes.
        val gUsableLayer = effectiveMaxLayer(robot)
        // Caps how many sorted candidates the rule comparator looks at.
        val gMaxBills = 24

        // At most one later bill is merged per usable layer
        for (iTryCount in 1..gUsableLayer) {
            // Candidates must be waiting, complete, in the same scene, not blacklisted, in the
            // same pool unless the flowline is strict, and acceptable to tryLaterInboundBill.
            val newbill = TaskInfoService.filter {
                beforeSelectTargetThen100TryMergeInboundBillsAcceptable(task, strictflow, blacklist, robot, ioshelfkey, it)
            }.sortedWith(gDefaultComparator).take(gMaxBills)
                .minWithOrNull(gBillComparator) ?: return log("return none bills")

            // On a strict flowline the pool was not checked by the filter; a bill of another pool
            // or not allowed for this robot is blacklisted, and merging and waiting stop.
            if (strictflow) {
                val unmachted = listOf(
                    newbill.poolid == task.poolid, newbill.allowed(robot.robotId)
                )
                if (unmachted.any { !it }) {
                    blacklist.add(newbill.taskId)
                    markofWaitingForMoreBills(robot).cancel()
                    return log("return next bill unmatched: $unmachted")
                }
            }

            val oldBoxList = getBoxList(robot)
            val newboxlist = IOSwapDataService.instance().loadboxlist(newbill.taskId)
            // A new box whose code equals that of any unfinished box already in the task
            // blacklists the whole bill, so the same code never appears twice in the live list.
            if (newboxlist.any { nb ->
                    oldBoxList.any {
                        IOBoxStatus.notdone(it.statusflag) && it.boxcode == nb.boxcode
                    }
                }) {
                blacklist.add(newbill.taskId)
                return log("return duplicated boxcode when merging ${newbill.taskId}")
            }

            // Adjust bills skip the capacity check below.
            if (!Rule39WaitToMergeLaterBills.isAdjustBill(robot.info.sceneId, ioshelfkey, newbill.bizflag)) {
                // Layers left after the stacked boxes and the boxes still to be taken
                val stackBoxCount = state.stacklist().count { !it.isBlank() }
                val untakeBoxCount = oldBoxList.count { !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid()) }
                // Free layers are the usable layers minus boxes already on the robot and boxes
                // still to be taken. With 4 usable layers, 1 box stacked and 1 untaken, 2 remain;
                // a bill with 3 non-adjusting boxes overflows and stops the loop without being
                // blacklisted, so it is tried again on later selections.
                val maxTakableSize = gUsableLayer - stackBoxCount - untakeBoxCount
                log("max=${robot.info.maxLayer} usable=$gUsableLayer stack=$stackBoxCount untake=$untakeBoxCount")
                if (maxTakableSize <= 0) return log("return not takable")
                val newboxcount = newboxlist
                    .count { !Rule39WaitToMergeLaterBills.isAdjustingBox(robot, it) }
                if (newboxcount > maxTakableSize)
                    return log("return overflow: ${newbill.taskId}($newboxcount > $maxTakableSize)")
            }

            try {
                // The data service merges the later bill into the running task first; only on
                // success is the in-memory state changed.
                val isok = IOSwapDataService.instance().mergeLaterBill(robot.robotId, task.taskId, newbill.taskId)
                if (!isok) return log("WARNING failed IOSwapDataService.mergeLaterBill ${newbill.taskId}")
                // The status is set to merged in memory, so the merged bill no longer shows as
                // waiting.
                TaskInfoService.updateinmem(newbill.taskId) { beforeSelectTargetThen100TryMergeInboundBillsMarkMerged(it) }
                // The merged boxes join the list, the event is cancelled so doSelectTarget clears
                // the target, and the Rule39 wait timer restarts for another full wait. The loop
                // then looks for one more bill.
                toAppendNewBoxList(robot, newboxlist)
                log("ok merged ${newbill.taskId}")
                event.cancelled = true
                markofWaitingForMoreBills(robot).resetUpdateTime()
            } catch (e: Throwable) {
                // Any exception ends the handler with a warning; a bill merged in the data service
                // before the failure may lack its in-memory update until the task list is
                // reloaded.
                return log("WARNING ${e.stackTraceToString()}")
            }
        }
    }

    fun tryLaterInboundBill(robot: SmartAgv2403, ioshelfkey: String, bill: TaskInfo): Boolean {
        // Debug logger that carries the robot id in the message text, since logdebug writes with
        // robot id 0.
        fun log(msg: Any?) {
            logdebug("${robot.robotId} tryLaterInboundBill $msg")
        }
        // Adjust bills of this IO shelf are always acceptable.
        if (Rule39WaitToMergeLaterBills.isAdjustBill(robot.info.sceneId, ioshelfkey, bill.bizflag)) {
            log("bill ${bill.taskId} adjusting")
            return true
        }
        // An inbound bill is acceptable when Rule39 pairs its bizflag with the running task's
        // bizflag on this IO shelf; anything else is refused.
        if (Rule39WaitToMergeLaterBills.isInboundBill(
                robot.info.sceneId, ioshelfkey, robot.task().bizflag, bill.bizflag
            )
        ) {
            log("bill ${bill.taskId} inbound")
            return true
        }
        return false
    }

    fun beforeQueryAdjustBillsThen_100_tryQueryAdjustBills(event: IOSwapQueryAdjustBillsEvent) {
        // Handler for doSelectTarget's step 0.0: merges one waiting adjust bill for the robot's IO
        // shelf, with no capacity or duplicate check.
        val robot = event.robot
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        fun log(msg: Any?) {
            logdebug("${event.robot.robotId} tryQueryAdjustBills $msg")
        }
        val task = robot.task()
        // Without an IO shelf under the robot there is nothing to look up.
        val ioshelf = Rule39WaitToMergeLaterBills.getIOShelf(robot) ?: return log("return !getIOShelf")
        // Among acceptable bills the lowest priority value wins, then the lowest task id; no bill
        // means a silent return and a normal selection.
        val newbill = TaskInfoService.filter {
            // Only waiting adjust bills of the same scene and pool on this IO shelf are considered.
            beforeQueryAdjustBillsThen100TryQueryAdjustBillsAcceptable(task, robot, ioshelf, it)
        }.minWithOrNull(compareBy<TaskInfo> { it.priority }.thenBy { it.taskId })
            ?: return
        // The boxes are loaded before merging, so the appended list reflects the bill as it was
        // before its status changed.
        val newboxlist = IOSwapDataService.instance().loadboxlist(newbill.taskId)
        try {
            val isok = IOSwapDataService.instance().mergeLaterBill(robot.robotId, task.taskId, newbill.taskId)
            if (!isok) return log("WARNING failed IOSwapDataService.mergeLaterBill ${newbill.taskId}")
            TaskInfoService.updateinmem(newbill.taskId) { beforeQueryAdjustBillsThen100TryQueryAdjustBillsMarkMerged(it) }
            toAppendNewBoxList(robot, newboxlist)
            log("ok merged ${newbill.taskId}")
            // hit makes doSelectTarget return at once and leave the current target in place for
            // this loop.
            event.hit = true
        } catch (e: Throwable) {
            return log("WARNING ${e.stackTraceToString()}")
        }
    }

    fun beforeSelectTargetThen_110_tryWaitForMoreBills(event: IOSwapBeforeSelectTargetEvent) {
        // Another handler already cancelled the selection, so there is no target to hold back.
        if (event.cancelled) return
        val robot = event.robot
        val scene = robot.scenemodel()
        fun log(msg: Any?) {
            logdebug("${event.robot.robotId} waitForMoreBills $msg")
        }
        // Holds the robot at the IO area for a while before it leaves to work inside the
        // warehouse, so later bills can still be merged.
        if (!Rule39WaitToMergeLaterBills.atIOArea(robot)) return log("return !rule39.atIOArea")
        val nextaction = event.action ?: return log("return next action null")
        val workingpoint = when (nextaction.opflag) {
            // IO swap actions are carried out at the IO area itself, so they never wait.
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.ioswapputting -> return log("return ${nextaction.opflag}")
            IOSwapOPFlag.takinginside -> scene.pointOf(nextaction.box.srcpointid)
            IOSwapOPFlag.puttinginside -> scene.pointOf(nextaction.box.dstpointid)
            else -> return log("WARNING opflag=unknown")
        }
        // An inside action whose working point also lies in the IO area does not move the robot
        // away, so it does not wait either.
        if (workingpoint != null && Rule39WaitToMergeLaterBills.atIOArea(
                scene.info.sceneId, workingpoint.x, workingpoint.y
            )
        ) return log("return workingpoint.atIOArea")
        // Cancelling here clears the target in doSelectTarget; the robot stays put until
        // isWaitingForMoreLDBills reports the wait as over.
        event.cancelled = isWaitingForMoreLDBills(robot)
        if (event.cancelled) log("cancelled")
    }

  fun countPuttableBoxes(robot: SmartAgv2403): Int {
    // Counts the non-adjusting boxes of the task not yet put, which are the layers still taken up
    // or reserved by the current list.
    val oldboxlist = getBoxList(robot)
    val controllogs = getControlLogs(robot)
    return oldboxlist.count {
      !Rule39WaitToMergeLaterBills.isAdjustingBox(robot, it) &&
          controllogs.succeeded(AgvActionFlag.PutBox, it.boxid()).not()
    }
  }

  fun isOutboundMergable(
    robot: SmartAgv2403,
    rule: Rule41LDOutboundMerge.RuleItem,
    bill: TaskInfo
  ): Boolean {
    // Decides whether an outbound bill can join the running task under one Rule41 item; every
    // check returns false on the first mismatch.
    val sceneid = robot.info.sceneId
    val task = robot.task()
    val scene = robot.scenemodel()
    val pos = robot.pos() ?: return false

    // When the rule lists current bizflags, the task and every box already in it must carry one of
    // them.
    if (rule.curbizlist.isNotEmpty()) {  //当前任务必须符合要求
      if (rule.curbizlist.contains(task.bizflag).not())
        return false
      val bl = getBoxList(robot)
      bl.firstOrNull { rule.curbizlist.contains(it.bizflag).not() }?.let { box ->
        return false
      }
    }

    // The robot must stand inside the rule's area.
    if (rule.area.covers(x = pos.x, y = pos.y).not())
      return false

    // Only complete, waiting bills of the same scene, pool and zone qualify.
    if (bill.completed().not())
      return false

    if (bill.sceneId != sceneid)
      return false

    if (bill.poolid != task.poolid)
      return false

    if (bill.zoneid != task.zoneid)
      return false

    if (bill.statusId != TaskStatus.waiting.code.toLong())
      return false

    // A bill already assigned to another robot is refused; 0 means unassigned.
    if (bill.robotId != 0L && bill.robotId != robot.robotId)
      return false

    if (bill.allowed(robot.robotId).not())
      return false

    // When the rule lists optional bizflags, the bill's bizflag must be among them.
    if (rule.optbizlist.isNotEmpty() && rule.optbizlist.contains(bill.bizflag).not()) {
      return false
    }

    // Every box of the bill is checked against all conditions; a source or destination point
    // missing from the scene refuses the bill.
    if (rule.condlist.isNotEmpty()) {
      val optboxlist = loadCachedBoxList(bill.taskId)
      optboxlist.forEach { box ->
        val src = scene.pointOf(box.srcpointid) ?: return false
        val dst = scene.pointOf(box.dstpointid) ?: return false
        // A condition refuses the box when its srcflag is set and it denies the source position
        // relative to the robot, or its dstflag is set and it denies the destination.
        val denied = rule.condlist.any {
          if (it.srcflag
            && it.denied(curx = pos.x, cury = pos.y, optx = src.x, opty = src.y)
          ) {
            return@any true
          }
          return@any it.dstflag
              && it.denied(curx = pos.x, cury = pos.y, optx = dst.x, opty = dst.y)
        }

        if (denied)
          return false
      }
    }

    val oldboxlist = getBoxList(robot)
    val controllogs = getControlLogs(robot)
    // Unput, non-adjusting boxes of the running task still claim layers.
    val oldputtablesize = oldboxlist.count {
      !Rule39WaitToMergeLaterBills.isAdjustingBox(robot, it) &&
          controllogs.succeeded(AgvActionFlag.PutBox, it.boxid()).not()
    }
    // The cached list may be up to 30 seconds old.
    val newboxlist = loadCachedBoxList(bill.taskId)

    val usable_layer: Int = effectiveMaxLayer(robot)
    // A positive max_merge_count tightens the usable layers. With 4 usable layers and
    // max_merge_count 3 the limit is 3; 2 unput boxes plus a 2-box bill make 4, which exceeds 3,
    // so the bill is refused.
    val effective_max_layer: Int = if (rule.max_merge_count > 0) {
      min(rule.max_merge_count, usable_layer)
    } else {
      usable_layer
    }

    if (oldputtablesize + newboxlist.size > effective_max_layer) {
      return false.also { isOutboundMergableLog(robot, "return ${oldputtablesize} + ${newboxlist.size} > effective_max_layer(${effective_max_layer})") }
    }

    return true
  }

  fun beforeSelectTargetThen_200_tryMergeLDOutboundBills(event: IOSwapBeforeSelectTargetEvent) {
    // beforeSelectTarget handler that merges at most one outbound bill per call under Rule41.
    if (event.cancelled) {
      return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return event.cancelled")
    }

    val robot = event.robot
    val task = robot.task()
    val pos = robot.pos() ?: return

    val oldboxlist = getBoxList(robot)
    beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "oldboxlist=${oldboxlist.map { it.boxcode }}")

    // Listeners may veto Rule41 for the current box list and give a reason.
    val beforeRule41EVent = BeforeApplyRule41Event(robot = robot, boxList = oldboxlist)
    EventBusService.raise(beforeRule41EVent)
    if (beforeRule41EVent.cancelled) {
      return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return beforeRule41EVent.cancelled: ${beforeRule41EVent.reason}")
    }

    val blacklist = getBlackOutboundBills(robot).bills
    // A robot whose unput boxes already fill the usable layers takes no more bills.
    val oldputtablesize = countPuttableBoxes(robot)
    if (oldputtablesize >= effectiveMaxLayer(robot)) {
      return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return oldputtablesize=${oldputtablesize}")
    }

    beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "blacklist=${blacklist} oldputtablesize=${oldputtablesize}")

    // Rule items are tried in order; those whose area does not cover the robot are skipped.
    val rulelist = Rule41LDOutboundMerge.cachedlist.bysceneid(robot.info.sceneId)
    for (config in rulelist) {
      for (rule in config.rulelist) {
        if (rule.area.covers(x = pos.x, y = pos.y).not())
          continue

        // Candidates must share pool and zone, be allowed for this robot and not be blacklisted.
        // Only the first RCS_BILL_BATCH_SIZE matches are examined; isOutboundMergable then applies
        // the detailed checks.
        val newbill = TaskInfoService.filter {
          if (it.poolid != task.poolid) return@filter false

          // 候选任务必须在当前机器人的允许配置中
          if (it.allowed(robot.robotId).not()) {
            return@filter false
          }

          // 跳过黑名单中的任务
          if (blacklist.contains(it.taskId)) {
            return@filter false
          }

          if (it.zoneid != task.zoneid) {
            return@filter false
          }

          true
        }.take(RCSEnv.RCS_BILL_BATCH_SIZE)
          .sortedWith(
            compareBy<TaskInfo> { rule.optbizlist.indexOf(it.bizflag) }
              .thenBy { getDistance2OutboundBill(robot, pos, it) }
              .thenBy { rule.curbizlist.indexOf(it.bizflag) }
          ).filter {
            isOutboundMergable(
              robot = robot,
              rule = rule,
              bill = it
            )
          }.minWithOrNull(
            compareBy<TaskInfo> { it.bizflag }.thenBy { it.taskId }
          )

        if (newbill == null)
          continue

        val newboxlist = loadCachedBoxList(newbill.taskId)

        // A bill sharing any box code with the current list, including finished boxes, is
        // blacklisted and merging stops for this selection.
        val duplicated = newboxlist.any { nb -> oldboxlist.any { ob -> ob.boxcode == nb.boxcode } }
        if (duplicated) {
          blacklist.add(newbill.taskId)
          return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return duplicated boxcode when merging ${newbill.taskId}")
        }

        beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "newbill=${newbill.taskId} newboxlist=${newboxlist.map { it.boxcode }}")

        // Adjusting boxes of the new bill do not count toward the layer limit.
        val totalboxcount = newboxlist.count{ Rule39WaitToMergeLaterBills.isAdjustingBox(robot, it).not() } + oldputtablesize
        val usable_layer: Int = effectiveMaxLayer(robot)
        val effective_max_layer: Int = if (rule.max_merge_count > 0) {
          min(rule.max_merge_count, usable_layer)
        } else {
          usable_layer
        }

        // Unlike the inbound handler, an overflowing outbound bill is blacklisted and not tried
        // again for this task.
        if (totalboxcount > effective_max_layer) {
          blacklist.add(newbill.taskId)
          return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return overflow when merging ${newbill.taskId}")
        }

        // Every outcome below returns, so a single merge attempt ends the handler whether it
        // succeeded, failed or threw.
        runCatching {
          val merged = IOSwapDataService.instance().mergeLaterBill(
            robotid = robot.robotId,
            oldbillid = task.taskId,
            laterbillid = newbill.taskId
          )
          if (merged) {
            TaskInfoService.updateinmem(newbill.taskId) {
              // The merged bill is marked merged in memory only, so it no longer passes the
              // waiting check.
              beforeSelectTargetThen200TryMergeLDOutboundBillsMarkMerged(it)
            }
            toAppendNewBoxList(robot, newboxlist)
            // Cancelling makes doSelectTarget clear the target, so the next loop selects from the
            // merged list.
            event.cancelled = true
            return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "ok merged ${newbill.taskId}")
          } else {
            return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "WARNING failed IOSwapDataService.mergeLaterBill ${newbill.taskId}")
          }
        }.onFailure { e ->
          return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "WARNING ${e.stackTraceToString()}")
        }
      }
    }
  }

  fun getDistance2OutboundBill(
    robot: SmartAgv2403,
    pos: PointModel,
    bill: TaskInfo
  ): Double {
    // Nearness of a bill is the shortest map distance from pos to the source point of any of its
    // boxes; a bill without boxes, or whose source points are all missing, gets gInvalidDistance.
    val scene = robot.scenemodel()
    val bl = loadCachedBoxList(bill.taskId)
    if (bl.isEmpty()) return SceneModel.gInvalidDistance
    val distances = bl.map { box ->
      val srcpos = scene.pointOf(box.srcpointid) ?: return@map SceneModel.gInvalidDistance
      scene.getMapDistance(pos, srcpos, robot.info.canSideMove())
    }
    return distances.minOrNull() ?: SceneModel.gInvalidDistance
  }

  /**
   * Loads once per bill id and caches it in boxlistcache (30 seconds, at most 256 bills), so later
   * changes to a bill's boxes in the data service are seen only after the entry expires.
   */
  fun loadCachedBoxList(billid: Long): List<IOSwapBox> {
    // Cache hits skip the data service; see the note above for the 30-second staleness.
    val ifPresent = boxlistcache.getIfPresent(billid)
    if (ifPresent != null)
      return ifPresent

    return IOSwapDataService.instance().loadboxlist(billid).also { boxlistcache.put(billid, it) }
  }

  fun handleAfterTaskBindingEvent(e: AfterTaskBindingEvent) {
    // Raised for every bound task, ioswap or not, before the model check.
    EventBusService.raise(IOSwapBeforeSelectTargetWhenTaskBoundEvent(e.robot))

    // An ioswap task gets its first target right away instead of on the next dispatch loop.
    if (e.taskinfo.modelCode == TaskModelCode.ioswap.code) {
      handleAfterTaskBindingEventLog(e, "doSelectTarget for ${e.taskinfo.taskId}")

      //从这里重新分析下一个目标
      doSelectTarget(e.robot)
    }
  }

  fun cellof(robotid: Long, scene: SceneModel, cellid: Long, cellalias: String?): CellInfo? {
    // Resolves a cell by id or alias; when the scene has neither, RCSCellNotFoundEvent reports
    // "id,alias" and null is returned, which callers turn into a skipped step.
    return scene.cellof(cellid, cellalias) ?: run {
      EventBusService.raise(RCSCellNotFoundEvent(robotid, arrayOf(cellid, cellalias).joinToString(",")))
      return null
    }
  }

    /**返回点位是否在任一巷道范围内*/
    fun point_in_jammed(scene: SceneModel, roads: List<Roadway>, pointid: Long): Boolean {
        // A point missing from the scene counts as not jammed.
        val point = scene.pointOf(pointid) ?: return false
        return roads.firstOrNull { it.hit(point.x, point.y) } != null
    }

    /**查找库内离当前位置最近的可取货箱*/
    private fun nearestInsideTakingBox(
        robot: SmartAgv2403,
        scene: SceneModel,
        pos: PointModel,
        boxlist: List<IOSwapBox>): IOSwapBox? {
        // Finds the inside box to take next: IO-zone and adjust-outer boxes are excluded, ready IO
        // boxes first, then nearest or on-the-way, then Rule26 far-end and dual-depth outer-first
        // corrections.
        val task = robot.task()
        val pretakinglist = boxlist.filter {
            // Boxes whose source zone is the task's own zone are IO swap work for
            // nextIOSwapAction; with task zone 0 nothing is excluded.
            if (task.zoneid != 0L && it.srczoneid == task.zoneid) {
                false
            } else {
                true
            }
        }
        // Outer boxes that only move aside for an inner box are handled by
        // firstInsideAdjustAction.
        val takinglist = pretakinglist.filter { !isInsideAdjustOuterBox(it, boxlist, robot.robotId) }
        if (takinglist.isEmpty()) {
            nearestInsideTakingBox_log(robot, "return pretakinglist is empty")
            return null
        }

        val controllogs = getControlLogs(robot)
        val notifylogs = getIONotifyLogs(robot)

        val takablelist = takinglist.filter {
            // With an IO server, a box stays takable until the taken notification succeeded for
            // either opflag; without one, until TakeBox succeeded.
            if (hasInterServer(robot, it.srccellid, it.srcalias)) {
                !notifylogs.succeeded(it.boxid(), IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside)
            } else {
                !hastaken(robot, it)
            }
        }

        if (takablelist.isEmpty()) {
            nearestInsideTakingBox_log(robot, "return takablelist is empty")
            return null
        }

        // Rule51 switches off re-choosing the nearest box each loop and keeps the previous goal
        // instead.
        val nearfirst = Rule51DisableReselectTarget.enabled(robot.info.sceneId).not()
        var target: IOSwapBox?

        //已就绪的IO取货箱优先
        target = takablelist.firstOrNull {
            return@firstOrNull isReadyIOTaking(robot, it)
        }

        if (target == null) {
            if (nearfirst) {
                //使用最近的货位为目标点
                target = sortInsideTakingList(robot, pos, takablelist).firstOrNull()
            } else {
                //否则允许顺路取货即当前行走路线经过其他取货位
                val prevGoal = getWorkingTarget(robot)
                prevGoal?.apply {
                    val doxid = box.boxid()
                    // The previous goal's box is no longer takable, so a fresh nearest box is
                    // picked.
                    if (takablelist.none { it.boxid() == this.box.boxid() }) {
                        //current goal has been taken
                        target = sortInsideTakingList(robot, pos, takablelist).firstOrNull()
                    } else {
                        val pl = robot.plannedPointList()
                        // Only when the planned path ends at the goal's source point are the
                        // points before it searched for another takable box on the way.
                        if (pl.isNotEmpty() && pl.last().pointId == this.box.srcpointid &&
                            pl.dropLast(1).isNotEmpty()) {
                            val passinglist = pl.dropLast(1)
                            // The takable box whose source appears earliest on the path wins. With
                            // a path A, B, C ending at goal C and takable boxes at B and A, the
                            // box at A (index 0) is chosen.
                            val _passingbox =
                                takablelist.filter { it.boxid() != doxid }
                                    .mapNotNull { takable ->
                                        val idx = passinglist.indexOfFirst { pt ->
                                            pt.pointId == takable.srcpointid
                                        }
                                        if (idx >= 0) Pair(idx, takable) else null
                                    }
                                    .minByOrNull { it.first }
                                    ?.second

                            if (_passingbox != null) {
                                target = _passingbox
                                nearestInsideTakingBox_log(
                                    robot,
                                    "switch taking target=" + _passingbox.boxid() + "@" + _passingbox.srcalias
                                )
                            } else {
                                target = this.box
                            }
                        } else {
                            target = sortInsideTakingList(robot, pos, takablelist).firstOrNull()
                        }
                    }
                } ?: kotlin.run {
                    target = sortInsideTakingList(robot, pos, takablelist).firstOrNull()
                }
            }
        }

        if (target == null) {
            nearestInsideTakingBox_log(robot, "return target null")
            return null
        }

        /**如果目标点所在巷道命中Rule26，则改为该巷道内离远端最近的货位*/
        val targetpointid = target?.srcpointid
        // The Rule26 correction needs at least two takable boxes with known source points.
        if (takablelist.size > 1) {
            val takablepoints = takablelist.mapNotNull {
                scene.pointOf(it.srcpointid)
            }

            if (takablepoints.size > 1) {
                // When the chosen box's source point cannot be resolved, the whole search returns
                // null for this loop.
                val stand = takablepoints.firstOrNull{ it.pointId == targetpointid }
                    ?: return null
                val standpoint = stand
                val rule26list = Rule26PickingFromFarGoalInRoadway.cachedlist.bysceneid(scene.info.sceneId)
                val roadway = rule26list.firstNotNullOfOrNull {
                    it.hits(standpoint.x, standpoint.y)
                }

                if (roadway == null) {
                    //没有规则包含目标点
                    nearestInsideTakingBox_log(robot, "rule26 none rule hits $standpoint")
                } else {
                    val farx = roadway.farx
                    val fary = roadway.fary
                    val pointsInRoadway =
                        takablepoints.filter {
                            val ht = roadway.hits(it.x, it.y)
                            ht
                        }

                    // Inside a Rule26 roadway the takable point nearest the roadway's far end is
                    // taken first. With points 5 and 12 away from the far end, the point 5 away
                    // wins.
                    if (pointsInRoadway.size > 1) {
                        val nearestToFar =
                            pointsInRoadway.minBy { pt ->
                                PointHelper.getPoint2PointDistance(pt.x, pt.y, farx, fary)
                            }
                        nearestInsideTakingBox_log(robot, "rule26 " + roadway.name + " far=" + nearestToFar)
                        target = takablelist.firstOrNull {
                            it.srcpointid == nearestToFar.pointId
                        }
                    }
                }
            }
        }

        /*双深位规则，先取对应的外位，然后取内位*/
        if (target?.srcdepth == DualDepthFlag.Inner.code) {
            val outerbox = takablelist.firstOrNull {
                it.itemid != target?.itemid && it.srcpointid == target?.srcpointid &&
                        it.srcshelfdir == target?.srcshelfdir &&
                        it.srcdepth == DualDepthFlag.Outer.code &&
                        !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
            }

            if (outerbox != null) {
                nearestInsideTakingBox_log(robot, "dual-dpeth.outerbox=" + outerbox.boxid())
                target = outerbox
            }
        }

        nearestInsideTakingBox_log(robot, "target=" + target?.boxid() + " at " + target?.srcalias)
        return target
    }

    /**
     * 对一组可取的筐排序, 命中缓存且缓存包含全部筐时直接返回缓存中的顺序.
     */
    fun sortInsideTakingList(robot: SmartAgv2403, pos: PointModel, takablelist: List<IOSwapBox>): List<IOSwapBox> {
        // 尝试获取缓存, 如果缓存中的数据包含了全部的筐, 直接返回缓存中已排序好的筐列表.
        val cacheKey = takablelist.map { it.itemid }.sorted().joinToString()
        val ret = sortInsideTakingCache.getIfPresent(cacheKey)?.let { it ->
            val ret = it.mapNotNull { boxid -> takablelist.find { box -> box.itemid == boxid } }
            // A cached order is used only when every cached id still maps to a box in the list.
            if (ret.size == takablelist.size) {
                sortInsideTakingListLog(robot, "cache hit: ${ret.map{it.boxid()}}")
                ret
            } else null
        }
        if (ret != null) {
            return ret
        } else {
            val scene = robot.scenemodel()
            // Rounded chassis angle used for the angle-aware path weight.
            val chasangle = robot.chasangle().roundToInt()
            val jammedRoads = JammedAislePlanningService.getJammedRoads(robot)
            // Boxes not blocked by a jammed aisle come first, since false sorts before true. Ties
            // go to the lower path weight, then the lower depth, and itemid makes the order fully
            // stable.
            val ret = takablelist.sortedWith(
                compareBy<IOSwapBox> { point_in_jammed(scene, jammedRoads, it.srcpointid) }
                    .thenBy {
                        // Path weight from the robot to the box's source point; unreachable points
                        // weigh 9999 and sort last among equals.
                        calcPathWeightToPoint(robot.robotId, scene, pos, it.srcpointid, chasangle, robot.info.canSideMove())
                    }
                    .thenBy { it.srcdepth }
                    .thenBy { it.itemid }
            )
            sortInsideTakingListLog(robot, "sorted=" + ret.map { it.boxid() })
            // Only item ids are cached, so cached orders are mapped back to the current box
            // objects on the next hit.
            sortInsideTakingCache.put(cacheKey, ret.map { it.itemid })
            return ret
        }
    }


    /**
     * 计算车到目标点的路径权值, 目标点或路径找不到时返回 9999.
     */
    fun calcPathWeightToPoint(
        robotId: Long,
        scene: SceneModel,
        pos: PointModel,
        oppointid: Long,
        chasangle: Int,
        sideMoveEnabled: Boolean,
    ): Double {
        // Standing on the point costs nothing and skips path search.
        if (pos.pointId == oppointid)
            return 0.0
        // Upper weight given to missing points or paths, so such boxes sort after reachable ones.
        val maxdistance = 9999.0
        // 取目的点
        val oppoint = scene.pointOf(oppointid)
        if (oppoint == null) {
            calcPathWeightToPoint_log(robotId, "WARNING point $oppointid not found")
            return maxdistance
        }
        // 计算该路径权值
        val pa = scene.findShortestPath(pos, oppoint, chasangle, 0, emptySet(), sideMoveEnabled)
        // A path found but without a weight for this angle is treated like no path.
        val weight = pa?.weightByAngle(chasangle.toDouble())
        if (weight == null) {
            calcPathWeightToPoint_log(robotId, "WARNING path not found: ${pos.pointId} to $oppointid")
            return maxdistance
        }
        return weight
    }

    /**
     * 按规则对放筐列表排序.
     */
    fun sortPuttingBoxList(
        scene: SceneModel,
        pos: PointModel,
        boxlist: List<IOSwapBox>,
        rule: Rule56SortPuttingOrderAtIOZone,
    ): List<IOSwapBox> {
        // The height order takes precedence over everything else; distance only counts between
        // boxes of equal height, in the direction the rule gives.
        return boxlist.sortedWith(
            compareBy<IOSwapBox> { rule.height(it.dstheight) }
                .thenBy { rule.distance(calcPuttingDistance(scene, pos, it.dstpointid)) }
                .thenBy { rule.height2(it.dstheight) }
                .thenBy { rule.itemno(it.itemno) }
                .thenBy { rule.itemid(it.itemid) }
        )
    }

    /**
     * 按规则对取筐列表排序.
     */
    fun sortTakingBoxList(
        scene: SceneModel,
        pos: PointModel,
        boxlist: List<IOSwapBox>,
        rule: Rule56SortPuttingOrderAtIOZone,
    ): List<IOSwapBox> {
        // Same ordering as sortPuttingBoxList but on the source height and source point, used to
        // order IO-zone taking.
        return boxlist.sortedWith(
            compareBy<IOSwapBox> { rule.height(it.srcheight) }
                .thenBy { rule.distance(calcPuttingDistance(scene, pos, it.srcpointid)) }
                .thenBy { rule.height2(it.srcheight) }
                .thenBy { rule.itemno(it.itemno) }
                .thenBy { rule.itemid(it.itemid) }
        )
    }




    /** 计算当前位置到目标点的曼哈顿距离, 目标点找不到时返回 9999. */
    fun calcPuttingDistance(
        scene: SceneModel,
        pos: PointModel,
        pointid: Long,
    ): Double {
        // Manhattan distance from pos to the point; a missing point gives 9999 and the same point
        // 0.
        if (pos.pointId != pointid) {
            val maxdistance = 9999.0
            // 取目的点
            val oppoint = scene.pointOf(pointid) ?: return maxdistance
            return PointHelper.getManhattanDistance(pos.x, pos.y, oppoint.x, oppoint.y)
        }
        return 0.0
    }

    // Picks the next inbound or outbound swap action for a robot, and checks
    // whether a single box can still be taken out or put in.
    fun nextIOSwapAction(robot: SmartAgv2403, boxlist: List<IOSwapBox>): IOSwapAction? {

        // Decides the next IO-zone action: adjusting boxes first, then putting or taking by the
        // Rule39 preferences and stack fill, then a default walk over the list.
        val controllogs = getControlLogs(robot)
        val notifylogs = getIONotifyLogs(robot)
        val task = robot.task()
        // IO-zone work needs a zone; without one there is no IO swap action.
        if( task.zoneid <= 0 ) {
            nextIOSwapAction_log(robot, "return task.zoneid <= 0")
            return null
        }
        val zonegroup = IZoneGroupDataService.instance().get(task.zoneid)
        // The zone group's cell key names the IO shelf for the Rule39 taking-first and
        // putting-first lookups; it may be null.
        val ioshelfkey = zonegroup?.cellkey

        val adjustlist = boxlist.filter { Rule39WaitToMergeLaterBills.isAdjustingBox(robot,it) }
        // For adjusting boxes, in list order, the first one that can be put is put, otherwise the
        // first one that can be taken is taken.
        adjustlist.forEach {
            if( true == this.swapputting(robot,task,it,notifylogs,controllogs)) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                nextIOSwapAction_log(robot, "adjust.ioswapputting ${a.box} at ${a.box.dstalias}")
                return a
            } else if( true == this.swaptaking(robot,task,it,notifylogs,controllogs)) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswaptaking)
                nextIOSwapAction_log(robot, "adjust.ioswaptaking ${a.box} at ${a.box.srcalias}")
                return a
            }
        }

        // Non-adjusting boxes in the order given by NextActionItemIdComparator.
        val normallist = boxlist.filter{!Rule39WaitToMergeLaterBills.isAdjustingBox(robot,it)}
            .sortedWith(NextActionItemIdComparator<IOSwapBox>())

        val pos = robot.pos()
        if( pos == null ) {
            nextIOSwapAction_log(robot,"return pos is null")
            return null
        }
        val scene = robot.scenemodel()
        val stacklist = robot.robotstate().stacklist()

        // Full means at least one slot and none blank.
        val isStackFull = stacklist.isNotEmpty() && stacklist.all{!it.isNullOrBlank()}
        var isTakingFirst =
            Rule39WaitToMergeLaterBills.isTakingFirst(scene.info.sceneId,ioshelfkey)
        var isPuttingFirst =
            Rule39WaitToMergeLaterBills.isPuttingFirst(scene.info.sceneId,ioshelfkey)
        // Taking first is impossible with no free slot, so it is dropped and putting proceeds.
        if( isTakingFirst && isStackFull ) {
            isTakingFirst = false
            nextIOSwapAction_log(robot,"WARNING taking first but stack full")
        }
        // The first Rule56 rule whose zone covers the robot orders puttings and takings;
        // gDefaultSortRule applies otherwise.
        val sortrule = Rule56SortPuttingOrderAtIOZone.cachedlist.bysceneid(scene.info.sceneId)
            .firstOrNull{it.zone.covers(pos.x,pos.y)}?: gDefaultSortRule
        nextIOSwapAction_log(robot,"sortrule=${sortrule}")

        // A full stack can only put the box in the first slot, so the putting list is just that
        // box when it belongs to the task.
        var puttinglist = if( isStackFull) {
            val first = normallist.firstOrNull{it.boxcode == stacklist.firstOrNull()}
            if( first != null ) { listOf(first) } else { emptyList() }
        } else {
            sortPuttingBoxList(scene,pos!!,normallist, sortrule!!)
        }

        // Unless putting first is set, any box still takable empties the putting list. With slots
        // ["", "", "B1"], putting-first off and one takable box, no putting is chosen here and
        // taking continues while there is room.
        if( false == isStackFull && false == isPuttingFirst && normallist.any{this.swaptaking(robot,task,it,notifylogs,controllogs)})
        {   //不是放货优先，且有取货任务
            puttinglist = emptyList()
        }
        if(puttinglist.isNotEmpty()) {
            nextIOSwapAction_log(robot,"puttinglist=${puttinglist.map{it.boxid()}}"
                + " stackfull=${isStackFull} puttingfirst=${isPuttingFirst}")
            // With a full stack the first-slot box is returned without the swapputting check.
            if( isStackFull ) { //只放第一条
                val first = puttinglist.first()
                val a = IOSwapAction(first, IOSwapOPFlag.ioswapputting)
                nextIOSwapAction_log(robot, "1624 stack-full.ioswapputting ${a.box} at ${a.box.dstalias}")
                return a
            }

            for (it in puttinglist) {
                if (true == this.swapputting(robot,task,it,notifylogs,controllogs)) {
                    val a = IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                    nextIOSwapAction_log(robot, "1631 first.ioswapputting ${a.box} at ${a.box.dstalias}")
                    return a
                }
            }
        }

        // Free slots decide whether any taking is possible.
        val emptycnt = stacklist.count{it.isNullOrBlank()}
        val canTakingCargo = emptycnt > 0
        // 只有在有空堆栈的情况下，才能取货
        if( canTakingCargo) {
            val readylist = normallist.filter{this.swaptaking(robot,task,it,notifylogs,controllogs)}
            // A box its IO server already reports ready is taken before any sorted order.
            val ready = readylist.firstOrNull{this.isReadyIOTaking(robot,it)}
            if( ready != null ) {
                val a = IOSwapAction(ready, IOSwapOPFlag.ioswaptaking)
                nextIOSwapAction_log(robot, "1642 readyfirst.ioswaptaking ${a.box} at ${a.box.srcalias}")
                return a
            }
        }
        //先放下托盘货物再去拿新货
        val boxOnLift = stacklist.first()
        // A box already sitting in the first slot is put before new boxes are fetched.
        if (boxOnLift.isNotBlank()) {
            val it = normallist.firstOrNull{it.boxcode == boxOnLift}
            if( it != null && true == this.swapputting(robot,task,it,notifylogs,controllogs)) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                nextIOSwapAction_log(robot, "1654 boxOnLift.ioswapputting ${a.box.boxid()} at ${a.box.dstalias}")
                return a
            }
        }

        // Putting outranks taking when there is room, taking first is off, and at least one box
        // can be put.
        val arePuttingTasksHigherPriorityThanTakingTasks =
            canTakingCargo && false == isTakingFirst
                    && normallist.any{ this.swapputting(robot,task,it,notifylogs,controllogs) }
        if( canTakingCargo && false == arePuttingTasksHigherPriorityThanTakingTasks )
        {
            // Takings in Rule56 order from the robot's position.
            val takinglist = sortTakingBoxList(scene,pos!!,normallist,sortrule)
            nextIOSwapAction_log(robot,"takinglist=${takinglist.map{it.boxid()}}"
                + " stackfull=${isStackFull} puttingfirst=${isPuttingFirst}")
            for( it in takinglist) {
                if( true == this.swaptaking(robot,task,it,notifylogs,controllogs)) {
                    val a = IOSwapAction(it, IOSwapOPFlag.ioswaptaking)
                    nextIOSwapAction_log(robot, "1666 first.ioswaptaking ${a.box.boxid()} at ${a.box.srcalias}")
                    return a
                }
            }
        }
        //默认执行逻辑
        for( it in normallist ) {
            if( true == this.swapputting(robot,task,it,notifylogs,controllogs)) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                nextIOSwapAction_log(robot, "1674 normal.ioswapputting ${a.box.boxid()} at ${a.box.dstalias}")
                return a
            }
            if( canTakingCargo && true == this.swaptaking(robot,task,it,notifylogs,controllogs)
            ) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswaptaking)
                nextIOSwapAction_log(robot, "1679 normal.ioswaptaking ${a.box.boxid()} at ${a.box.srcalias}")
                return a
            }
        }
        nextIOSwapAction_log(robot,"return default null")
        return null
    }

    fun swaptaking(robot:SmartAgv2403,task:TaskInfo,box: IOSwapBox,
        notifylogs: IORequestMap,
        controllogs: ControlLogs): Boolean {
        // A box whose source is outside the task's zone is not IO swap taking work.
        if (box.srczoneid != task.zoneid) {
            swaptaking_log(robot,"false: box.srczoneid != task.zoneid, ${box.srczoneid}:${task.zoneid}")
            return false
        }

        //如果有库内，再检查notifylogs
        //如果没有库内，只检查controllogs
        if (this.hasInterServer(robot, box.srccellid, box.srcalias)) //有库内程序
        {
            val notified = !notifylogs.succeeded(box.boxid(), IOSwapOPFlag.ioswaptaking,IOSwapOPFlag.takinginside)
            swaptaking_log(robot,"notified=${notified}")
            return notified
        } else {
            val taken = !controllogs.succeeded(AgvActionFlag.TakeBox ,box.boxid())
            swaptaking_log(robot,"taken=${taken}")
            return taken
        }
    }
    fun swapputting(robot:SmartAgv2403,task:TaskInfo,box: IOSwapBox,
        notifylogs: IORequestMap,
        controllogs: ControlLogs): Boolean {
        // A box whose destination is outside the task's zone is not IO swap putting work.
        if (box.dstzoneid != task.zoneid) {
            swapputting_log(robot,"false: ${box.boxid()}.dstzoneid != task.zoneid, ${box.dstzoneid}:${task.zoneid}")
            return false
        }
        // A box must be taken before it can be put.
        if (false == this.hastaken(robot,box)) {
            swapputting_log(robot, "false: not taken ${box.boxid()}")
            return false
        }

        //如果有库内，再检查notifylogs
        //如果没有库内，只检查controllogs

        if (this.hasInterServer(robot, box.dstcellid, box.dstalias)) //有库内程序
        {
            val notified = !notifylogs.succeeded(box.boxid(), IOSwapOPFlag.ioswapputting,IOSwapOPFlag.puttinginside)
            swapputting_log(robot,"box=${box.boxid()} notified=${notified}")
            return notified
        } else {
            val putted = !controllogs.succeeded(AgvActionFlag.PutBox,box.boxid())
            swapputting_log(robot,"box=${box.boxid()} putted=${putted}")
            return putted
        }
    }

    fun isReadyIOTaking(robot: SmartAgv2403, box: IOSwapBox): Boolean {
        // True when the IO server has accepted the deliver request for the box and, if the
        // protocol waits for outbound readiness, the cell or box is reported ready.
        val scenemodel = robot.scenemodel()

        val requestlogs = getiorequestlogs(robot)
        // No successful deliver request for either taking opflag means not ready.
        if (!requestlogs.succeeded(box.boxid(), IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside)) {
            isReadyIOTakingLog(robot, "false: !requestlogs.succeeded")
            return false
        }

        // A box without a code cannot be matched to readiness reports.
        val boxcode = box.boxcode ?: return false

        val cell = cellof(robot.robotId, scenemodel, box.srccellid, box.srcalias) ?: run {
            isReadyIOTakingLog(robot, "WARNING src cell not found")
            return false
        }

        val ioserver = getioserver(robot.robotId, cell.ioserverid) ?: run {
            isReadyIOTakingLog(robot, "false: !getioserver")
            return false
        }

        val proto = IOServerProto.of(ioserver.proto) ?: run {
            isReadyIOTakingLog(robot, "WARNING proto not found")
            return false
        }

        // Protocols that do not wait for an outbound-ready signal count as ready once the request
        // succeeded.
        if (!proto.waitOutboundReady) {
            // AMR取放货前，无需等 IOServer 可取货信号
            isReadyIOTakingLog(robot, "true: !proto.waitOutboundReady")
            return true
        }

        // 按 proto.ioReadyByCell 选道：
        //   true（点位库位）→ isReadyTakingCell(srcalias)
        //   false（箱号库位）→ 双重校验 isReadyTakingBox(boxcode) || isReadyTakingBox(boxid)
        val ready = if (!proto.ioReadyByCell) {
            // Box-keyed readiness accepts either the box code or the boxid().
            IOCellStatusServiceV2.isReadyTakingBox(boxcode) || IOCellStatusServiceV2.isReadyTakingBox(box.boxid())
        } else {
            IOCellStatusServiceV2.isReadyTakingCell(box.srcalias)
        }
        isReadyIOTakingLog(robot, "cell.ready=$ready")
        return ready
    }

    /**
     * 当前是否已调度远端服务器
     * 找不到单元、IOServer 或协议时返回 false：跳过远端服务器
     */
    private fun hasInterServer(robot: SmartAgv2403, cellid: Long, cellalias: String?): Boolean {
        // The global switch checked here is RCSEnv.enableioserver; getioserver checks
        // RGSTokenService.enableioserver.
        if (!RCSEnv.enableioserver) {
            hasInterServerLog(robot, "return ioserver disabled")
            return false
        }

        // 检查是由哪个 IOServer 进行货物调度
        val scenemodel = robot.scenemodel()
        val cellinfo = cellof(robot.robotId, scenemodel, cellid, cellalias) ?: return false
        // A cell without a positive IO server id is handled by the robot alone.
        if (cellinfo.ioserverid <= 0L) {
            return false
        }

        // The server table is loaded on each call and searched by id.
        val ioserver = IServerInfoDataService.instance().loadall().find { it.serverid == cellinfo.ioserverid } ?: run {
            hasInterServerLog(robot, "return ioserver ${cellinfo.ioserverid} not found")
            return false
        }

        val proto = IOServerProto.of(ioserver.proto) ?: run {
            hasInterServerLog(robot, "return ioserver unknown proto: ${ioserver.proto}")
            return false
        }

        // 只要 ioserver 提供任一交互接口即视为有效
        return if (proto.requestStore || proto.requestDeliver || proto.requestDeliverBatch ||
            proto.waitInboundReady || proto.waitOutboundReady || proto.confirmStore || proto.confirmDeliver) {
            true
        } else {
            hasInterServerLog(robot, "return ioserver invalid proto: ${ioserver.proto}")
            false
        }
    }

    fun nearestInsidePuttingBox(robot: SmartAgv2403, scene: SceneModel, pos: PointModel, boxlist: List<IOSwapBox>): IOSwapBox? {
        val task = robot.task()
        // An appendable bill that is not yet complete may still gain boxes, so inside putting
        // waits until it is complete.
        if(task.appendflag && !task.completed()){
            nearestInsidePuttingBox_log(robot,"return !task.completed ${task.taskId}")
            return null
        }
        // Boxes bound for the task's own zone are IO swap work, and adjust-outer boxes belong to
        // firstInsideAdjustAction.
        var puttinglist = boxlist.filterNot { task.zoneid!=0L && it.dstzoneid == task.zoneid}
        puttinglist = puttinglist.filterNot { isInsideAdjustOuterBox(it,boxlist,robot.robotId) }
        if(puttinglist.isEmpty()){
            nearestInsidePuttingBox_log(robot,"return puttinglist is empty")
            return null
        }
        val controllogs = getControlLogs(robot)
        val notifylogs = getIONotifyLogs(robot)
        // With an IO server a box is puttable until the put notification succeeds for either
        // opflag; without one, until PutBox succeeds.
        val puttablelist = puttinglist.filter {
            if(hasInterServer(robot,it.dstcellid, it.dstalias))
                !notifylogs.succeeded(it.boxid(),*arrayOf(IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside))
            else !hasputted(robot,it)
        }
        if(puttablelist.isEmpty()){
            nearestInsidePuttingBox_log(robot,"return puttablelist is empty")
            return null
        }
        //挑选最近的目标
        val nearfirst = !Rule51DisableReselectTarget.enabled(robot.info.sceneId)

        var target = if(nearfirst) {
            sortInsidePuttingList(robot,pos,puttablelist).firstOrNull()
        }else {
            val pivotBox = getWorkingTarget(robot)
            //工作中:
            //根据轨迹重导目标
            if (pivotBox != null) {
                val boxid = pivotBox.box.boxid()
                if (puttablelist.any { it.boxid() == boxid }) {
                    val points = robot.plannedPointList()
                    val passinglist = points.dropLast(1)
                    // When the planned path ends at the current goal's destination, a puttable box
                    // whose destination appears earlier on the path is put first; otherwise the
                    // goal is kept.
                    if (points.isNotEmpty() && points.last().pointId == pivotBox.box.dstpointid && passinglist.isNotEmpty()) {
                        puttablelist.filterNot { it.boxid() == boxid }.mapNotNull {
                            val index = passinglist.indexOfFirst { point -> point.pointId == it.dstpointid }
                            if(index<0) null else index to it
                        }.minByOrNull { it.first }?.second?.apply {
                            nearestInsidePuttingBox_log(robot, "switch putting target=${this.boxid()}@${this.dstalias}")
                        } ?: pivotBox.box
                    } else {
                        sortInsidePuttingList(robot,pos,puttablelist).firstOrNull()
                    }
                } else {
                    sortInsidePuttingList(robot,pos,puttablelist).firstOrNull()
                }
            } else {
                sortInsidePuttingList(robot,pos,puttablelist).firstOrNull()
            }
        }

        if(target == null) {
            nearestInsidePuttingBox_log(robot,"return target null")
            return null
        }
        val targetpointid = target.dstpointid

        // The Rule26 far-end correction, as in taking, applied to destination points.
        if(puttablelist.size > 1){
            val puttablepoints = puttablelist.mapNotNull { scene.pointOf(it.dstpointid)  }
            if(puttablepoints.size > 1){
                // When the chosen box's destination point cannot be resolved, no putting target is
                // returned this loop.
                val point0 = puttablepoints.find { it.pointId == targetpointid }?:return null
                val roadway26 = Rule26PickingFromFarGoalInRoadway.cachedlist
                    .bysceneid(scene.info.sceneId)
                    .firstNotNullOfOrNull { it.hits(point0.x,point0.y) }
                if(roadway26 == null) {
                    nearestInsidePuttingBox_log(robot, "rule26 none rule hits $point0")
                }else {
                    val pointsInSameRoad = puttablepoints.filter { roadway26.hits(it.x, it.y) }
                    if (pointsInSameRoad.size > 1) {
                        val farpoint =  pointsInSameRoad.minBy { PointHelper.getPoint2PointDistance(it.x, it.y, roadway26.farx, roadway26.fary) }
                        nearestInsidePuttingBox_log(robot,"rule26 ${roadway26.name} far=$farpoint")
                        target = puttablelist.firstOrNull { it.dstpointid == farpoint.pointId }
                    }
                }
            }
        }
        //双深度优化,内侧优先放下
        if(target?.dstdepth == DualDepthFlag.Outer.code) {
            val innerbox = puttablelist.firstOrNull {
                //非同一目标
                target?.itemid != it.itemid &&
                //同一点位
                it.dstpointid == target?.dstpointid &&
                //内侧
                it.dstdepth == DualDepthFlag.Inner.code &&
                //未放下
                !controllogs.succeeded(AgvActionFlag.PutBox, it.boxid())
            }

            if(innerbox != null){
                target = innerbox
                nearestInsidePuttingBox_log(robot,"dual-depth.innerbox=${innerbox.boxid()}")
            }
        }
        nearestInsidePuttingBox_log(robot,"target=${target?.boxid()} at ${target?.dstalias}")
        return target
    }

    /**
     * 排序街口内放货任务列表
     * 返回排序后的放货任务列表
     *
     * @param pos 机器人当前位置
     */
    fun sortInsidePuttingList(robot: SmartAgv2403, pos: PointModel, puttablelist: List<IOSwapBox>): List<IOSwapBox> {
        // Same set-keyed cache as sortInsideTakingList, with its own Guava cache.
        val cacheKey = puttablelist.map { it.itemid }.sorted().joinToString()
        val ifPresent = sortInsidePuttingCache.getIfPresent(cacheKey)
        if (ifPresent != null) {
            val cached = ifPresent.mapNotNull { id -> puttablelist.firstOrNull { it.itemid == id } }
            // A stack-full result caches a single id, so a later call with a larger list of the
            // same set fails this size check and is recomputed.
            if (cached.size == puttablelist.size) {
                sortInsidePuttingListLog(robot, "cache hit: ${cached.map { it.boxid() }}")
                return cached
            }
        }

        val scene = robot.scenemodel()
        val chasangle = robot.chasangle().roundToInt()
        val stacklist = robot.robotstate().stacklist()
        // With every slot used, only the box in the first slot can go down, so the list shrinks to
        // that box.
        val isStackFull = stacklist.isNotEmpty() && stacklist.all { it.isNotBlank() }
        val jammedRoads = JammedAislePlanningService.getJammedRoads(robot)

        val sortedlist = if(isStackFull) {
            // 如果货箱已满, 只处理货箱第一个位置对应的箱子
            sortInsidePuttingListLog(robot, "stack full")
            puttablelist.filter { it.boxcode == stacklist.firstOrNull() }.take(1)
        } else {
            // Boxes outside jammed roads sort first (false before true), then lower depth, then
            // lower path weight; boxcode and itemid make the order stable for equal weights.
            puttablelist.sortedWith(
                compareBy<IOSwapBox> { box -> point_in_jammed(scene, jammedRoads, box.dstpointid) }
                    .thenBy { box -> box.dstdepth }
                    .thenBy { box ->
                        calcPathWeightToPoint(robot.robotId, scene, pos, box.dstpointid,
                            chasangle, robot.info.canSideMove())
                    }
                    .thenBy { box -> box.boxcode }
                    .thenBy { box -> box.itemid }
            )
        }
        sortInsidePuttingListLog(robot, "sorted=${sortedlist.map { it.boxid() }}")
        // The order is cached even when it was cut to the first-slot box.
        sortInsidePuttingCache.put(cacheKey, sortedlist.map { it.itemid })
        return sortedlist
    }

    /**
     * 调整高低位箱子的规则：
     * 1. 已取到货箱上且尚未放下的调整箱, 按货箱顺序找到第一个直接放货
     * 2. 否则在未取且不在货箱上的调整箱中, 取路线权重最小的箱子
     *
     * @return 优先进行内部处理放货任务；若没有放货任务，再进行取货内部工作流
     */
    fun nearestLDAdjustAction(
        robot: SmartAgv2403,
        scene: SceneModel,
        pos: PointModel,
        boxlist: List<IOSwapBox>,
    ): IOSwapAction? {
        // Boxes that only change position within the IO area under Rule39 and are not finished
        // yet.
        val adjustablelist = boxlist.filter {
            Rule39WaitToMergeLaterBills.isAdjustingBox(robot,  it) && IOBoxStatus.notdone(it.statusflag)
        }
        if(adjustablelist.isEmpty()) {
            return null
        }

        // 货箱列表为 null 说明有异常
        val stacklist = robot.robotstate()?.stacklist() ?: run {
            nearestLDAdjustActionLog(robot, "WARNING stack list null")
            return null
        }
        val chasangle = robot.chasangle().roundToInt()

        // 已经调整好的箱子中去寻找已经进货箱的箱子
        val adjustableboxset = adjustablelist
            .filter {
                hastaken(robot, it) && !hasputted(robot, it)
            }
            .mapNotNull { it.boxcode }
            .toSet()
        // 1. 调整好且已进箱的优先放货
        val puttablebox = stacklist.firstOrNull {
            adjustableboxset.contains(it)
        }
        if(!puttablebox.isNullOrBlank()) {
            // 不排序, 找到就返回
            adjustablelist.firstOrNull {
                it.boxcode == puttablebox
            }?.let {
                // Whether the source cell has an IO server decides between an IO swap put and an
                // inside put.
                return if(hasInterServer(robot, it.srccellid, it.srcalias)) {
                    IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                } else {
                    IOSwapAction(it, IOSwapOPFlag.puttinginside)
                }
            }
        }

        // 2. 找到离当前位置最近的未取箱子
        val takablelist = adjustablelist.filter { item ->
            !hastaken(robot, item) && stacklist.none { box ->
                box.equals(item.boxcode, ignoreCase = true) // 都是大写就是 ==
            }
        }
        if(takablelist.isNotEmpty()) {
            // The box with the lowest path weight from the robot is taken next.
            val minTakeable = takablelist.minByOrNull {
                calcPathWeightToPoint(robot.robotId, scene, pos, it.srcpointid,
                    chasangle, robot.info.canSideMove())
            }
            minTakeable?.let {
                return if(hasInterServer(robot, it.srccellid, it.srcalias)) {
                    IOSwapAction(it, IOSwapOPFlag.ioswaptaking)
                } else {
                    IOSwapAction(it, IOSwapOPFlag.takinginside)
                }
            }
        }

        return null
    }

    fun firstInsideAdjustAction(
        robot: SmartAgv2403, scene: SceneModel, pos: PointModel, boxlist: List<IOSwapBox>
    ): IOSwapAction? {
        // Decides dual-depth helper moves around an outer box that must be lifted out and later
        // returned.
        val state = robot.robotstate()
        val stacklist = state?.stacklist()
        if (stacklist == null) {
            firstInsideAdjustAction_log(robot, "WARNING stack list null")
            return null
        }

        // Unfinished task boxes currently on the robot, in stack order.
        val chasboxlist = stacklist.mapNotNull { b ->
            boxlist.find { box -> IOBoxStatus.notdone(box.statusflag) && box.boxcode == b }
        }
        val controllogs = getControlLogs(robot)

        // An outer box on the robot whose source and destination are the same slot is a box moved
        // aside for an inner one.
        val outerbox = chasboxlist.find { box -> isInsideAdjustOuterBox(box, boxlist) }
        if (outerbox != null) {
            // Case 1.1: the inner box is taken and not going back behind this outer slot, so the
            // outer box goes back right away.
            val innerbox = chasboxlist.find { box ->
                shouldImmediatePutBackOuterAfterTakingInner(outerbox, box)
                //此box有取箱
                && controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())
                //此box无放箱
                && !controllogs.succeeded(AgvActionFlag.PutBox, box.boxid())
            }
            if (innerbox != null) {
                val action = firstInsideAdjustActionGenPutBackOuterAction(robot, outerbox)
                firstInsideAdjustAction_log(robot, "1.1 取内后还外 ${action.box.boxid()}")
                return action
            }
            // Case 1.2: a box already put into the inner slot behind the outer's place means the
            // outer box can be put back.
            val innerbox2 = boxlist.find { box ->
                isOuterWhenPuttingInner(outerbox, box)
                //此box有放箱
                && controllogs.succeeded(AgvActionFlag.PutBox, box.boxid())
            }
            if (innerbox2 != null) {
                val action = firstInsideAdjustActionGenPutBackOuterAction(robot, outerbox)
                firstInsideAdjustAction_log(robot, "1.2 放内后还外 ${action.box.boxid()}")
                return action
            }
        }

        val target = getWorkingTarget(robot)
        //下一个目标箱子的相关信息
        val outerbox3 = boxlist.find { box ->
            target?.box?.let { chasbox ->
                //src中有外理箱
                isInsideAdjustOuterBox(box, boxlist)
                //box取完后是外理箱
                && isOuterWhenTakingInner(box, chasbox)
                //此箱也在要放下去的料架上
                && box.srcpointid == pos.pointId
                //此箱还没取
                && !controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())
                //当前箱子没有侧取
                && !controllogs.succeeded(AgvActionFlag.TakeBox, chasbox.boxid())
            } ?: false
        }
        if (outerbox3 != null) {
            val action = firstInsideAdjustActionGenPreTakingOuterAction(robot, outerbox3)
            firstInsideAdjustAction_log(robot, "2.1 取内先取外 ${action.box.boxid()}")
            return action
        }

        // Case 2.2: the target box is taken but not yet put, and an outer box at the current point
        // blocks its inner destination, so the outer box is taken first.
        val outerbox4 = boxlist.find { box ->
            target?.box?.let { chasbox ->
                //src中有外理箱
                isInsideAdjustOuterBox(box, boxlist)
                //box取完后是外理箱
                && isOuterWhenPuttingInner(box, chasbox)
                //此箱也在要放下去的料架上
                && box.srcpointid == pos.pointId
                //此箱还没取
                && !controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())
                //当前箱子已侧取
                && controllogs.succeeded(AgvActionFlag.TakeBox, chasbox.boxid())
                //当前箱子未侧放
                && !controllogs.succeeded(AgvActionFlag.PutBox, chasbox.boxid())
            } ?: false
        }
        if (outerbox4 != null) {
            val action = firstInsideAdjustActionGenPreTakingOuterAction(robot, outerbox4)
            firstInsideAdjustAction_log(robot, "2.2 放内先取外 ${action.box.boxid()}")
            return action
        }

        firstInsideAdjustAction_log(robot, "return none")
        return null
    }

    fun isSameHeight(h1: Double, h2: Double?): Boolean {
        // Heights within 0.1 count as equal, bounds included; 1.25 and 1.33 differ by 0.08 and
        // match, and a null height never matches.
        return h2?.let { abs(h1 - it) <= 0.1 } ?: false
    }

    //这里的src/dst 是指取放箱的src/dst
    fun isOuterWhenTakingInner(outerbox: IOSwapBox, innerbox: IOSwapBox, robotid: Long = 0): Boolean {
        // The outer box's source slot blocks the inner box's source: different items, outer and
        // inner depth, same shelf side, same point and same height.
        val flag = innerbox.itemid != outerbox.itemid
            && outerbox.srcdepth == DualDepthFlag.Outer.code
            && innerbox.srcdepth == DualDepthFlag.Inner.code
            && innerbox.srcshelfdir == outerbox.srcshelfdir
            && innerbox.srcpointid == outerbox.srcpointid
            && isSameHeight(innerbox.srcheight, outerbox.srcheight)
        // Positive robot ids turn on logging; the default 0 keeps comparator-style calls quiet.
        if (robotid > 0) {
            isOuterWhenTakingInnerLog(robotid, "$flag outer.src=${outerbox.srcinfo()} inner.src=${innerbox.srcinfo()}")
        }
        return flag
    }

    fun IOSwapBox.srcinfo(): String {
        // Compact source description used in the dual-depth logs, with the height to two decimals.
        return "${boxid()}/${srcdepth}/${srcshelfdir}/${srcpointid}/${DoubleExtension.format(srcheight, 2)}"
    }

    fun IOSwapBox.dstinfo(): String {
        return "${boxid()}/${dstdepth}/${dstshelfdir}/${dstpointid}/${DoubleExtension.format(dstheight, 2)}"
    }

    fun isOuterWhenPuttingInner(outerbox: IOSwapBox, innerbox: IOSwapBox, robotid: Long = 0): Boolean {
        // The outer box's source slot blocks the slot the inner box is put into, comparing the
        // inner's destination with the outer's source.
        val flag = innerbox.itemid != outerbox.itemid
            //外箱放在外，内箱放在内
            && outerbox.srcdepth == DualDepthFlag.Outer.code
            && innerbox.dstdepth == DualDepthFlag.Inner.code
            && innerbox.dstshelfdir == outerbox.srcshelfdir
            && innerbox.dstpointid == outerbox.srcpointid
            && isSameHeight(innerbox.dstheight, outerbox.srcheight)
        if (robotid > 0) {
            isOuterWhenPuttingInnerLog(robotid, "$flag outer.src=${outerbox.srcinfo()} inner.dst=${innerbox.dstinfo()}")
        }
        return flag
    }

    //取内后，是否需要立即放回外箱
    fun shouldImmediatePutBackOuterAfterTakingInner(outerbox: IOSwapBox, innerbox: IOSwapBox): Boolean {
        // The outer blocks the inner's source but not its destination, so once the inner is out
        // the outer can return.
        return isOuterWhenTakingInner(outerbox, innerbox) && !isOuterWhenPuttingInner(outerbox, innerbox)
    }

    fun isInsideAdjustOuterBox(box: IOSwapBox, boxlist: List<IOSwapBox>, robotid: Long = 0): Boolean {
        // An outer-depth box taken from and returned to the same point, shelf side and height,
        // with some other task box it blocks, is only moved aside.
        if (box.srcdepth != DualDepthFlag.Outer.code) return false
        //需满足：src/dst同点/张/高
        if (box.srcpointid != box.dstpointid) return false
        if (box.srcshelfdir != box.dstshelfdir) return false
        if (!isSameHeight(box.srcheight, box.dstheight)) return false
        //有内箱
        if (!boxlist.any { (box.itemid != it.itemid) //其它箱
                && (isOuterWhenTakingInner(box, it, robotid) || isOuterWhenPuttingInner(box, it, robotid))
            }) return false
        isInsideAdjustOuterBoxLog(robotid, "${box.boxid()} true")
        return true
    }

    fun afterdispatchthen_910_tryMoving(robot: SmartAgv2403) {
        // Sends the robot to the working target's point, or rotates it there until the chassis
        // faces the cell.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        val scene = robot.scenemodel()
        // A missing position raises a pose-invalid alert; a known position closes that alert on
        // the next line.
        val pos = robot.pos() ?: return afterdispatchthen_910_tryMoving_log(robot, "return pos null")
            .also { AgvPoseInvalidHelper.raise(robot, javaClass.simpleName, 2278) }
        AgvPoseInvalidHelper.close(robot)
        val nextaction = getWorkingTarget(robot) ?: return afterdispatchthen_910_tryMoving_log(robot, "return action null")
        // Listeners may hold the robot before it moves to the target.
        val event = BeforeMovingToWorkingTargetEvent(
            robot = robot, opflag = nextaction.opflag, box = nextaction.box)
        EventBusService.raise(event)
        if (event.cancelled) return afterdispatchthen_910_tryMoving_log(robot, "return BeforeMoving.cancelled")
        val pointid: Long
        val cell: CellInfo?
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                pointid = nextaction.box.srcpointid
                cell = cellof(robot.robotId, scene, nextaction.box.srccellid, nextaction.box.srcalias)
            }
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                pointid = nextaction.box.dstpointid
                cell = cellof(robot.robotId, scene, nextaction.box.dstcellid, nextaction.box.dstalias)
            }
            else -> return afterdispatchthen_910_tryMoving_log(robot, "WARNING opflag=unknown")
        }
        cell ?: return afterdispatchthen_910_tryMoving_log(robot, "WARNING cell not found")
        val state = robot.robotstate()
        val dst = scene.pointOf(pointid) ?: return afterdispatchthen_910_tryMoving_log(robot, "return dst null $pointid")
        // At the point already: a rotatable point with a chassis not square to the cell is turned
        // along a leaving path whose angle is square to the cell.
        if (pos.pointId == dst.pointId) {
            val angleok = !pos.rotateFlag || isAngleMatchesShelf(scene, cell, state.chasOrientation)
            if (!angleok) {
                afterdispatchthen_910_tryMoving_log(robot, "cell.angle=${cell.direction} chas.angle=${DoubleExtension.format(state.chasOrientation, 1)}")
                val path = pos.leavingPathList.find { isAngleMatchesShelf(scene, cell, it.angle) }
                    ?: return afterdispatchthen_910_tryMoving_log(robot, "WARNING none path.angle matches shelf")
                // A backward leaving path means the chassis faces opposite its angle, so 180
                // degrees are added and normalised.
                val angle = if (path.forwardFlag) path.angle else PointHelper.normalize_degree_180(path.angle + 180)
                afterdispatchthen_910_tryMoving_log(robot, "rotate.angle=${DoubleExtension.format(angle, 1)}")
                robot.tryRotateNow(angle); return
            }
            return afterdispatchthen_910_tryMoving_log(robot, "return already at ${dst.pointId}")
        }
        afterdispatchthen_910_tryMoving_log(robot, "cell=${cell.cellid}/${cell.aliasname} point=${dst}")
        // The movement planner takes over from here; the method returns without waiting.
        robot.setTargetPoint(scene, pos, dst)
    }

    /**
     * The absolute angle between cell direction and chassis must lie within 90 ± maxAngleMiss;
     * with a miss of 5, 85 to 95 degrees pass.
     */
    fun isAngleMatchesShelf(scene: SceneModel, cell: CellInfo, angle: Double): Boolean =
        (90 - scene.info.maxAngleMiss..90 + scene.info.maxAngleMiss).contains(abs(PointHelper.getInterAngle(cell.direction.toDouble(), angle)))

    /**
     * 举升前

     */
    fun afterdispatchthen_300_tryLift(robot: SmartAgv2403) {
        // Sends the lift-and-revolve command that brings the fork to the target height and angle
        // before a take or put.
        if (!robot.isReadyForLift(TaskModelCode.ioswap)) return
        val scene = robot.scenemodel()
        val state = robot.robotstate() ?: run {
            afterdispatchthen_300_tryLift_log(robot, "return state null")
            return
        }
        // Slots parsed from the robot's stacking state; the first entry is the fork slot.
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        // 获取下一个动作
        val nextaction = getWorkingTarget(robot) ?: run {
            afterdispatchthen_300_tryLift_log(robot, "return action null")
            return
        }
        val boxid = nextaction.box.boxid()

        val liftflag: AgvActionFlag
        val controllogs = getControlLogs(robot)
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                // 检查取货条件是否满足
                if (controllogs.succeeded(AgvActionFlag.TakeBox, boxid)) {
                    afterdispatchthen_300_tryLift_log(robot, "return already ${nextaction.opflag} $boxid")
                    return
                }
                // Taking needs an empty fork slot.
                if (stacklist.isNotEmpty() && stacklist.first().isNotEmpty()) {
                    afterdispatchthen_300_tryLift_log(robot, "return stacklist.first.isNotEmpty")
                    return
                }
                liftflag = AgvActionFlag.LiftForTaking
            }

            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                if (controllogs.succeeded(AgvActionFlag.PutBox, boxid)) {
                    afterdispatchthen_300_tryLift_log(robot, "return already ${nextaction.opflag} $boxid")
                    return
                }
                // 检查放货条件是否满足
                if (stacklist.isEmpty() || stacklist.first().isEmpty()) {
                    afterdispatchthen_300_tryLift_log(robot, "return stacklist.first.isEmpty")
                    return
                }
                val firstbox = stacklist.firstOrNull()
                if (firstbox != nextaction.box.boxcode) {
                    afterdispatchthen_300_tryLift_log(robot, "return expecting=$boxid but=$firstbox")
                    return
                }
                liftflag = AgvActionFlag.LiftForPutting
            }

            else -> {
                afterdispatchthen_300_tryLift_log(robot, "WARNING opflag=unknown")
                return
            }
        }

        // A lift already logged as succeeded for the same box and flag is not repeated.
        if (getLastLiftBox(robot) == boxid && controllogs.succeeded(liftflag, boxid)) {
            afterdispatchthen_300_tryLift_log(robot, "return already $liftflag $boxid")
            return
        }

        // defaults
        var shelfheight = 0.0
        var shelfangle = 0.0
        var scanmode = 0
        // 当前叉车位置和目标位置相差较远的时候，举升到 prepareHeightLimit
        val heightLimit = Rule75LiftBeforeParking.ruleOf(robot.info).prepare_height_limit.coerceIn(0.01, 10.0)
        // 根据动作和修正量计算目标高度与角度
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                shelfheight = nextaction.box.srcheight
                val pickingpoint = scene.pointOf(nextaction.box.srcpointid) ?: run {
                    afterdispatchthen_300_tryLift_log(robot, "return taking point null")
                    return
                }
                shelfangle = LiftAngleStore.get(robot.robotId, nextaction.box.srcshelfdir.toLong(), pickingpoint)
                scanmode = ProjectScanModeService.getTakingMode(scene.sceneid, nextaction.box.srcalias)

                // Farther than maxXyMiss from the point, the lift stops at the prepare limit: a
                // 3.2 shelf height with a 1.5 limit is sent as 1.5.
                if (PointHelper.getPoint2PointDistance(pickingpoint.x, pickingpoint.y, state.posX, state.posY) > scene.info.maxXyMiss) {
                    shelfheight = shelfheight.coerceAtMost(heightLimit)
                }
            }

            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                shelfheight = nextaction.box.dstheight
                val pickingpoint = scene.pointOf(nextaction.box.dstpointid) ?: run {
                    afterdispatchthen_300_tryLift_log(robot, "return putting point null")
                    return
                }
                shelfangle = LiftAngleStore.get(robot.robotId, nextaction.box.dstshelfdir.toLong(), pickingpoint)
                scanmode = ProjectScanModeService.getPuttingMode(scene.sceneid, nextaction.box.dstalias)

                if (PointHelper.getPoint2PointDistance(pickingpoint.x, pickingpoint.y, state.posX, state.posY) > scene.info.maxXyMiss) {
                    shelfheight = shelfheight.coerceAtMost(heightLimit)
                }
            }

            else -> {
                afterdispatchthen_300_tryLift_log(robot, "WARNING opflag=unknown")
                return
            }
        }

        // Listeners can cancel the lift for the box.
        val event = IOSwapBeforeLiftRevolveEvent(robot, nextaction.box, shelfheight, shelfangle, scanmode)
        EventBusService.raise(event)
        if (event.cancelled) {
            afterdispatchthen_300_tryLift_log(robot, "return lifting cancelled: $boxid")
            return
        }

        // 发送举升命令
        val cmd = LiftRevolveCmd(
            shelfheight,
            shelfangle,
            scanmode,
            robot.inccmdno(),
        )
        afterdispatchthen_300_tryLift_log(robot, "cmd=$cmd")
        // The command is sent, the box is remembered as last lifted, and the command is logged
        // under the lift flag for the skip check above.
        robot.toSendRcsCmd(cmd)
        setLastLiftBox(robot, boxid)
        controllogs.put(liftflag, boxid, cmd)
    }

    fun keyOfLastLiftBox(): String {
        // Context key of the box id of the last lift command.
        return "${this.javaClass.simpleName}.lastLiftBox"
    }

    fun getLastLiftBox(robot: SmartAgv2403): String {
        // An empty string means no lift was sent yet.
        return robot.require(keyOfLastLiftBox()) { "" }
    }

    fun setLastLiftBox(robot: SmartAgv2403, boxid: String) {
        robot.setcontextbean(keyOfLastLiftBox(), boxid)
    }

    /**
     * 取货

     */
    fun afterdispatchthen_400_tryRequestTaking(robot: SmartAgv2403) {
        // Asks the source IO server to deliver the target box, via doRequestTaking.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        // 获取下一个动作
        val nextaction = getWorkingTarget(robot) ?: run {
            afterdispatchthen_400_tryRequestTakingLog(robot, "return action null")
            return
        }
        doRequestTaking(robot, nextaction)
    }

    fun doRequestTaking(robot: SmartAgv2403, nextaction: IOSwapAction) {
        // Sends a single deliver request for the target box to its source cell's IO server when
        // the robot is in position and no earlier request is pending or still valid.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                val scene = robot.scenemodel()
                val state = robot.robotstate() ?: run {
                    doRequestTakingLog(robot, "return state null")
                    return
                }
                val stacklist = BoxCodeList.ofstring(state.stackingState)
                // A box already on the robot needs no request.
                if (stacklist.any { it == nextaction.box.boxcode }) {
                    doRequestTakingLog(robot, "return already in stack ${nextaction.box.boxcode}")
                    return
                }
                val srccell = cellof(robot.robotId, scene, nextaction.box.srccellid, nextaction.box.srcalias) ?: run {
                    doRequestTakingLog(robot, "return src cell not found: ${nextaction.box.srccellid}/${nextaction.box.srcalias}")
                    return
                }
                val ioserver = getioserver(robot.robotId, srccell.ioserverid) ?: run {
                    doRequestTakingLog(robot, "return none server for ${srccell.cellname}")
                    return
                }
                // Only servers whose protocol supports single deliver requests are asked here;
                // batch servers go through afterdispatchthen_401.
                if (Helpers.isNotTrue(IOServerProto.of(ioserver.proto)?.requestDeliver)) {
                    doRequestTakingLog(robot, "return !proto.requstDeliver")
                    return
                }
                val dst = scene.pointOf(nextaction.box.srcpointid) ?: run {
                    doRequestTakingLog(robot, "return op point null")
                    return
                }
                // Position and lock checks differ between early and late requesting; see
                // isReadyIORequesting.
                if (!isReadyIORequesting(robot, dst, srccell, true)) {
                    doRequestTakingLog(robot, "return not ready requesting")
                    return
                }
                val beforeEvent = IOSwapBeforeRequestTakingEvent(robot, nextaction.box, false)
                EventBusService.raise(beforeEvent)
                if (beforeEvent.cancelled) {
                    doRequestTakingLog(robot, "return IOSwapBeforeRequestTakingEvent.cancelled")
                    return
                }
                val boxcode = nextaction.box.boxcode ?: run {
                    doRequestTakingLog(robot, "return boxcode null")
                    return
                }
                val requestlogs = getiorequestlogs(robot)
                val requestlog = requestlogs.get(nextaction.opflag, nextaction.box.boxid())
                if (requestlog != null) {
                    // A success younger than the server's retryseconds stops a new request; an
                    // older success or a finished failure lets the request go out again.
                    if (requestlogs.succeeded(nextaction.opflag, nextaction.box.boxid(), Duration.ofSeconds(ioserver.retryseconds))) {
                        doRequestTakingLog(robot, "return already succeeded ${nextaction.box.boxid()}")
                        return
                    }
                    // A request still awaiting its reply is not repeated.
                    if (requestlog.isStillRequesting()) {
                        doRequestTakingLog(robot, "return waiting reply ${nextaction.box.boxid()}")
                        return
                    }
                }
                val requesttime = Helpers.now()
                val boxid = nextaction.box.boxid()
                // Marks the request as started, so isStillRequesting holds until the callback ends
                // it.
                requestlogs.set(nextaction.opflag, boxid)
                IOCellStatusServiceV2.onrequested(srccell.aliasname ?: "", boxcode, requesttime)
                // The callback ends the request log and, on success, marks it succeeded and
                // restarts the ready timeout clock.
                val event = RequestTakingEvent(robot.robotId, srccell, nextaction.box, robot.task(), ioserver) { flag: IORequestResultFlag ->
                    doRequestTakingCallback(srccell, nextaction, requestlogs, boxid, robot, requesttime, flag)
                }
                srccell.aliasname?.let { cellalias ->
                    IOCellStatusServiceV2.onrequested(cellalias, boxcode, requesttime)
                }
                EventBusService.raise(event)
            }

            else -> {
                doRequestTakingLog(robot, "return not taking")
            }
        }
    }

    fun isReadyIORequesting(robot: SmartAgv2403, dst: PointModel, cell: CellInfo, takingflag: Boolean = false): Boolean {
        // Decides whether the robot is close enough to send a request for dst.
        val scene = robot.scenemodel()
        val ioserver = getioserver(robot.robotId, cell.ioserverid) ?: return false.also {
            isReadyIORequesting_log(robot, "return none ioserver for cell ${cell.cellname}(${cell.aliasname})")
        }
        // without early requesting the robot must stand on dst with the chassis facing the shelf
        if (!RCSEnv.RCS_IOSWAP_REQUEST_EARLY) {
            if (!robot.notreadyforchas(TaskModelCode.ioswap) && robot.pos()?.pointId == dst.pointId) {
                val state = robot.robotstate() ?: return false.also {
                    isReadyIORequesting_log(robot, "WARNING state.angle null")
                }
                if (!isReadyIORequestingIsAngleMatchesShelf(scene, cell, state.chasOrientation)) {
                    return false.also {
                        isReadyIORequesting_log(robot, "return invalid chas.angle")
                    }
                }
                return true
            }
            return false.also {
                isReadyIORequesting_log(robot, "return not arriving dst")
            }
        }
        // For taking from a server whose proto is "ibox", a configured positive distance lets the
        // request go out once the robot is that close to dst.
        if (takingflag && Helpers.isTrue(ioserver.proto?.equals("ibox", true))) {
            val near = IBOXApiConfig.requestDeliversWhenNear(ioserver.remark)
            if (near > 0.0 && PointHelper.getPoint2PointDistance(robot.posx(), robot.posy(), dst.x, dst.y) <= near) {
                return true.also {
                    isReadyIORequesting_log(robot, "near ibox(<= ${DoubleExtension.format(near, 2)})")
                }
            }
        }
        // Otherwise dst must be the next passing point or the current point.
        if (robot.nextPassingPoint().pointId != dst.pointId && robot.pos()?.pointId != dst.pointId) {
            return false.also {
                isReadyIORequesting_log(robot, "return passing/pos != dst")
            }
        }
        // The robot must hold the collision lock on dst, so it is committed to arriving there.
        if (!robot.collisionlocking(dst.x, dst.y)) {
            return false.also {
                isReadyIORequesting_log(robot, "return not locking dst")
            }
        }
        return true
    }

    fun afterdispatchthen_401_tryRequestTakingBatch(
        robot: SmartAgv2403) {

        // Sends one deliver request for a run of boxes at the same source point when the server
        // supports batch delivery.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) {
            return
        }
        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return empty boxlist")
            return
        }
        val onaction = getWorkingTarget(robot)
        if (null == onaction) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return action null")
            return
        }

        when (onaction.opflag) {
            IOSwapOPFlag.ioswaptaking,
            IOSwapOPFlag.takinginside -> {}
            else -> {
                afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return not taking")
                return
            }
        }

        val scene = robot.scenemodel()
        val nextaction = onaction
        val state = robot.robotstate()
        if (null == state) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return state null")
            return
        }
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        if (stacklist.any { it == nextaction.box.boxcode }) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return already in stack ${nextaction.box.boxid()}")
            return
        }

        val dst = scene.pointOf(nextaction.box.srcpointid)
        if (null == dst) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return op point null")
            return
        }
        val srccell = cellof(robot.robotId, scene, nextaction.box.srccellid, nextaction.box.srcalias)
        if (null == srccell) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return src cell not found: ${nextaction.box.srccellid}/${nextaction.box.srcalias}")
            return
        }

        if (!isReadyIORequesting(robot, dst, srccell, true)) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return not ready requesting")
            return
        }

        val ioserver = getioserver(robot.robotId, srccell.ioserverid)
        if (null == ioserver) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return none server for ${srccell.cellname}")
            return
        }

        val proto = IOServerProto.of(ioserver.proto)
        if (Helpers.isNotTrue(proto?.requestDeliverBatch)) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return !proto.requestDeliverBatch")
            return
        }

        // The batch is the run of consecutive untaken boxes at the target's source point.
        val boxbatch = gettakingbatch(robot, nextaction, boxlist)
        if (boxbatch.isEmpty()) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "WARNING return empty batch")
            return
        }
        val boxcodes = boxbatch.joinToString { afterdispatchthen401TryRequestTakingBatchBoxId(it) }
        afterdispatchthen_401_tryRequestTakingBatch_log(robot, "boxbatch=${boxcodes}")

        val requestlogs = getiorequestlogs(robot)
        // Any box of the batch with a fresh success or a pending request holds back the whole
        // batch.
        for (it in boxbatch) {
            val it0 = requestlogs.get(nextaction.opflag, it.boxid())
            if (null != it0) {
                if (requestlogs.succeeded(nextaction.opflag, it.boxid(), Duration.ofSeconds(ioserver.retryseconds))) {
                    //夹取成功，不需要再申请了
                    afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return already succeeded ${boxcodes}")
                    return
                }
                if (it0.isStillRequesting()) {
                    afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return waiting reply ${boxcodes}")
                    return
                }
            }
        }

        // Listeners receive the full task box list, not only the batch.
        val stbeforerequestevent = IOSwapBeforeRequestBatchTakingEvent(robot, boxlist, false)
        EventBusService.raise(stbeforerequestevent)
        if (stbeforerequestevent.cancelled) {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "return IOSwapBeforeRequestBatchTakingEvent.cancelled")
            return
        }

        //记录box的请求时间
        val requesttime = Helpers.now()
        // Each box is marked as requested, and the IO cell service learns the request time per
        // source alias.
        boxbatch.forEach {
            requestlogs.set(nextaction.opflag, it.boxid())
            IOCellStatusServiceV2.onrequested(it.srcalias ?: "", it.boxcode, requesttime)
        }
        val taskinfo = robot.task()

        // The callback records accepted and rejected boxes; see
        // afterdispatchthen401TryRequestTakingBatchCallback.
        val requestevent = RequestTakingBatchEvent(
            robotid = robot.robotId,
            scene = scene,
            boxlist = boxbatch,
            serverinfo = ioserver, fncallback = {
                givenflag: IORequestResultFlag,
                result: IBOXRequestDeliversResult? ->
                afterdispatchthen401TryRequestTakingBatchCallback(
                    srccell, boxcodes, boxbatch, requestlogs, nextaction, requesttime, robot, scene, taskinfo, givenflag, result
                )
            })
        EventBusService.raise(requestevent)

    }

    /**
     * 将容器标记为请求成功，并按其来源单元格名记录到 requestMap 中
     */
    fun addBoxToRequestMap(
        robot: SmartAgv2403,
        requestLogs: IORequestMap,
        requestMap: MutableMap<String, MutableList<String>>,
        boxbatch: List<IOSwapBox>,
        nextaction: IOSwapAction,
        boxcode: String,
        cause: String? = "?") {

        // Both accepted and rejected codes from the batch callback come through here, so each is
        // marked as a succeeded request and grouped under its source cell name.
        addBoxToRequestMapLog(robot, "box=${boxcode} cause=${cause}")

        val scene = robot.scenemodel()
        // Codes that match no box of the batch are skipped.
        val box = boxbatch.firstOrNull({ it -> (it.boxcode == boxcode) }) ?: return
        requestLogs.succeed(nextaction.opflag, box.boxid())
        val cellname = cellof(robot.robotId, scene, box.srccellid, box.srcalias)
            ?.cellname ?: return
        // Codes are appended here, so the list runs from oldest to newest.
        val list = requestMap[cellname] ?: mutableListOf<String>().also{ requestMap[cellname] = it}
        list.add(boxcode)
    }

    /**
     * 根据当前动作信息，确定应该申请的批量容器
     */
    private fun gettakingbatch(
        robot: SmartAgv2403,
        action: IOSwapAction,
        boxlist: List<IOSwapBox>): List<IOSwapBox> {

        return when(action.opflag) {
            IOSwapOPFlag.ioswaptaking,
            IOSwapOPFlag.takinginside -> {
                // Starts at the first untaken box at the action's source point and extends while
                // the following boxes share that point. With sources P1, P2, P2, P2, P3 and the
                // action at P2, indexes 1 to 3 form the run, and taken boxes in it are dropped.
                val indexfirst = boxlist.indexOfFirst { it.srcpointid == action.box.srcpointid && !hastaken(robot, it) }
                if (indexfirst < 0) return emptyList()
                var indexlast = indexfirst

                for (i in indexfirst + 1 until boxlist.size) {
                    if (boxlist[i].srcpointid == action.box.srcpointid) {
                        indexlast = i
                    } else {
                        break
                    }
                }
                boxlist.subList(indexfirst, indexlast + 1).filter { !hastaken(robot, it) }
            }
            else -> emptyList()
        }
    }

    /**
     * 就绪状态下检查每个 iobox 是否及时返回状态的超时时间（毫秒）
     */
    val IBOX_READY_TIMEOUT_MILLIS get() = TimeUnit.SECONDS.toMillis(RCSEnv.RCS_IBOX_TIMEOUT_SECONDS.toLong())

    /**
     * 最后一次就绪的时间，如果任务id有变化，则返回当前系统时间
     */
    private fun lastreadytimeof(
        robot: SmartAgv2403): LongArray {

        // Stored as [task id, time]; require creates it with zeros.
        val prev = robot.require(keyoflastreadytime) { longArrayOf(0L, 0L) }
        val taskid = robot.taskid()
        // On a new task the time is set to now, so the ready timeout starts counting from the task
        // switch.
        if (prev[0] == taskid) {
            return prev
        } else {
            prev[0] = taskid
            prev[1] = Helpers.now()
            return prev
        }
    }

    /**
     * Read by tryRaiseReadyTimeout.
     */
    private fun getLastReadyTime(robot: SmartAgv2403) = lastreadytimeof(robot)[1]

    /**
     * Written when a request succeeds or a cell is reported ready.
     */
    private fun setLastReadyTime(robot: SmartAgv2403, time: Long) { lastreadytimeof(robot)[1] = time }

    fun afterdispatchthen_410_tryTakingBox(robot : SmartAgv2403){
        // Sends the take command once the robot stands at the source point and the IO server
        // allows it.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        if (robot.notreadyforlift(TaskModelCode.ioswap)) return
        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen410TryTakingBoxLog(robot , "return action null")
            return}
        when(nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {

            } else -> {
                afterdispatchthen410TryTakingBoxLog(robot ,"return not taking" )
                return}
        }
        val scene = robot.scenemodel()
        val state = robot.robotstate()

        val stackboxlist = BoxCodeList.ofstring(state.stackingState)
        val boxcode = nextaction.box.boxcode
        if (boxcode == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return box code null" )
            return
        }
       // A box already in the stack is confirmed as taken from the robot state alone, without a
       // command.
       if (stackboxlist.any { it == boxcode }) {
           getControlLogs(robot).succeed(AgvActionFlag.TakeBox, nextaction.box.boxid())
           afterdispatchthen410TryTakingBoxLog(robot ,"return stacklist.contains ${boxcode}" )
           return}
        // The fork slot must be free.
        if (stackboxlist.isNotEmpty() && stackboxlist.first().isNotEmpty()){
            afterdispatchthen410TryTakingBoxLog(robot ,"return stackingBoxList.first.isNotEmpty" )
            return
        }

        // Boxes on virtual shelves are not taken physically here.
        if (isVirtualShelf(scene ,nextaction.box.srcshelfid)){
            afterdispatchthen410TryTakingBoxLog(robot, "return virtual shelf")
            return}

        val pos = robot.pos()
        if (pos == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return pos null" )
            return
        }
        val op_point = scene.pointOf(nextaction.box.srcpointid)
        if (op_point == null){
            afterdispatchthen410TryTakingBoxLog(robot ,"return op point null" )
            return
        }
        // The robot must stand on the source point.
        if (pos.pointId != op_point.pointId) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return pos != dst" )
            return
        }

        // Angle-adjust listeners may hold the take, for example to correct the heading first.
        val e = QueryAngleAdjustEvent(robot ,op_point)
        EventBusService.raise(e)
        if (e.cancelled) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return QueryAngleAdjustEvent.cancelled" )
            return}

       //取内深库位时，外深库位上未取走的箱子须先取
        if (nextaction.box.srcdepth == DualDepthFlag.Inner.code){
            val controllogs = getControlLogs(robot)
            val box = getBoxList(robot).firstOrNull {
                isOuterWhenTakingInner(it , nextaction.box)
                        && !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
            }
            if (box != null){
                afterdispatchthen410TryTakingBoxLog(robot ,"return outer=${box.boxid()}" )
                return
            }
        }
        // Copied so that redirecting the source to another cell below leaves the scene's cell
        // untouched.
        val cc = cellof(robot.robotId, scene, nextaction.box.srccellid , nextaction.box.srcalias)?.copy()
        if (cc == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"WARNING src cell not found: ${nextaction.box.srccellid}/${nextaction.box.srcalias}" )
            return
        }
        val cellname = cc.cellname
        if (cellname == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return srccell.cellname null" )
            return}
        val ioserver = getioserver(robot.robotId, cc.ioserverid)
        // With no IO server the take proceeds without any request or readiness check.
        if (ioserver == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return none inter server for ${cc.cellname}/${cc.aliasname}")
        } else {
            //如需请求出库，等待请求成功
            val proto = IOServerProto.of(ioserver.proto)
            val requestlogs = getiorequestlogs(robot)
            // Deliver protocols need a request that succeeded within retryseconds; while waiting,
            // the ready timeout may raise an alarm.
            if (Helpers.isTrue(proto?.requestDeliver) || Helpers.isTrue(proto?.requestDeliverBatch)) {
                if (!requestlogs.succeeded(nextaction.opflag, nextaction.box.boxid(), Duration.ofSeconds(ioserver.retryseconds))) {
                    tryRaiseReadyTimeout(robot, boxcode)
                    afterdispatchthen410TryTakingBoxLog(robot,"return requesting ioswaptaking cell=${cellname} box=${nextaction.box.boxid()}")
                    return
                }
            }
            if (proto != null && proto.waitOutboundReady) {

                //检查是否可以取货
               val readyflag = when{
                   // Box-keyed readiness returns the cell the box is actually in; when that cell
                   // differs, both the command copy and the box are redirected to it.
                   !proto.ioReadyByCell -> {
                       //查询托盘所在库位，必要时改写源库位
                       val finalCellName = IOCellStatusServiceV2.isReadyTakingBoxV2(boxcode, ioserver.retryseconds)
                       if (finalCellName == null) false else {
                           val finalcell = scene.cellof(finalCellName)
                           if (finalcell == null) {
                               afterdispatchthen410TryTakingBoxLog(robot,"WARNING final cell not found $finalCellName")
                               false
                           } else {
                               if (finalcell.cellid != cc.cellid){
                                   cc.set(finalcell)
                                   nextaction.box.setSrcCell(finalcell)
                                   afterdispatchthen410TryTakingBoxLog(robot,"finalcell=${finalCellName}")
                               }
                               true
                           }
                       }
                   } else -> {
                       //细化到库位模式
                       IOCellStatusServiceV2.isReadyTakingCell(cc.aliasname)
                   }
               }
                // Not ready: wait, and report a timeout once the wait exceeds the configured
                // seconds.
                if (!readyflag) {
                    tryRaiseReadyTimeout(robot, boxcode)
                    afterdispatchthen410TryTakingBoxLog(robot,"return not ready taking cell=${cellname} box=${nextaction.box.boxcode}")
                    return
                }
                // Readiness reached: the timeout event is raised with true and the ready clock
                // restarts.
                EventBusService.raise(IBOXDeliveryTimeoutEvent(robot.robotId ,nextaction.box.taskid , boxcode ,true , boxcode))
                setLastReadyTime(robot, Helpers.now())
            }
        }

        // Listeners get the task box list and the box and may cancel the take.
        val okevt =  IOSwapBeforeTakingEvent(robot ,getBoxList(robot), nextaction.box)
        EventBusService.raise(okevt)
        if (okevt.cancelled) {
            afterdispatchthen410TryTakingBoxLog(robot,"return IOSwapBeforeTakingEvent.cancelled box=${nextaction.box.boxid()}" )
            return
        }

        //通知取货
        val cmd = TakeBoxCmd(cc.posx , cc.posy ,cc.height , cc.direction
            , boxcode
            , ProjectBoxcheckService.getCheckingMode(scene.sceneid , nextaction.box.srcalias ,nextaction.box.boxcode)
            , ProjectScanModeService.getTakingMode(scene.sceneid ,nextaction.box.srcalias )
            ,cmdno = robot.inccmdno())
        afterdispatchthen410TryTakingBoxLog(robot, "cmd=${cmd}")
        // Logged under TakeBox with the command, so succeeded() can later report the outcome of
        // this take.
        getControlLogs(robot).put(AgvActionFlag.TakeBox, nextaction.box.boxid(), cmd)
        val x = BeforeTakingBoxEvent(robot ,robot.taskid(),nextaction.box.itemid, boxcode, cc.cellid , cmd)
        EventBusService.raise(x)
        if (x.cancelled) {
            afterdispatchthen410TryTakingBoxLog(robot ,"CANCELED by rule106 or other rules" )
            return}
        // An IO cell's take is reported (BoxNotifyService, then LES) once the command is done.
        if (ShelfCellService.isIOCell(cellname)) EventBusService.raise(TakingBoxMsg(robot.robotId, robot.taskid(), cmd.taskNo, cellname, boxcode))

        robot.toSendRcsCmd(cmd)
        // A take at the IO area restarts the Rule39 wait, so the robot keeps waiting for more
        // bills.
        if(Rule39WaitToMergeLaterBills.atIOArea(robot)){
            markofWaitingForMoreBills(robot).resetUpdateTime()
        }
    }

    fun tryRaiseReadyTimeout(robot : SmartAgv2403, boxcode:String){
        val lastreadytime = getLastReadyTime(robot)
        // Raises a not-ready timeout once RCS_IBOX_TIMEOUT_SECONDS have passed since the last
        // ready time. With a 30-second limit and a last ready time 31 seconds ago it fires, and it
        // keeps firing on each call until the time is reset.
        if (Helpers.now() - lastreadytime>= IBOX_READY_TIMEOUT_MILLIS) EventBusService.raise(IBOXDeliveryTimeoutEvent(robot.robotId ,robot.taskid() ,boxcode ,false ,boxcode))
    }

    fun getIONotifyLogs(robot : SmartAgv2403) : IORequestMap {
        // Notify logs are per task; a task change clears them.
        val it = robot.require(keyofionotifylogs) { IORequestMap(robot.taskid()) }
        if (it.taskid != robot.taskid()) {
            it.taskid = robot.taskid()
            it.clear()
        }
        return it
    }

    fun afterdispatchthen_420_tryNotifyAfterTaking(robot : SmartAgv2403){
        // Confirms to the source IO server that the box has been taken, after the robot holds it
        // and the take succeeded.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return action null")
            return
        }
        val boxcode = nextaction.box.boxcode
        if (boxcode == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return boxcode null")
            return
        }
        when(nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {

            } else -> {
                afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return not taking" )
                return
            }
        }
        val scene = robot.scenemodel()
        val state = robot.robotstate()
        if (state == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return state null")
            return
        }
        val stackingboxlist = BoxCodeList.ofstring(state.stackingState)
        // Only a box actually on the robot is reported as taken.
        if (stackingboxlist.none { it == nextaction.box.boxcode }) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return box not in stack")
            return
        }


        // Listeners may hold back the WCS taken notification.
        val evt = BeforeNotifyWCSTakenEvent(robot.robotId ,robot.taskid() ,nextaction.box.itemid ,boxcode, nextaction.box.srccellid ,false)
        EventBusService.raise(evt)
        if (evt.cancelled) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return BeforeNotifyWCSTakenEvent.cancelled ${nextaction.box.boxid()}")
            return
        }

        val controllogs = getControlLogs(robot)
        if (!controllogs.succeeded(AgvActionFlag.TakeBox, nextaction.box.boxid())) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return waiting takebox ${boxcode}")
            return
        }
        // The taken status is written once to the data service and to the box in memory.
        if (nextaction.box.statusflag != IOBoxStatus.taken.code) {
            IOSwapDataService.instance().updateBoxStatus(nextaction.box.itemid, IOBoxStatus.taken)
            nextaction.box.statusflag = IOBoxStatus.taken.code
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"${nextaction.box.boxid()}.status = taken")
        }

        val srccell = cellof(robot.robotId ,scene ,nextaction.box.srccellid , nextaction.box.srcalias )
        if (srccell == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return src cell not found: ${nextaction.box.srccellid}/${nextaction.box.srcalias}" )
            return
        }
        val ioserver = getioserver(robot.robotId, srccell.ioserverid)
        if (ioserver == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return none server for ${srccell.cellname}")
            return
        }

        val proto = IOServerProto.of(ioserver.proto)
        val batchflag = Helpers.isTrue(proto?.requestDeliverBatch)
        val notifylogs = getIONotifyLogs(robot)
        val notifylog = notifylogs.get(IOSwapOPFlag.ioswaptaking, nextaction.box.boxid())
        // A succeeded or pending notification is not sent again.
        if (Helpers.isTrue(notifylog?.succeeded() )) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return already notified")
            return
        }
        if (Helpers.isTrue(notifylog?.isStillRequesting())){
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return waiting notify result")
            return
        }
        // Cell-keyed servers get their cell reset to disabled once it has been emptied.
        if (IOServerProto.of(ioserver.proto)?.ioReadyByCell == true){
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"auto disable cell ${srccell.aliasname}")
            IOCellStatusServiceV2.resetCellDisabled(srccell.aliasname)
        }
        val boxid = nextaction.box.boxid()


        // Servers without delivery confirmation count as notified right away.
        if (Helpers.isNotTrue(IOServerProto.of(ioserver.proto)?.confirmDeliver)) {
            notifylogs.succeed(IOSwapOPFlag.ioswaptaking, boxid)
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return !proto.confirmDeliver")
            return
        }
        notifylogs.set(IOSwapOPFlag.ioswaptaking, boxid)


        // Batch servers whose proto is "ibox" need no per-box confirmation unless configured to
        // also confirm, so the log is marked succeeded without sending.
        if (Helpers.isTrue(ioserver.proto?.equals("ibox",true)) && batchflag
            && ! IBOXApiConfig.alsoConfirmDelivers(ioserver.remark)) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot, "return !ibox.alsoConfirmDelivers")
            notifylogs.succeed(IOSwapOPFlag.ioswaptaking ,boxid)
            return
        }
        val robotId = robot.robotId
        val taskid = robot.taskid()
        val itemid = nextaction.box.itemid
        val event = NotifyTakingDoneEvent(robot.robotId, srccell, nextaction.box, ioserver) {
            // The callback outcome is written into the notify log; only a success raises
            // AfterNotifyTakingDoneEvent.
            afterdispatchthen420TryNotifyAfterTakingCallback(notifylogs, boxid, robotId, taskid, itemid, boxcode, robot, it)
        }
        EventBusService.raise(event)

    }

    // Request log map of the robot, reset whenever the robot switches to another task
    private fun getiorequestlogs(robot: SmartAgv2403) = robot.require(keyofiorequestlogs) {
        IORequestMap(robot.taskid())
    }.apply {
        if (taskid != robot.taskid()) {
            taskid = robot.taskid()
            clear()
        }
    }

    fun afternotifytakingthen_100_tryrequestnexttaking(robot: SmartAgv2403) {
        // Runs after a taken notification: if the next IO action is another take at the same
        // point, its deliver request goes out right away.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) {
            return
        }
        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return boxlist.isEmpty")
            return
        }
        val nextaction = nextIOSwapAction(robot, boxlist)
        if (nextaction == null) {
            afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return no more swap")
            return
        }
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                val pos = robot.pos()
                if (pos == null) {
                    afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return null pos")
                    return
                }
                // Requests ahead only for boxes at the point where the robot stands.
                if (nextaction.box.srcpointid != pos.pointId) {// 只在最后停到的点请求下一次装货
                    afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return box.srcpointid != pos.pointId")
                    return
                }
                doRequestTaking(robot, nextaction)
            }
            else -> {
                afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return not taking")
                return
            }
        }
    }

    fun hastaken(robot: SmartAgv2403, box: IOSwapBox): Boolean {
        // Taken means TakeBox is logged as succeeded for the box in this task's control logs.
        return getControlLogs(robot).succeeded(AgvActionFlag.TakeBox, box.boxid())
    }

    fun hasputted(robot: SmartAgv2403, box: IOSwapBox): Boolean {
        // Put means PutBox is logged as succeeded for the box in this task's control logs.
        return getControlLogs(robot).succeeded(AgvActionFlag.PutBox, box.boxid())
    }

    fun afterdispatchthen_500_tryStoreBox(robot: SmartAgv2403) {
        // Moves the box on the fork slot into a free stack layer so the fork is free for the next
        // take.
        if (robot.notreadyforlift(TaskModelCode.ioswap)) {
            return
        }

        val info = robot.robotstate()
        val stacklist = BoxCodeList.ofstring(info.stackingState)
        // Nothing on the fork slot, nothing to store.
        if (stacklist.isEmpty() || stacklist.first().isBlank()) {
            afterdispatchthen_500_tryStoreBox_log(robot,"return stacklist.first.isBlank")
            return
        }
        val boxcode = stacklist.first()
        // A full stack has no free layer.
        val isStackFull = stacklist.isNotEmpty() && stacklist.all { it.isNotBlank() }
        if (isStackFull) {
            afterdispatchthen_500_tryStoreBox_log(robot, "return stack full")
            return
        }
        val boxlist = getBoxList(robot)
        // The fork box must be a task box that is taken and not yet put; otherwise a live alert
        // reports a box that does not belong to the bill.
        val box = boxlist.find { it.boxcode == boxcode && hastaken(robot, it) && !hasputted(robot, it) }
        if (box == null) {
            afterdispatchthen_500_tryStoreBox_log(robot, "return unknown box $boxcode")
            EventBusService.raise(LiveAlertMsg(javaClass.simpleName, 3039,
                "${robot.robotId}号车 抱叉位的货物不属于当前运单: $boxcode", robot.robotId, robot.info.sceneId))
            return
        }
        // Adjusting boxes stay on the fork.
        if (Rule39WaitToMergeLaterBills.isAdjustingBox(robot, box)) {
            afterdispatchthen_500_tryStoreBox_log(robot, "return boxinfo.isAdjustingBox ${box.boxid()}")
            return
        }

        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen_500_tryStoreBox_log(robot, "return action null")
            return
        }

        val x0 = robot.posx()
        val y0 = robot.posy()
        BeforeCheckingStoreBoxEvent(robot, box).let {
            // Rule70 can force storing; listeners may also change the forced flag.
            it.forced = Rule70AlwaysStoreBox.enabled(robot.info.sceneId, robot.task().bizflag, x0, y0)
            EventBusService.raise(it)
            if (!it.forced) {
                // Without force, the last unfinished box stays on the fork.
                val count = boxlist.count { it: IOSwapBox -> IOBoxStatus.notdone(it.statusflag) }
                if (count <= 1) {
                    afterdispatchthen_500_tryStoreBox_log(robot, "return only one ${box.boxid()}")
                    return
                }
                when (nextaction.opflag) {
                    IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                        // Without force, a fork box that is the putting target stays on the fork.
                        if (boxcode == nextaction.box.boxcode) {
                            afterdispatchthen_500_tryStoreBox_log(robot, "return putting ${box.boxid()}")
                            return
                        }
                    }
                    else -> {
                        // 其他操作均直接入库
                    }
                }
            }
        }

        // The first blank slot is the target layer. With slots ["B1", "", "B2"] it is 1; a result
        // of 0 or -1 means no usable layer.
        val blankLayerNo = stacklist.indexOfFirst { it.isBlank() }
        if (blankLayerNo <= 0) {
            afterdispatchthen_500_tryStoreBox_log(robot, "WARNING blank layer <= 0")
            return
        }

        // Listeners may pick another layer; a result of 0 or less stops the store.
        val layer = BeforeSendingStoreBoxCmdEvent(robot, box, stacklist, blankLayerNo).let {
            EventBusService.raise(it)
            it.layer
        }
        if (layer <= 0) {
            afterdispatchthen_500_tryStoreBox_log(robot, "WARNING final layer <= 0")
            return
        }

        val cmd = StoreBoxCmd(boxcode, 0, layer, robot.inccmdno())
        afterdispatchthen_500_tryStoreBox_log(robot, "cmd=$cmd")
        getControlLogs(robot).put(AgvActionFlag.StoreBox, nextaction.box.boxid(), cmd)
        robot.toSendRcsCmd(cmd)
    }

    /**
     * Moves the putting target from its stack layer onto the empty fork slot.
     */
    fun afterdispatchthen_600_tryPickingBox(robot: SmartAgv2403) {
        if (robot.notreadyforlift(TaskModelCode.ioswap)) {
            return
        }

        val state = robot.robotstate()
        if (state == null) {
            afterdispatchthen_600_tryPickingBox_log(robot, "return state null")
            return
        }
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        val controllogs = getControlLogs(robot)

        // A full stack has no empty fork slot.
        val isStackFull = stacklist.isNotEmpty() && stacklist.all { it.isNotBlank() }
        if (isStackFull) {
            afterdispatchthen_600_tryPickingBox_log(robot, "return stack full")
            return
        }

        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen_600_tryPickingBox_log(robot, "return action null")
            return
        }

        when (nextaction.opflag) {
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                val boxcode = nextaction.box.boxcode
                if (boxcode == null) {
                    afterdispatchthen_600_tryPickingBox_log(robot, "return boxcode null")
                    return
                }
                val scene = robot.scenemodel()
                // Boxes bound for virtual shelves wait for their real cell.
                if (isVirtualShelf(scene, nextaction.box.dstshelfid)) {
                    afterdispatchthen_600_tryPickingBox_log(robot, "return virtual shelf ${nextaction.box.dstalias}")
                    return
                }

                if (stacklist.isEmpty() || stacklist.first().isBlank()) {
                    // Layer of the target box in the stack; -1 means the robot does not hold it.
                    val layerno = stacklist.indexOfFirst { it == boxcode }
                    if (layerno <= 0) {
                        afterdispatchthen_600_tryPickingBox_log(robot, "return layerno <= 0")
                        return
                    }
                    // Under Rule70 always-store, the picking is not done here.
                    if (Rule70AlwaysStoreBox.enabled(scene.sceneid, robot.task().bizflag, state.posX, state.posY)) {
                        afterdispatchthen_600_tryPickingBox_log(robot, "return rule70 always store")
                        return
                    }
                    // An inner destination waits until its outer box has been taken away.
                    if (nextaction.box.dstdepth == DualDepthFlag.Inner.code) {
                        val outer = getBoxList(robot).find {
                            isOuterWhenPuttingInner(it, nextaction.box) && !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
                        }
                        if (outer != null) {
                            afterdispatchthen_600_tryPickingBox_log(robot, "return outer=${outer.boxid()}")
                            return
                        }
                    }

                    IOSwapBeforePickingEvent(robot, getBoxList(robot), nextaction.box).let { event ->
                        EventBusService.raise(event)
                        if (event.cancelled) {
                            afterdispatchthen_600_tryPickingBox_log(robot, "return IOSwapBeforePickingEvent.cancelled box=${nextaction.box.boxid()}")
                            return
                        }
                    }
                    val cmd = PickBoxCmd(boxcode, 0, layerno, robot.inccmdno())
                    afterdispatchthen_600_tryPickingBox_log(robot, "cmd=$cmd")
                    controllogs.put(AgvActionFlag.PickBox, boxcode, cmd)
                    robot.toSendRcsCmd(cmd)
                } else {
                    // A different box on the fork layer is stored back first
                    val wrongcode = stacklist.firstOrNull()
                    if (wrongcode != null && wrongcode != boxcode) {
                        val box = getBoxList(robot).find { it.boxcode == wrongcode && IOBoxStatus.notdone(it.statusflag) }
                        if (box == null) {
                            afterdispatchthen_600_tryPickingBox_log(robot, "WARNING: none box info $wrongcode")
                        } else {
                            controllogs.remove(AgvActionFlag.PickBox, box.boxid())
                            controllogs.remove(AgvActionFlag.LiftForPutting, box.boxid())

                            val layerno = stacklist.indexOfFirst { it.isBlank() }
                            if (layerno < 0) {
                                afterdispatchthen_600_tryPickingBox_log(robot, "WARNING blank layerno not found")
                                return
                            }
                            val cmd = StoreBoxCmd(wrongcode, 0, layerno, robot.inccmdno())
                            controllogs.put(AgvActionFlag.StoreBox, box.boxid(), cmd)
                            robot.toSendRcsCmd(cmd)
                            afterdispatchthen_600_tryPickingBox_log(robot, "return stack[0] $wrongcode != ${nextaction.box.boxid()}, store again")
                        }
                        return
                    }
                    afterdispatchthen_600_tryPickingBox_log(robot, "return stackingBoxList.first.isNotBlank")
                }
            }
            else -> {
                afterdispatchthen_600_tryPickingBox_log(robot, "return not putting")
            }
        }
    }

    fun afterdispatchthen_800_tryRequestPutting(robot: SmartAgv2403) {
        // Sends a single store request for the target box to its destination IO server.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) { return }
        val nextaction = getWorkingTarget(robot) ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return action null")
            return
        }
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> { }
            else -> {
                afterdispatchthen800TryRequestPuttingLog(robot, "return not putting")
                return
            }
        }
        //1 基本检查 属于可执行的状态 下框动作已完成 仍然有下框的任务
        val scene = robot.scenemodel()
        val state = robot.robotstate() ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return state null")
            return }
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        if (stacklist.isEmpty() || stacklist.first().isEmpty()) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return stacklist.first.isEmpty")
            return
        }
        // The box must be on the robot.
        if (stacklist.none { it == nextaction.box.boxcode }) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return not in stack ${nextaction.box.boxcode}")
            return
        }
        //2 询问可用 mapshelf cell 是否处于可请求状态
        val dst = scene.pointOf(nextaction.box.dstpointid) ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return dst point null")
            return }
        val dstcell = cellof(robot.robotId, scene, nextaction.box.dstcellid, nextaction.box.dstalias) ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return dst cell not found: ${nextaction.box.dstcellid}/${nextaction.box.dstalias}")
            return
        }
        // Same position rules as for taking, but without the early distance shortcut.
        if (!isReadyIORequesting(robot, dst, dstcell)) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return not ready requesting")
            return
        }

        //3 询问可用 nextaction 是否能够执行呢，是否可放呢
        val ioserver = getioserver(robot.robotId, dstcell.ioserverid) ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return none server for ${dstcell.cellname}")
            return
        }
        // Batch servers are handled by afterdispatchthen_801.
        if (IOServerProto.of(ioserver.proto)?.requestStoreBatch == true) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return proto.requestStoreBatch")
            return
        }
        if (IOServerProto.of(ioserver.proto)?.requestStore != true) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return !proto.requestStore")
            return
        }

        // 单放前置事件，可被取消
        val beforeReqPuttingEvt = IOSwapBeforeRequestPuttingEvent(robot, nextaction.box, false)
        EventBusService.raise(beforeReqPuttingEvt)
        if (beforeReqPuttingEvt.cancelled) {
            afterdispatchthen800TryRequestPuttingLog(robot, "return IOSwapBeforeRequestPuttingEvent.cancelled")
            return
        }

        //4 检查箱子是否就绪
        val boxcode = nextaction.box.boxcode ?: run {
            afterdispatchthen800TryRequestPuttingLog(robot, "return boxcode null")
            return
        }
        val boxid = nextaction.box.boxid()
        val requestlogs = getiorequestlogs(robot)
        // A box the server already reports ready counts as requested, so no request is sent.
        if (IOCellStatusServiceV2.isReadyPuttingBox(boxid, ioserver.retryseconds)) {
            requestlogs.succeed(nextaction.opflag, boxid)
            afterdispatchthen800TryRequestPuttingLog(robot, "return ready putting $boxid")
            return
        }
        //5 检查是否需要执行 request 或 retry
        requestlogs.get(nextaction.opflag, boxid)?.let {
            if (requestlogs.succeeded(nextaction.opflag, boxid, Duration.ofSeconds(ioserver.retryseconds))) {
                afterdispatchthen800TryRequestPuttingLog(robot, "return already succeeded ${nextaction.box.boxid()}")
                return
            }
            if (it.isStillRequesting()) {
                afterdispatchthen800TryRequestPuttingLog(robot, "return waiting reply $boxid")
                return
            }
        }
        //6 已决断，可执行请求操作啦
        do {
            requestlogs.set(nextaction.opflag, boxid)
            // Each request gets a new id per robot; the callback ignores replies whose id is no
            // longer the latest.
            val requestId = afterdispatchthen_800_tryRequestPuttingGetRequestId(robot).incrementAndGet()
            val requesttime = Helpers.now()
            val boxlist = getBoxList(robot)
            val dstshelfname = nextaction.box.dstshelfname

            val cbRequestPutting = { resultFlag: IORequestResultFlag, resultContent: RequestStoreResult.ResultContent? ->
                afterdispatchthen800TryRequestPuttingCallback(requestId, boxcode, requestlogs, nextaction, boxid, dstshelfname, scene, robot, dstcell, requesttime, boxlist, resultFlag, resultContent)
            }

            val puttingevent = RequestPuttingEvent(
                robot.robotId,
                dstcell,
                nextaction.box,
                ioserver,
                robot.task(),
                cbRequestPutting
            )
            EventBusService.raise(puttingevent)
        } while (false)
    }

    /**
     * Reserves cells for the boxes that follow currboxcode in list order and go to the same point,
     * taking cell numbers from allowcells in turn and naming cells "<shelf>-<number>". With
     * allowcells 2 and 5, the next two such boxes get shelf-2 and shelf-5.
     */
    fun planOtherPuttingCells(robot: SmartAgv2403, boxlist: List<IOSwapBox>, currboxcode: String, currcell: CellInfo, allowcells: List<Int>) {
        val scene = robot.scenemodel()
        var cellindex = 0
        boxlist.indexOfFirst { it.boxcode == currboxcode }.let { currindex ->
            var puttingindex = currindex + 1
            while (puttingindex < boxlist.size) {
                // Planning stops when the numbers run out, a box targets another point, or a
                // planned cell is missing.
                if (cellindex >= allowcells.size) { break }
                val puttinginfo = boxlist[puttingindex]
                if (puttinginfo.dstpointid != currcell.pointid) { break }
                val plancellname = "${puttinginfo.dstshelfname}-${allowcells[cellindex]}"
                val plancell = scene.cellof(plancellname)
                if (null == plancell) {
                    planOtherPuttingCellsLog(robot, "WARNING planned cell not found ${plancellname}")
                    break
                }
                // setup cell info into puttinginfo
                puttinginfo.dstcellid = plancell.cellid
                puttinginfo.dstalias = plancell.aliasname
                puttinginfo.dstheight = plancell.height
                puttinginfo.dstshelfid = plancell.locationid
                puttinginfo.dstshelfposx = plancell.posx
                puttinginfo.dstshelfposy = plancell.posy
                planOtherPuttingCellsLog(robot, "planning box=${puttinginfo.boxcode} cell=${plancellname}")
                cellindex += 1
                puttingindex += 1
            }
        }
    }

    fun afterdispatchthen_801_tryRequestPuttingBatch(robot: SmartAgv2403) {
        // Sends one store request for all unput boxes to the same destination cell or shelf.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) { return }
        val nextaction = getWorkingTarget(robot) ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return action null")
            return
        }
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> { }
            else -> {
                afterdispatchthen801TryRequestPuttingBatchLog(robot, "return not putting")
                return
            }
        }
        //1 基本检查 属于可执行的状态 下框动作已完成 仍然有下框的任务
        val scene = robot.scenemodel()
        val state = robot.robotstate() ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return state null")
            return
        }
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        if (stacklist.isEmpty() || stacklist.first().isEmpty()) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return stacklist.first.isEmpty")
            return
        }
        if (stacklist.none { it == nextaction.box.boxcode }) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return not in stack ${nextaction.box.boxcode}")
            return
        }
        //2 询问可用 mapshelf cell 是否处于可请求状态
        val dst = scene.pointOf(nextaction.box.dstpointid) ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return dst point null")
            return
        }
        val dstcell = cellof(robot.robotId, scene, nextaction.box.dstcellid, nextaction.box.dstalias) ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return dst cell not found: ${nextaction.box.dstcellid}/${nextaction.box.dstalias}")
            return
        }
        if (!isReadyIORequesting(robot, dst, dstcell)) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return not ready requesting")
            return
        }

        //3 询问可用 nextaction 是否能够执行呢，是否可放呢
        val ioserver = getioserver(robot.robotId, dstcell.ioserverid) ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return none server for ${dstcell.cellname}")
            return
        }
        val proto = IOServerProto.of(ioserver.proto)
        if (proto?.requestStoreBatch != true) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return !proto.requestStoreBatch")
            return
        }

        val dstShelfName = scene.shelfof(dstcell.locationid)?.locationName ?: run {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "WARNING dest shelf not found")
            return
        }
        val robotid = robot.robotId
        val taskid = robot.taskid()
        // A batch already requested for this shelf, robot and task waits for its notification
        // first.
        if (IOCellStatusServiceV2.isWaitingBatchPuttingNotify(dstShelfName, robotid, taskid)) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return waiting batch putting notify")
            return
        }

        //5 构造列表，过滤掉已放的
        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return boxlist.isEmpty")
            return
        }
        // Unput boxes going to the same cell or to any cell of the same shelf.
        val filtered = boxlist.filter {
            (it.dstcellid == dstcell.cellid || it.dstshelfname?.equals(dstShelfName, true) == true) &&
                    !hasputted(robot, it)
        }
        val zone = Rule56SortPuttingOrderAtIOZone.cachedlist.bysceneid(scene.info.sceneId).firstOrNull {
            it.zone.covers(dst.x, dst.y)
        } ?: gDefaultSortRule
        val puttablelist = sortPuttingBoxList(scene, dst, filtered, zone)
        if (puttablelist.isEmpty()) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return putablelist.isEmpty")
            return
        }
        val requestlogs = getiorequestlogs(robot)
        val opflag = nextaction.opflag
        val readylist = mutableListOf<Any>()
        // Boxes the server already reports ready are marked succeeded; if any exist, no new
        // request is sent.
        puttablelist.forEach { box ->
            if (IOCellStatusServiceV2.isReadyPuttingBox(box.boxid())) {
                requestlogs.succeed(opflag, box.boxid())
                readylist.add(box.boxid())
            }
        }
        if (readylist.isNotEmpty()) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return readylist=${readylist}")
            return
        }
        // A pending request for any box holds back the batch.
        puttablelist.forEach { box ->
            requestlogs.get(opflag, box.boxid())?.let {
                if (it.isStillRequesting()) {
                    afterdispatchthen801TryRequestPuttingBatchLog(robot, "return waiting reply ${box.boxid()}")
                    return
                }
            }
        }
        val beforeReqPuttingEvt = IOSwapBeforeRequestBatchPuttingEvent(robot, puttablelist, false)
        EventBusService.raise(beforeReqPuttingEvt)
        if (beforeReqPuttingEvt.cancelled) {
            afterdispatchthen801TryRequestPuttingBatchLog(robot, "return IOSwapBeforeRequestBatchPuttingEvent.cancelled")
            return
        }
        do {
            // 每一条都标记 set
            puttablelist.forEach { box ->
                requestlogs.set(nextaction.opflag, box.boxid())
            }
            val requesttime = Helpers.now()
            val requestId = afterdispatchthen_801_tryRequestPuttingBatchGetRequestId(robot).incrementAndGet()
            val cbRequestPuttingBatch = { resultFlag: IORequestResultFlag ->
                afterdispatchthen801TryRequestPuttingBatchCallback(
                    requestId, puttablelist, requestlogs, nextaction, dstShelfName, robotid, taskid, requesttime, opflag, robot, resultFlag
                )
            }
            val puttingbatchevent = RequestPuttingBatchEvent(
                robot, puttablelist, ioserver, cbRequestPuttingBatch
            )
            EventBusService.raise(puttingbatchevent)
        } while (false)
        return
    }

    // 执行放箱的动作
    fun afterdispatchthen_810_tryPuttingBox(robot: SmartAgv2403) {
        // 货叉或举升未就绪时不放箱
        if (robot.notreadyforchas(TaskModelCode.ioswap) || robot.notreadyforlift(TaskModelCode.ioswap)) return
        // Sends the release command once the target is on the fork, the robot is at the
        // destination and the IO server is ready.
        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return action null")
            return
        }
        if (nextaction.opflag != IOSwapOPFlag.ioswapputting && nextaction.opflag != IOSwapOPFlag.puttinginside) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return not putting")
            return
        }

        // 如果没有取箱子，那么只能等待
        if (!hastaken(robot, nextaction.box)) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return not yet taken ${nextaction.box.boxid()}")
            return
        }
        val scene = robot.scenemodel()
        val robotstate = robot.robotstate()
        // 如果货叉上第一个箱子编码不等于当前指令要卸货的编码，那么可能发送的指令下错了，等待解决.
        val stacklist = BoxCodeList.ofstring(robotstate.stackingState)
        // 如果stacking没有包含当前要放的箱子，那么记录一个succeed就返回
        if (stacklist.none { it == nextaction.box.boxcode }) {
            getControlLogs(robot).succeed(AgvActionFlag.PutBox, nextaction.box.boxid())
            afterdispatchthen_810_tryPuttingBox_log(robot, "return stacklist.none ${nextaction.box.boxcode}")
            return
        }
        // 检查货叉之前，其他处理者可以取消放箱
        val cmdlogs = BeforeCheckingForkWhenPuttingEvent(robot, nextaction.box, stacklist).also { EventBusService.raise(it) }
        if (cmdlogs.cancelled) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return BeforeCheckingFork.cancelled")
            return
        }
        if (stacklist.isEmpty() || stacklist.first().isBlank()) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return stackingBoxList.first.isBlank")
            return
        }
        val boxcode = stacklist.first()
        // Only the fork box can be released, and it must be the target.
        if (boxcode != nextaction.box.boxcode) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return stack.first != ${nextaction.box.boxcode}")
            return
        }

        if (isVirtualShelf(scene, nextaction.box.dstshelfid)) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return virtual shelf")
            return
        }
        // Copied so a redirect to the final cell does not change the scene's cell.
        val dstcell = cellof(robot.robotId, scene, nextaction.box.dstcellid, nextaction.box.dstalias)?.copy()
        if (dstcell == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return dst cell not found: ${nextaction.box.dstcellid}/${nextaction.box.dstalias}")
            return
        }
        val pos = robot.pos()
        if (pos == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return pos null")
            return
        }
        val op = scene.pointOf(dstcell.pointid)
        if (op == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return op point null")
            return
        }
        // The robot must stand on the destination cell's point.
        if (pos.pointId != op.pointId) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return pos != dst")
            return
        }

        // 放箱前先判断角度
        val cmd = QueryAngleAdjustEvent(robot, op).also { EventBusService.raise(it) }
        if (cmd.cancelled) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return QueryAngleAdjustEvent.cancelled")
            return
        }
        // 如果是放到内侧，而外侧货箱还没有取走，那么等待
        if (nextaction.box.dstdepth == DualDepthFlag.Inner.code) {
            val boxlist = getBoxList(robot)
            val controllogs = getControlLogs(robot)
            val outerbox = boxlist.firstOrNull {
                isOuterWhenPuttingInner(it, nextaction.box) && !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
            }
            if (outerbox != null) {
                afterdispatchthen_810_tryPuttingBox_log(robot, "return outer=${outerbox.boxid()}")
                return
            }
        }

        val boxid = nextaction.box.boxid()
        val cellname = dstcell.cellname
        if (cellname == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return dstcell.cellname null")
            return
        }
        val interserver = getioserver(robotid = robot.robotId, serverid = dstcell.ioserverid)
        if (interserver == null) {
            afterdispatchthen_810_tryPuttingBox_log(
                robot,
                "return none inter server for ${dstcell.cellname}/${dstcell.aliasname}"
            )
        } else {
            val proto = IOServerProto.of(interserver.proto)
            // 检测是否准备好卸货
            val shouldrequeststore =
                proto?.requestStore ?: false || proto?.requestStoreBatch ?: false
            if (shouldrequeststore) {
                val done = getiorequestlogs(robot).succeeded(
                    nextaction.opflag, nextaction.box.boxid(),
                    timeoutAfterSuccess = Duration.ofSeconds(interserver.retryseconds)
                )
                if (!done) {
                    tryRaiseReadyTimeout(robot, boxcode = boxcode)
                    afterdispatchthen_810_tryPuttingBox_log(
                        robot,
                        "return requesting ioswapputting cell=${cellname} box=${nextaction.box.boxcode}"
                    )
                    return
                }
            }
            val isReadyPutting = proto?.waitInboundReady ?: false
            if (isReadyPutting) {
                // Readiness by cell; for batch servers by box, which may name another final cell
                // that then replaces the destination; for single store by box code or boxid().
                val readyPutting = when {
                    proto!!.ioReadyByCell -> {
                        IOCellStatusServiceV2.isReadyPuttingCell(dstcell.aliasname)
                    }

                    proto.requestStoreBatch -> {
                        val finalcellname = IOCellStatusServiceV2.isReadyPuttingBoxV2(boxid)
                        val finalcell = if (finalcellname.isNullOrBlank()) null else scene.cellof(finalcellname)
                        if (finalcell != null) {
                            if (finalcell.cellid != dstcell.cellid) {
                                dstcell.set(finalcell)
                                nextaction.box.setDstCell(finalcell)
                            }
                            afterdispatchthen_810_tryPuttingBox_log(robot, "finalcell=${finalcellname}")
                            true
                        } else {
                            false
                        }
                    }

                    proto.requestStore -> {
                        IOCellStatusServiceV2.isReadyPuttingBox(
                            boxcode, interserver.retryseconds
                        )
                            || IOCellStatusServiceV2.isReadyPuttingBox(
                            boxid, interserver.retryseconds
                        )
                    }

                    else -> {
                        afterdispatchthen_810_tryPuttingBox_log(
                            robot,
                            "WARNING none of proto.requestStore/requestStoreBatch is true"
                        )
                        false
                    }
                }
                if (!readyPutting) {
                    tryRaiseReadyTimeout(robot, boxcode = boxcode)
                    afterdispatchthen_810_tryPuttingBox_log(
                        robot,
                        "return not ready putting cell=${cellname} box=${nextaction.box.boxcode}"
                    )
                    return
                }
                // Readiness reached: the timeout event is raised with true and the ready clock
                // restarts.
                EventBusService.raise(IBOXDeliveryTimeoutEvent(robot.robotId, nextaction.box.taskid, boxcode, true, boxcode))
                setLastReadyTime(robot, Helpers.now())
            }
        }

        // Listeners get a mutable copy of the task box list and may cancel the put.
        val cancelled = IOSwapBeforePuttingEvent(robot, getBoxList(robot).toMutableList(), nextaction.box).also { EventBusService.raise(it) }.cancelled
        if (cancelled) {
            afterdispatchthen_810_tryPuttingBox_log(
                robot,
                "return IOSwapBeforePuttingEvent.cancelled box=${nextaction.box.boxid()}"
            )
            return
        }

        val putlog = "${AgvActionFlag.PutBox} ${nextaction.box.boxcode}"
        // Box check is sent as 1 or 0; cells marked downflag get the falling release mode.
        val agvcmd = ReleaseBoxCmd(
            dstcell.posx, dstcell.posy, dstcell.height, dstcell.direction, boxcode,
            if (nextaction.box.boxcheck) 1 else 0, ProjectScanModeService.getPuttingMode(
                scene.sceneid,
                nextaction.box.dstalias
            ),
            if (dstcell.downflag) BoxReleaseModes.FALLING.code else BoxReleaseModes.NORMAL.code,
            cmdno = robot.inccmdno()
        )
        afterdispatchthen_810_tryPuttingBox_log(robot, "cmd=$agvcmd")

        val beforeputting =
            BeforePuttingBoxEvent(
                robot, robot.taskid(), nextaction.box.itemid, nextaction.box.boxcode ?: run {
                    afterdispatchthen_810_tryPuttingBox_log(robot, "return box.boxcode null")
                    return
                }, dstcell.cellid, agvcmd
            )
        EventBusService.raise(beforeputting)
        if (beforeputting.cancelled) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "CANCELED by rule106 or other rules")
            return
        }
        // Logged under PutBox, so hasputted follows the outcome of this command.
        getControlLogs(robot).put(AgvActionFlag.PutBox, nextaction.box.boxid(), agvcmd)
        EventBusService.raise(
            BeforePuttingBoxEvent(
                robot, robot.taskid(), nextaction.box.itemid, boxcode, dstcell.cellid, agvcmd
            )
        )
        // IO cells also get a PuttingBoxMsg with the command's task number.
        if (ShelfCellService.isIOCell(cellname)) EventBusService.raise(PuttingBoxMsg(robot.robotId, robot.taskid(), agvcmd.taskNo, cellname, boxcode))
        robot.toSendRcsCmd(cmd = agvcmd, opstring = putlog)
        // A put at the IO area restarts the Rule39 wait timer.
        if (Rule39WaitToMergeLaterBills.atIOArea(robot))
            markofWaitingForMoreBills(robot).resetUpdateTime()
        return
    }

    fun getControlLogs(robot: SmartAgv2403): ControlLogs {
        // Control logs are per task; the items are cleared when the task id changes.
        val logs = robot.require(keyofcontrollogs) { ControlLogs(robot.robotId, robot.taskid()) }
        if (logs.taskid != robot.taskid()) {
            logs.taskid = robot.taskid()
            logs.items.clear()
        }
        return logs
    }

    fun afterdispatchthen_820_tryNotifyAfterPutting(robot: SmartAgv2403) {
        doNotifyAfterPutting(robot)
    }

    //通知在位
    fun doNotifyAfterPutting(robot: SmartAgv2403) {

        // Confirms to the destination IO server that the box has been put.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return

        val nextaction = getWorkingTarget(robot) ?: return doNotifyAfterPutting_log(robot, "return action null")
        val boxcode = nextaction.box.boxcode
            ?: return doNotifyAfterPutting_log(robot, "return boxcode null")

        when (nextaction.opflag) {
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> Unit
            else -> return doNotifyAfterPutting_log(robot, "return not putting")
        }

        val scene = robot.scenemodel()
        val state = robot.robotstate() ?: return doNotifyAfterPutting_log(robot, "return state null")

        //如果还没有放下箱子,不要通知 IO 端储位 disabled
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        // The box must have left the robot before the cell is reported.
        if (stacklist.any { it == nextaction.box.boxcode }) {
            return doNotifyAfterPutting_log(robot, "return box still in stack")
        }

        val controllogs = getControlLogs(robot)
        if (!controllogs.succeeded(AgvActionFlag.PutBox, nextaction.box.boxid())) {
            return doNotifyAfterPutting_log(robot, "return waiting putbox $boxcode")
        }

        // The putted status is written once to the data service and to the box in memory.
        if (nextaction.box.statusflag != IOBoxStatus.putted.code) {
            IOSwapDataService.instance().updateBoxStatus(nextaction.box.itemid, IOBoxStatus.putted)
            nextaction.box.statusflag = IOBoxStatus.putted.code
            doNotifyAfterPutting_log(robot, "${nextaction.box.boxid()}.status = putted")
        }

        val dstcell = cellof(
            robot.robotId,
            scene,
            nextaction.box.dstcellid,
            nextaction.box.dstalias
        ) ?: return doNotifyAfterPutting_log(
            robot,
            "return dst cell not found: ${nextaction.box.dstcellid}/${nextaction.box.dstalias}"
        )

        val ioserver = getioserver(
            robot.robotId,
            dstcell.ioserverid
        ) ?: return doNotifyAfterPutting_log(robot, "return none server for ${dstcell.cellname}")

        val notifylogs = getIONotifyLogs(robot)
        val notifylog = notifylogs.get(IOSwapOPFlag.ioswapputting, nextaction.box.boxid())
        if (notifylog?.succeeded().isTrue()) {
            return doNotifyAfterPutting_log(robot, "return already notified")
        }

        if (notifylog?.isStillRequesting().isTrue()) {
            return doNotifyAfterPutting_log(robot, "return waiting notify result")
        }

        val boxid = nextaction.box.boxid()
        // Marked as started before the protocol checks, so a later confirmStore-less path turns it
        // into success at once.
        notifylogs.set(IOSwapOPFlag.ioswapputting, boxid)

        // Cell-keyed servers have the destination cell reset to disabled after the put.
        if (IOServerProto.of(ioserver.proto)?.ioReadyByCell == true) {
            doNotifyAfterPutting_log(robot, "auto disable cell ${dstcell.aliasname}")
            IOCellStatusServiceV2.resetCellDisabled(dstcell.aliasname)
        }

        // Without store confirmation the put counts as notified with no call.
        if (IOServerProto.of(ioserver.proto)?.confirmStore.isNotTrue()) {
            notifylogs.succeed(IOSwapOPFlag.ioswapputting, boxid)
            return doNotifyAfterPutting_log(robot, "return !proto.confirmStore")
        }

        val robotId = robot.robotId
        val taskId = robot.taskid()
        val itemId = nextaction.box.itemid

        // The result goes to doNotifyAfterPuttingCallback, which ends the notify log and, on
        // success, marks it succeeded and raises AfterNotifyPuttingDoneEvent.
        fun cbNotifyPuttingDone(flag: IORequestResultFlag) {
            doNotifyAfterPuttingCallback(notifylogs, boxid, robotId, taskId, itemId, boxcode, robot, flag)
        }

        val event = NotifyPuttingDoneEvent(
            robotid = robot.robotId,
            cellinfo = dstcell,
            boxinfo = nextaction.box,
            serverinfo = ioserver,
            fncallback = ::cbNotifyPuttingDone,
        )

        EventBusService.raise(event)
    }

    fun isAllPutted(robot: SmartAgv2403, boxlist: List<IOSwapBox>): Boolean {
        // True when every box has PutBox succeeded; an empty list gives true.
        return boxlist.all { hasputted(robot, it) }
    }

    fun afterdispatchthen_830_tryNotifyWMS(robot: SmartAgv2403) {

        if (robot.task().modelCode != TaskModelCode.ioswap.code) return

        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            return afterdispatchthen_830_tryNotifyWMS_log(robot, "return boxlist.isEmpty")
        }

        val scene = robot.scenemodel()
        val controllogs = getControlLogs(robot)

        for (boxinfo in boxlist) {

            val takinglog = "AfterTakingBox ${boxinfo.boxid()}"
            // The "AfterTakingBox <boxid>" task log marks that the taken event was raised.
            if (!robot.hastasklog(takinglog)) {

                // A box without a code is skipped through continue inside the constructor call.
                val evt = BeforeNotifyWMSTakenEvent(
                    robotid = robot.robotId,
                    taskid = robot.taskid(),
                    itemid = boxinfo.itemid,
                    boxcode = boxinfo.boxcode ?: continue,
                    cellid = boxinfo.srccellid,
                )

                EventBusService.raise(evt)
                if (evt.cancelled) {
                    afterdispatchthen_830_tryNotifyWMS_log(robot, "cancelled ${boxinfo.boxid()}")
                    continue
                }

                // The marker is saved before raising, so a failing listener does not cause the
                // event to be raised again.
                if (controllogs.succeeded(AgvActionFlag.TakeBox, boxinfo.boxid())) {

                    robot.savetasklog(takinglog)

                    if (Rule39WaitToMergeLaterBills.atIOArea(robot)) {
                        markofWaitingForMoreBills(robot).resetUpdateTime()
                    }

                    val cell = cellof(robot.robotId, scene, boxinfo.srccellid, boxinfo.srcalias)
                    if (cell == null) {
                        afterdispatchthen_830_tryNotifyWMS_log(
                            robot,
                            "WARNING src cell not found: ${boxinfo.srccellid}:${boxinfo.srcalias}"
                        )
                        continue
                    }

                    runCatching {
                        val event = AfterTakingBoxEvent(robot, robot.task(), boxinfo, cell)
                        afterdispatchthen_830_tryNotifyWMS_log(robot, event)
                        EventBusService.raise(event)
                    }.onFailure {
                        afterdispatchthen_830_tryNotifyWMS_log(robot, "WARNING ${it.message}")
                    }
                }
            }

            // The "AfterPuttingBox <boxid>" task log marks the putting event the same way.
            val puttinglog = "AfterPuttingBox ${boxinfo.boxid()}"
            if (!robot.hastasklog(puttinglog)) {
                if (controllogs.succeeded(AgvActionFlag.PutBox, boxinfo.boxid())) {

                    robot.savetasklog(puttinglog)

                    if (Rule39WaitToMergeLaterBills.atIOArea(robot)) {
                        markofWaitingForMoreBills(robot).resetUpdateTime()
                    }

                    val cell = cellof(robot.robotId, scene, boxinfo.dstcellid, boxinfo.dstalias)
                    if (cell == null) {
                        afterdispatchthen_830_tryNotifyWMS_log(
                            robot,
                            "WARNING dst cell not found: ${boxinfo.dstcellid}:${boxinfo.dstalias}"
                        )
                        continue
                    }

                    runCatching {
                        val event = AfterPuttingBoxEvent(
                            robot = robot,
                            taskinfo = robot.task(),
                            boxinfo = boxinfo,
                            cell = cell,
                            finalflag = isAllPutted(robot, boxlist)
                        )
                        afterdispatchthen_830_tryNotifyWMS_log(robot, event)
                        EventBusService.raise(event)
                    }.onFailure {
                        afterdispatchthen_830_tryNotifyWMS_log(robot, "WARNING ${it.message}")
                    }
                }
            }
        }
    }

    fun getioserver(robotid: Long, serverid: Long): ServerInfo? {

        // Ids of 0 or less mean no server.
        if (serverid <= 0) return null

        // When RGSTokenService has IO servers switched off, every lookup yields null.
        return if (RGSTokenService.enableioserver) {
            IServerInfoDataService.instance().loadall().firstOrNull { it.serverid == serverid }
                ?: let {
                    getioserver_log(robotid, "WARNING ioserver $serverid not found")
                    null
                }
        } else {
            getioserver_log(robotid, "WARNING RGSTokenService.enableioserver=false")
            null
        }
    }

    fun TaskInfo.completed() =
        completeflag || IOSwapOrderTrackingService.getCompleteFlag(taskId).isTrue()


    fun afterdispatchthen_990_tryEndTask(robot: SmartAgv2403) {
        // Ends the task once the bill is complete, nothing more is appended, and every box is
        // done.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        if (robot.notreadyforlift(TaskModelCode.ioswap)) return
        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            afterdispatchthen_990_tryEndTask_log(robot, "WARNING: boxlist.isEmpty")
        }

        val task = robot.task()

        // Until the bill is marked complete, a live alert is raised on each loop and the task
        // stays open.
        if (!task.completed()) {
            EventBusService.raise(
                LiveAlertMsg(
                    message = "运单 ${task.taskId} 尚未标记[下单完成]",
                    codeLine = 4213,
                    codeFile = this::class.java.simpleName,
                    robotId = robot.robotId,
                    sceneId = robot.info.sceneId
                )
            )
            return afterdispatchthen_990_tryEndTask_log(robot, "return !task.completeflag")
        }

        val oldboxset = boxlist.mapNotNull { it.boxcode }.toSet()
        val newboxlist = IOSwapOrderTrackingService.getAppendList(task.taskId)
        // Appended codes not yet in the list mean more boxes are coming.
        if (newboxlist.any { !oldboxset.contains(it) }) {
            return afterdispatchthen_990_tryEndTask_log(robot, "return more box appended")
        }

        // The first unfinished box holds back the end.
        val box = boxlist.firstOrNull { !toCheckBoxDone(robot, it) }
        if (box != null) {
            return afterdispatchthen_990_tryEndTask_log(robot, "return waiting box=${box.boxcode}")
        }

        val event = IOSwapBeforeEndingTask(robot, boxlist)
        // beforeEndingTask handlers may wait for later bills or reset the lift.
        raise("beforeEndingTask", event)
        if (event.cancelled) {
            return afterdispatchthen_990_tryEndTask_log(
                robot,
                "return IOSwapBeforeEndingTask.cancelled"
            )
        }

        val endlog = "${AgvActionFlag.EndTask} ${robot.taskid()}"
        // afterTaskDone is raised only when savetasklog accepts the end log.
        if (!robot.savetasklog(endlog)) {
            return afterdispatchthen_990_tryEndTask_log(robot, "return failed endlog")
        }
        afterdispatchthen_990_tryEndTask_log(robot, "passed taskid=" + robot.taskid())
        robot.raise("afterTaskDone")
    }

    fun toCheckBoxDone(robot: SmartAgv2403, box: IOSwapBox): Boolean {
        // A box is done when its notifications, put and WMS markers are all in place.
        val controllogs = getControlLogs(robot)
        val notifylogs = getIONotifyLogs(robot)
        // A box without a code is never done.
        if (box.boxcode.isNullOrBlank()) {
            toCheckBoxDone_log(robot, "return invalid boxcode: $box")
            return false
        }

        // With a source IO server the taken notification must have succeeded.
        if (hasInterServer(robot, box.srccellid, box.srcalias) &&
            !notifylogs.succeeded(box.boxid(), IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside)) {
            toCheckBoxDone_log(robot, "return not notified taking " + box.boxid())
            return false
        }

        //任务根据埋点日志来判断状态，看状态是否已经完成
        if (Rule92IgnoreWmsFailure.cachedlist.bysceneid(robot.info.sceneId)
                .none { it.enabled } &&
            WmsResponseService.failed(robot.robotId, box) &&
            !hasAlarmLog(robot.robotId, box.boxid())
        ) {
            raise("afterWmsNotifyFailedEvent", WmsNotifyFailedEvent(robot, box))
            toCheckBoxDone_log(robot, "WARNING failed notify wms " + box.boxid())
            return false
        }

        if (hasInterServer(robot, box.dstcellid, box.dstalias) &&
            !notifylogs.succeeded(box.boxid(), IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside)
        ) {
            toCheckBoxDone_log(robot, "return not notified putting " + box.boxid())
            return false
        }

        // The put itself must have succeeded.
        if (!controllogs.succeeded(AgvActionFlag.PutBox, box.boxid())) {
            toCheckBoxDone_log(robot, "return not succeeded putting " + box.boxid())
            return false
        }

        //取箱和放箱后的 WMS 回调都必须有日志
        for (action in arrayOf(WMSNotifyFlag.AfterTakingBox, WMSNotifyFlag.AfterPuttingBox)) {
            val logkey = action.toString() + " " + box.boxid()
            if (!robot.hastasklog(logkey)) {
                toCheckBoxDone_log(robot, "return not notifying wms $logkey")
                return false
            }
        }

        return true
    }


    fun getWmsFailedAlarmLogs(robotid: Long): SizeLimitedLinkedQueue<WmsNotifyFailedAlarmLog> {
        // Creates the 128-entry queue on first access for the robot.
        return cacheNotifyFailed.get(robotid, Callable {
                SizeLimitedLinkedQueue<WmsNotifyFailedAlarmLog>(128)
            })
    }

    fun hasAlarmLog(robotid: Long, boxid: String): Boolean {
        return getWmsFailedAlarmLogs(robotid).queue().any { it.boxid == boxid }
    }

    fun afterWmsNotifyFailedEventThen_100_toRaiseAlarm(e: WmsNotifyFailedEvent) {
        val q = getWmsFailedAlarmLogs(e.robot.robotId)
        val bid = e.box.boxid()
        // The last alarm for the box decides; none or an expired one sends a new alarm command.
        val log = q.queue().lastOrNull { it.boxid == bid }
        if (log == null || log.expired()) {
            val cmd = RaiseAlarmCmd(
                PlanningErrors.WmsApiError.errcode, "WMS接口异常", e.robot.inccmdno()
            )
            afterWmsNotifyFailedEventThen_100_toRaiseAlarmLog(e, "box=$bid cmd=$cmd")
            e.robot.toSendRcsCmd(cmd)
            // The alarm is recorded so hasAlarmLog lets toCheckBoxDone pass the WMS check.
            q.add(WmsNotifyFailedAlarmLog(e.robot.robotId, bid))
            EventBusService.raise(AfterSentRaiseAlarmCmdEvent(e.robot, cmd, e))
        }
    }

    fun keyofWaitingForMoreBillsInfo(): String {
        return javaClass.simpleName + ".waitfor"
    }

    fun markofWaitingForMoreBills(robot: SmartAgv2403): WaitingForMoreBillsInfo {
        //任务变化时，重新开始计时
        val it = robot.require(keyofWaitingForMoreBillsInfo()) {
            WaitingForMoreBillsInfo(robot.taskid(), Helpers.nanos())
        }
        // A task change restarts the timer.
        if (it.taskid != robot.taskid()) {
            it.taskid = robot.taskid()
            it.resetUpdateTime()
        }
        return it
    }

    fun isDualDepthScene(sceneId: Long): Boolean {
        return Rule74DualDepthChecking.cachedlist.bysceneid(sceneId).isNotEmpty()
    }

    ///双深场景物理层数的高 slot 运行时不在任务里使用
    fun effectiveMaxLayer(robot: SmartAgv2403): Int {
        // Dual-depth scenes keep one layer unused. A maxLayer of 5 gives 4; a maxLayer of 1 gives
        // 0, raised to 1.
        val reserved = if (isDualDepthScene(robot.info.sceneId)) 1 else 0
        return (robot.info.maxLayer - reserved).coerceAtLeast(1)
    }

    fun isWaitingForMoreLDBills(robot: SmartAgv2403): Boolean {
        val task = robot.task()
        // True while the robot is at the IO area with room left and the Rule39 wait has not run
        // out.
        if (!Rule39WaitToMergeLaterBills.atIOArea(robot)) {
            isWaitingForMoreLDBills_log(robot, "return !rule39.atIOArea")
            return false
        }

        val stackList = robot.robotstate().stacklist()
        // No blank slot: the robot is full and cannot wait for more.
        if (stackList.none { it.isBlank() }) { //全满
            isWaitingForMoreLDBills_log(robot, "return stack full")
            return false
        }

        val gMaxLayer = effectiveMaxLayer(robot)
        // Stacked boxes already fill the usable layers.
        if (stackList.count { !it.isBlank() } >= gMaxLayer) {
            isWaitingForMoreLDBills_log(robot, "return stackList.count >= model.maxLayer($gMaxLayer)")
            return false
        }

        val posx = robot.posx()
        val posy = robot.posy()
        val rulelist = Rule39WaitToMergeLaterBills.cachedlist.bysceneid(robot.info.sceneId)
        for (rule in rulelist) {
            // The first rule covering the robot decides; later rules are not consulted.
            if (rule.hit(posx, posy)) {
                val seconds = rule.seconds
                if (seconds <= 0) {
                    isWaitingForMoreLDBills_log(robot, "return rule39.seconds <= 0")
                    return false
                }

                val shelf = rule.shelflist.firstOrNull { it.area.covers(posx, posy) }
                if (shelf == null) {
                    isWaitingForMoreLDBills_log(robot, "return rule39.shelf == null")
                    return false
                }

                // A shelf with current bizflags only waits for tasks carrying one of them.
                if (shelf.currentbizlist.isNotEmpty() && !shelf.currentbizlist.contains(task.bizflag)) {
                    isWaitingForMoreLDBills_log(robot, "return rule39.shelf.currentbizlist !contains ${task.bizflag}")
                    return false
                }

                // Waits at least one second. With 20 seconds, waiting lasts 20 seconds after the
                // last reset; takes, puts and merges reset it, and cancel() ends it at once.
                val overtime = TimeUnit.SECONDS.toNanos(seconds.toLong().coerceAtLeast(1L))
                val waiting = !markofWaitingForMoreBills(robot).expired(overtime)
                isWaitingForMoreLDBills_log(robot, "seconds=$seconds waiting=$waiting task=${task.taskId}")
                return waiting
            }
        }

        isWaitingForMoreLDBills_log(robot, "return default no waiting, me.taskid=" + task.taskId)
        return false
    }

    fun beforeEndingTaskThen_100_tryWaitForLaterBills(event: IOSwapBeforeEndingTask) {
        if (event.cancelled) return
        // The task is not ended while the robot is still waiting for more bills.
        event.cancelled = isWaitingForMoreLDBills(event.robot)
        if (event.cancelled) beforeEndingTaskThen_100_tryWaitForLaterBillsLog(event, "cancelled")
        EventBusService.raise(event)
    }

    //任务结束前，把提升机复位到 rule75 指定的高度和角度
    fun beforeEndingTaskThen_110_resetLiftHeight(event: IOSwapBeforeEndingTask) {
        if (event.cancelled) return

        val robot = event.robot
        // Rule75 gives the lift's parking height, yaw and hold seconds.
        val rule = Rule75LiftBeforeParking.ruleOf(robot.info)
        if (!rule.enabled) {
            beforeEndingTaskThen_110_resetLiftHeight_log(event, "return !rule75.enabled")
            return
        }

        // The last lift command in the history counts as the lift's last known position.
        val log = robot.historycmdlist().lastOrNull { beforeEndingTaskThen110LiftRevolveFilter(it) }
        if (log != null) {
            val cmd1 = log.cmd as LiftRevolveCmd
            val heightDiff = abs(cmd1.liftHigh - rule.height)
            val yawDiff = abs(cmd1.revolveYaw - rule.yaw)
            val elapsedNanos = Helpers.nanos() - log.timenanos
            // A recent lift already at the parking height within 0.1 and yaw within 0.01 is not
            // repeated while rule.seconds have not passed.
            if (heightDiff < 0.1 && yawDiff < 0.01 && elapsedNanos < Duration.ofSeconds(rule.seconds).toNanos()) {
                beforeEndingTaskThen_110_resetLiftHeight_log(event, "return rule75.seconds=${rule.seconds}")
                return
            }
        }

        // Scan mode 0 for the parking lift.
        val cmd = LiftRevolveCmd(rule.height, rule.yaw, 0, robot.inccmdno())
        beforeEndingTaskThen_110_resetLiftHeight_log(event, "cmd=$cmd")
        robot.toSendRcsCmd(cmd)
    }

    fun handleBeforeTaskCancelEvent(e: BeforeTaskCancelEvent) {
        val robot = e.robot
        val task = e.task
        // Reports cancelled boxes to the warehouse side and to listeners before an ioswap task is
        // cancelled.
        if (task.modelCode != TaskModelCode.ioswap.code) return

        val controllogs = this.getControlLogs(robot)
        val boxlist = this.getBoxList(robot)
        val scene = robot.scenemodel()

        when (e.caller) {
            // A cancel from WMS reports each unfinished box.
            SystemCaller.wms -> {
                handleBeforeTaskCancelEventReportUndoneBoxesAsCancelled(boxlist, controllogs, robot, scene, task, e)
            }
            // A cancel from RCS with nothing on the robot either hands the task on asynchronously
            // or reports the boxes; with boxes on the robot it reports only when transfer
            // locations are off.
            SystemCaller.rcs -> {
                if (handleBeforeTaskCancelEventIsChasEmpty(boxlist, controllogs)) {
                    if (RCSEnv.RCS_ENABLE_EMPTYCHAS_AUTO_CONTINUE) {
                        val event = ContinuingSwitchRobotEvent(robot, task, boxlist)
                        Helpers.launch { EventBusService.raise(event) }
                    }
                    else handleBeforeTaskCancelEventReportUndoneBoxesAsCancelled(boxlist, controllogs, robot, scene, task, e)
                }
                else if (!RCSEnv.WMS_ENABLE_GET_TRANSFER_LOCATIONS) {
                    handleBeforeTaskCancelEventReportUndoneBoxesAsCancelled(boxlist, controllogs, robot, scene, task, e)
                }
            }
        }

        val requestlogs = getiorequestlogs(robot)
        // Boxes on shelves named with the "ibox" prefix whose request succeeded but whose take or
        // put did not happen.
        val iboxlist = boxlist.filter {
            (it.srcshelfname?.startsWith("ibox", true) == true &&
                requestlogs.succeeded(IOSwapOPFlag.ioswaptaking, it.boxid()) &&
                !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())) ||
                (it.dstshelfname?.startsWith("ibox", true) == true &&
                    requestlogs.succeeded(IOSwapOPFlag.ioswapputting, it.boxid()) &&
                    !controllogs.succeeded(AgvActionFlag.PutBox, it.boxid()))
        }
        EventBusService.raise(BeforeIBOXCancelledEvent(robot, iboxlist))
    }

    fun isVirtualShelf(scene: SceneModel, shelfid: Long): Boolean {
        // An unknown shelf counts as not virtual.
        return scene.shelfof(shelfid)?.virtualflag ?: false
    }

    fun toConfirmVirtualCells(robot: SmartAgv2403, newcells: Map<Long, String>) {
        // update from newcells
        val scene = robot.scenemodel()
        val boxlist = getBoxList(robot)
        val changelist = mutableListOf<IOSwapBox>()
        for (b in boxlist) {
            // Only boxes listed by item id in the answer are considered.
            val newcellcode = newcells[b.itemid] ?: continue
            val cell = scene.cellof(newcellcode)
            if (cell == null) {
                toConfirmVirtualCellsLog(robot, "WARNING cell not found: $newcellcode")
                continue
            }
            val shelf = scene.shelfof(cell.locationid)
            if (shelf == null) {
                toConfirmVirtualCellsLog(robot, "WARNING shelf not found: ${cell.locationid}")
                continue
            }
            // Only boxes still bound for a virtual shelf are rewritten, so repeated answers leave
            // confirmed boxes unchanged.
            if (isVirtualShelf(scene, b.dstshelfid)) {
                b.dstcellid = cell.cellid
                b.dstalias = newcellcode
                b.dstheight = cell.height
                b.dstpointid = shelf.pointId
                b.dstshelfid = shelf.locationId
                b.dstshelfdir = shelf.direction.toInt()
                b.dstshelfposx = shelf.locationx
                b.dstshelfposy = shelf.locationy
                b.dstshelfname = shelf.locationName
                changelist.add(b)

                toConfirmVirtualCellsLog(
                    robot,
                    "${b.boxid()} : ${cell.cellname}(${cell.aliasname})"
                )
            }
        }

        if (changelist.isNotEmpty()) {
            // The list update and a new selection are queued through robot.send.
            robot.send {
                setBoxList(robot, boxlist)
                doSelectTarget(robot)
            }
            // to update boxes to database;
            runCatching {
                val service = IOSwapDataService.instance()
                service.updateDstCells(changelist)
            }.apply {
                if (isFailure) {
                    val e = exceptionOrNull()
                    // show error
                    if (e != null) {
                        toConfirmVirtualCellsLog(robot, "WARNING ${e.message}")
                        for (p in e.stackTrace.take(5)) {
                            toConfirmVirtualCellsLog(robot, p)
                        }
                    }
                }
            }

        }
    }

    fun toCancelItem(robot: SmartAgv2403, itemid: Long) {
        // check
        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            toCancelItemLog1(robot, itemid, "return boxlist.isEmpty")
            return
        }
        val box = boxlist.firstOrNull { it.itemid == itemid }
        if (box == null) {
            toCancelItemLog1(robot, itemid, "return box not found")
            return
        }
        // Only boxes to do or taken can be cancelled.
        if (box.statusflag !in arrayOf(IOBoxStatus.todo.code, IOBoxStatus.taken.code)) {
            toCancelItemLog2(robot, box, "return box.statusflag==${box.statusflag}")
            return
        }
        val scene = robot.scenemodel()
        val cell = if (hastaken(robot, box)) {
            scene.cellof(box.srccellid)
        } else {
            scene.cellof(box.dstcellid)
        }
        if (cell == null) {
            toCancelItemLog2(robot, box, "WARNING cell not found")
            return
        }

        val result = runCatching {
            val service = IOSwapDataService.instance()
            // The database is updated first; on failure nothing changes in memory.
            service.updateBoxStatus(box.itemid, IOBoxStatus.cancelled)
        }
        if (result.isFailure) {
            val e = result.exceptionOrNull()
            toCancelItemLog2(robot, box, "WARNING failed write db: ${e?.message}")
            return
        }
        box.statusflag = IOBoxStatus.cancelled.code
        // A working target for this item is removed, so selection starts over.
        this.getWorkingTarget(robot)?.apply {
            val p = this.box
            if (p != null && p.itemid == itemid) {
                p.statusflag = IOBoxStatus.cancelled.code
                toCancelItemLog2(robot, box, "removing working target")
                robot.delContextBean(keyofWorkingTarget)
            }
        }
        toCancelItemLog2(
            robot,
            box,
            "notify cancelled: cell=${cell.aliasname} wmsid=${box.rgstaskid}"
        )
        // 取消note
        val event = AfterIOSwapCancelledEvent(robot, robot.task(), box, cell, SystemCaller.rcs)
        EventBusService.raise(event)
    }

    private fun getBoxListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "getBoxList.reload ${robot.taskid()}", msg)
    }

    private fun setBoxListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "setBoxList", msg)
    }

    private fun clearWorkingTargetLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "clearWorkingTarget", msg)
    }

    private fun afterdispatchthen_100_toCheckNewBoxListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toCheckNewBoxList", msg)
    }

    private fun toAppendNewBoxList_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toAppendNewBoxList", msg)
    }

    private fun afterdispatchthen_900_trySelectTargetLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "trySelectTarget", msg)
    }

    private fun doSelectTarget_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "doSelectTarget", msg)
    }

    private fun beforeSelectTargetThen_100_tryMergeInboundBillsLog(
        event: IOSwapBeforeSelectTargetEvent,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryMergeInboundBills", msg)
    }

    private fun tryLaterInboundBillLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryLaterInboundBill", msg)
    }

    private fun beforeQueryAdjustBillsThen_100_tryQueryAdjustBillsLog(
        event: IOSwapQueryAdjustBillsEvent,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryQueryAdjustBills", msg)
    }

    // a later bill is mergable when it is an adjust bill of the io shelf
    private fun beforeQueryAdjustBillsThen_100_tryQueryAdjustBillsCheckLaterBizMergable(
        robot: SmartAgv2403,
        ioshelf: String,
        bill: TaskInfo
    ): Boolean {
        return Rule39WaitToMergeLaterBills.isAdjustBill(robot.info.sceneId, ioshelf, bill.bizflag)
    }

    private fun beforeSelectTargetThen_110_tryWaitForMoreBillsLog(
        event: IOSwapBeforeSelectTargetEvent,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryWaitForMoreBills", msg)
    }

    private fun isOutboundMergableLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "isOutboundMergable", msg)
    }

    private fun beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(
        event: IOSwapBeforeSelectTargetEvent,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryMergeLDOutboundBills", msg)
    }

    private fun handleAfterTaskBindingEventLog(e: AfterTaskBindingEvent, msg: Any?) {
        info(e.robot.robotId, "handleAfterTaskBindingEvent", msg)
    }

    private fun cellofLog(robotid: Long, msg: Any?) {
        info(robotid, "cellof", msg)
    }

    private fun nearestInsideTakingBox_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "nearestInsideTakingBox", msg)
    }

    internal fun sortInsideTakingListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "sortInsideTakingList", msg)
    }

    private fun calcPathWeightToPoint_log(robotId: Long, msg: Any?) {
        info(robotId, "calcPathWeightToPoint", msg)
    }

    private fun nextIOSwapAction_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "nextIOSwapAction", msg)
    }

    private fun swaptaking_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "swaptaking", msg)
    }

    private fun swapputting_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "swapputting", msg)
    }

    private fun isReadyIOTakingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "isReadyIOTaking", msg)
    }

    private fun hasInterServerLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "hasinterserver", msg)
    }

    private fun nearestInsidePuttingBox_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "nearestInsidePuttingBox", msg)
    }

    internal fun sortInsidePuttingListLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "sortInsidePuttingList", msg)
    }

    private fun nearestLDAdjustActionLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "nearestLDAdjustAction", msg)
    }

    private fun firstInsideAdjustAction_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "firstInsideAdjustAction", msg)
    }

    // puts the outer box back: ioswapputting when its destination cell has an inter server, else puttinginside
    private fun firstInsideAdjustActionGenPutBackOuterAction(
        robot: SmartAgv2403,
        outerbox: IOSwapBox
    ): IOSwapAction {
        return if (hasInterServer(
                robot,
                outerbox.dstcellid,
                outerbox.dstalias
            )
        ) {
            IOSwapAction(outerbox, IOSwapOPFlag.ioswapputting)
        } else {
            IOSwapAction(outerbox, IOSwapOPFlag.puttinginside)
        }

    }

    // takes the outer box first: ioswaptaking when its source cell has an inter server, else takinginside
    private fun firstInsideAdjustActionGenPreTakingOuterAction(
        robot: SmartAgv2403,
        outerbox: IOSwapBox
    ): IOSwapAction {
        return if (hasInterServer(robot, outerbox.srccellid, outerbox.srcalias)) {
            IOSwapAction(outerbox, IOSwapOPFlag.ioswaptaking)
        } else {
            IOSwapAction(outerbox, IOSwapOPFlag.takinginside)
        }
    }

    private fun isOuterWhenTakingInnerLog(robotid: Long, msg: Any?) {
        if (robotid > 0L) info(robotid, "isOuterWhenTakingInner", msg)
    }

    private fun isOuterWhenPuttingInnerLog(robotid: Long, msg: Any?) {
        if (robotid > 0L) info(robotid, "isOuterWhenPuttingInner", msg)
    }

    private fun isInsideAdjustOuterBoxLog(robotid: Long, msg: Any?) {
        if (robotid > 0L) info(robotid, "isInsideAdjustOuterBox", msg)
    }

    private fun afterdispatchthen_910_tryMoving_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryMoving", msg)
    }

    private fun afterdispatchthen_300_tryLift_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryLift", msg)
    }

    private fun afterdispatchthen_400_tryRequestTakingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryRequestTaking", msg)
    }

    private fun doRequestTakingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "doRequestTaking", msg)
    }

    private fun isReadyIORequesting_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "isReadyIORequesting", msg)
    }

    // true when the angle to the cell direction is a right angle within maxAngleMiss
    private fun isReadyIORequestingIsAngleMatchesShelf(
        scene: SceneModel,
        cell: CellInfo,
        angle: Double
    ): Boolean {
        val anglerange = (90 - scene.info.maxAngleMiss)..(90 + scene.info.maxAngleMiss)
        val mangle = abs(PointHelper.getInterAngle(cell.direction.toDouble(), angle))
        return mangle in anglerange
    }

    private fun afterdispatchthen_401_tryRequestTakingBatch_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryRequestTakingBatch", msg)
    }

    private fun addBoxToRequestMapLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "addBoxToRequestMap", msg)
    }

    private fun afterdispatchthen410TryTakingBoxLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryTakingBox", msg)
    }

    private fun afterdispatchthen420TryNotifyAfterTakingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryNotifyAfterTaking", msg)
    }

    private fun afternotifytakingthen_100_tryrequestnexttaking_log(
        robot: SmartAgv2403,
        msg: Any?
    ) {
        info(robot.robotId, "tryrequestnexttaking", msg)
    }

    private fun afterdispatchthen_500_tryStoreBox_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryStoreBox", msg)
    }

    private fun afterdispatchthen_600_tryPickingBox_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryPickingBox", msg)
    }

    private fun afterdispatchthen800TryRequestPuttingLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryRequestPutting", msg)
    }

    private fun afterdispatchthen_800_tryRequestPuttingGetRequestId(robot: SmartAgv2403): AtomicLong {
        return robot.require(this.javaClass.simpleName + ".requestPutting") {
            AtomicLong(0)
        }
    }

    private fun planOtherPuttingCellsLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "planNextPuttingCells", msg)
    }

    private fun afterdispatchthen801TryRequestPuttingBatchLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryRequestPuttingBatch", msg)
    }

    private fun afterdispatchthen_801_tryRequestPuttingBatchGetRequestId(robot: SmartAgv2403): AtomicLong {
        return robot.require(this.javaClass.simpleName + ".requestPuttingBatch") {
            AtomicLong(0)
        }
    }

    private fun afterdispatchthen_810_tryPuttingBox_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryPuttingBox", msg)
    }

    private fun doNotifyAfterPutting_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "doNotifyAfterPutting", msg)
    }

    private fun afterdispatchthen_830_tryNotifyWMS_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryNotifyWMS", msg)
    }

    private fun getioserver_log(robotid: Long, msg: Any?) {
        info(robotid, "getioserver", msg)
    }

    private fun afterdispatchthen_990_tryEndTask_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "tryEndTask", msg)
    }

    private fun toCheckBoxDone_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toCheckBoxDone", msg)
    }

    private fun afterWmsNotifyFailedEventThen_100_toRaiseAlarmLog(
        e: WmsNotifyFailedEvent,
        msg: Any?
    ) {
        info(e.robot.robotId, "afterWmsNotifyFailed", msg)
    }

    private fun isWaitingForMoreLDBills_log(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "isWaitingForMoreLDBills", msg)
    }

    private fun beforeEndingTaskThen_110_resetLiftHeight_log(
        event: IOSwapBeforeEndingTask,
        msg: Any?
    ) {
        info(event.robot.robotId, "resetLiftHeight", msg)
    }

    private fun beforeEndingTaskThen_100_tryWaitForLaterBillsLog(
        event: IOSwapBeforeEndingTask,
        msg: Any?
    ) {
        info(event.robot.robotId, "tryWaitForLaterBills", msg)
    }

    private fun handleBeforeTaskCancelEventLog(e: BeforeTaskCancelEvent, msg: Any?) {
        info(e.robot.robotId, "handleBeforeTaskCancelEvent", msg)
    }

    // 检测车上是否没有已取未放的箱子
    private fun handleBeforeTaskCancelEventIsChasEmpty(
        boxlist: List<IOSwapBox>,
        controllogs: ControlLogs
    ): Boolean {
        return !boxlist.any {
            controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
                    && !controllogs.succeeded(AgvActionFlag.PutBox, it.boxid())
        }
    }

    private fun handleBeforeTaskCancelEventReportUndoneBoxesAsCancelled(
        boxlist: List<IOSwapBox>,
        controllogs: ControlLogs,
        robot: SmartAgv2403,
        scene: SceneModel,
        task: TaskInfo,
        e: BeforeTaskCancelEvent
    ) {
        // 报告未完成的箱子所在的货位为已取消
        for (boxinfo in boxlist) {
            if (!controllogs.succeeded(AgvActionFlag.TakeBox, boxinfo.boxid())) {
                // agv未取到，取消取货
                val srccell = cellof(robot.robotId, scene, boxinfo.srccellid, boxinfo.srcalias)
                    ?: continue
                handleBeforeTaskCancelEventLog(e, "cancel taking box=${boxinfo.boxid()} cell=${srccell.cellid}/${srccell.cellname}")
                EventBusService.raise(AfterIOSwapCancelledEvent(robot, task, boxinfo, srccell, e.caller))
            } else if (!controllogs.succeeded(AgvActionFlag.PutBox, boxinfo.boxid())) {
                // agv已取到，未放下，取消放货
                val dstcell = cellof(robot.robotId, scene, boxinfo.dstcellid, boxinfo.dstalias)
                    ?: continue
                handleBeforeTaskCancelEventLog(e, "cancel putting box=${boxinfo.boxid()} cell=${dstcell.cellid}/${dstcell.cellname}")
                EventBusService.raise(AfterIOSwapCancelledEvent(robot, task, boxinfo, dstcell, e.caller))
            }
        }
    }

    private fun toConfirmVirtualCellsLog(robot: SmartAgv2403, msg: Any?) {
        info(robot.robotId, "toConfirmVirtalCells", msg)
    }

    private fun toCancelItemLog1(robot: SmartAgv2403, itemid: Long, msg: Any?) {
        info(robot.robotId, "toCancelItem item=${itemid}", msg)
    }
    private fun toCancelItemLog2(robot: SmartAgv2403, box: IOSwapBox, msg: Any?) {
        info(robot.robotId, "toCancelItem box=${box.boxid()}", msg)
    }

    private fun runAfterdispatch(loop: DefaultEventLoop) {
        // Bridges the bus loop to the named "afterdispatch" event.
        raise("afterdispatch", loop.robot)
    }

    private fun setBoxListBoxText(box: IOSwapBox): CharSequence {
        return listOf(box.boxcode, box.rgstaskid, box.srccellid, box.dstcellid).toString()
    }

    private fun doSelectTargetConfirmCells(robot: SmartAgv2403, mapItemid2Cell: Map<Long, String>) {
        // Callback target of IOSwapQueryVirtualCellEvent.
        toConfirmVirtualCells(robot, mapItemid2Cell)
    }

    // 可合并的入库单：同场景、等待中、同任务池(严格流程不限)、不在黑名单
    private fun beforeSelectTargetThen100TryMergeInboundBillsAcceptable(
        task: TaskInfo,
        strictflow: Boolean,
        blacklist: Set<Long>,
        robot: SmartAgv2403,
        ioshelfkey: String,
        bill: TaskInfo
    ): Boolean {
        // Beyond the listed conditions, the bill must also be complete and accepted by
        // tryLaterInboundBill.
        return bill.sceneId == task.sceneId && bill.statusId == TaskStatus.waiting.code.toLong()
                && (strictflow || bill.poolid == task.poolid) && !blacklist.contains(bill.taskId)
                && bill.completed() && tryLaterInboundBill(robot, ioshelfkey, bill)
    }

    private fun beforeSelectTargetThen100TryMergeInboundBillsMarkMerged(bill: TaskInfo) {
        bill.statusId = TaskStatus.merged.code.toLong()
    }

    private fun beforeQueryAdjustBillsThen100TryQueryAdjustBillsAcceptable(
        task: TaskInfo,
        robot: SmartAgv2403,
        ioshelf: String,
        bill: TaskInfo
    ): Boolean {
        // Adjust bills need the same scene, waiting status, same pool, completion and an adjust
        // bizflag for the IO shelf.
        return bill.sceneId == task.sceneId && bill.statusId == TaskStatus.waiting.code.toLong()
                && bill.poolid == task.poolid && bill.completed()
                && beforeQueryAdjustBillsThen_100_tryQueryAdjustBillsCheckLaterBizMergable(robot, ioshelf, bill)
    }

    private fun beforeQueryAdjustBillsThen100TryQueryAdjustBillsMarkMerged(bill: TaskInfo) {
        bill.statusId = TaskStatus.merged.code.toLong()
    }

    // 可合并的出库单：同任务池、等待中、不在黑名单、未分配或已分配给本车
    private fun beforeSelectTargetThen200TryMergeLDOutboundBillsAcceptable(
        task: TaskInfo,
        blacklist: Set<Long>,
        robot: SmartAgv2403,
        bill: TaskInfo
    ): Boolean {
        return bill.completed() && bill.poolid == task.poolid
                && !blacklist.contains(bill.taskId) && bill.statusId == TaskStatus.waiting.code.toLong()
                && (bill.robotId == 0L || bill.robotId == robot.robotId)
    }

    private fun beforeSelectTargetThen200TryMergeLDOutboundBillsMarkMerged(bill: TaskInfo) {
        bill.statusId = TaskStatus.merged.code.toLong()
    }

    private fun doRequestTakingCallback(
        srccell: CellInfo,
        nextaction: IOSwapAction,
        requestlogs: IORequestMap,
        boxid: String,
        robot: SmartAgv2403,
        requesttime: Long,
        flag: IORequestResultFlag
    ) {
        doRequestTakingLog(robot, "requesttaking.callback=$flag cell=${srccell.cellname} box=${nextaction.box.boxid()}")
        // The request log is ended first; a failure leaves it ended but not succeeded, so the next
        // loop can retry.
        requestlogs.end(nextaction.opflag, boxid)
        when (flag) {
            IORequestResultFlag.SUCCEEDED -> {
                // Success is recorded only when the source cell has an alias.
                srccell.aliasname?.let {
                    requestlogs.succeed(nextaction.opflag, boxid)
                    setLastReadyTime(robot, requesttime)
                }
            }
            else -> {}
        }
    }

    private fun afterdispatchthen401TryRequestTakingBatchBoxId(box: IOSwapBox): CharSequence {
        return box.boxid()
    }

    // 批量取货请求的回调：登记接受/拒绝的箱子，拒绝的箱子置为取消
    private fun afterdispatchthen401TryRequestTakingBatchCallback(
        srccell: CellInfo,
        boxcodes: String,
        boxbatch: List<IOSwapBox>,
        requestlogs: IORequestMap,
        nextaction: IOSwapAction,
        requesttime: Long,
        robot: SmartAgv2403,
        scene: SceneModel,
        taskinfo: TaskInfo,
        flag: IORequestResultFlag,
        response: IBOXRequestDeliversResult?
    ) {
        afterdispatchthen_401_tryRequestTakingBatch_log(robot, "requesttakingbatch.callback=$flag cell=${srccell.cellname} boxes=$boxcodes")
        // All batch boxes are ended first.
        boxbatch.forEach {
            requestlogs.end(nextaction.opflag, it.boxid())
        }
        // A missing result leaves no box succeeded, so the batch is requested again later.
        val result = response?.result
        if (result != null) {
            afterdispatchthen_401_tryRequestTakingBatch_log(
                robot,
                "takable=${result.containerCodes?.map { it.containerCode }} faillist=${result.errorContainerCodes?.map { it.containerCode }}"
            )
            val requestedMap = mutableMapOf<String, MutableList<String>>()
            // Accepted codes are recorded per cell, take the container spec when given, and raise
            // the found event with true.
            result.containerCodes?.forEach { entry ->
                entry.containerCode?.let { boxcode ->
                    addBoxToRequestMap(robot, requestlogs, requestedMap, boxbatch, nextaction, boxcode, "accepted")
                    afterdispatchthen_401_tryRequestTakingBatch_log(robot, "accepted box=$boxcode")
                    entry.containerSpec?.let { boxspec ->
                        boxbatch.firstOrNull { boxcode.equals(it.boxcode, ignoreCase = true) }?.boxspec = boxspec
                    }
                    EventBusService.raise(
                        IBOXContainerNotFoundEvent(robot.robotId, nextaction.box.taskid, boxcode, true, boxcode)
                    )
                }
            }
            // Rejected codes are recorded too, their boxes are cancelled in the database and in
            // memory, AfterTakingFailedEvent is raised, and the not-found event is raised with
            // false.
            result.errorContainerCodes?.let { errlist ->
                errlist.forEach { erritem ->
                    erritem.containerCode?.let { boxcode ->
                        addBoxToRequestMap(robot, requestlogs, requestedMap, boxbatch, nextaction, boxcode, "rejected")
                        afterdispatchthen_401_tryRequestTakingBatch_log(robot, "rejected box=$boxcode")
                        boxbatch.firstOrNull { it.boxcode == boxcode }?.let { boxinfo ->
                            IOSwapDataService.instance().updateBoxStatus(boxinfo.itemid, IOBoxStatus.cancelled)
                            boxinfo.statusflag = IOBoxStatus.cancelled.code
                            cellof(robot.robotId, scene, boxinfo.srccellid, boxinfo.srcalias)?.let { cellinfo ->
                                EventBusService.raise(AfterTakingFailedEvent(robot, taskinfo, boxinfo, cellinfo, erritem.message))
                            }
                        }
                        EventBusService.raise(
                            IBOXContainerNotFoundEvent(robot.robotId, nextaction.box.taskid, boxcode, false, "$boxcode ${erritem.message}")
                        )
                    }
                }
            }
            // Each source cell learns its requested codes and the request time.
            for ((cellkey, boxes) in requestedMap) {
                IOCellStatusServiceV2.onRequestBatchTaking(cellkey, boxes, requesttime)
            }
            setLastReadyTime(robot, requesttime)
        } else {
            afterdispatchthen_401_tryRequestTakingBatch_log(robot, "WARNING requesttakingbatch.result is null")
        }
    }

    private fun afterdispatchthen420TryNotifyAfterTakingCallback(
        notifylogs: IORequestMap,
        boxid: String,
        robotId: Long,
        taskId: Long,
        itemId: Long,
        boxcode: String,
        robot: SmartAgv2403,
        flag: IORequestResultFlag
    ) {
        afterdispatchthen420TryNotifyAfterTakingLog(robot, "notifytaking.callback=$flag")
        // The log is ended first; only success marks it succeeded.
        notifylogs.end(IOSwapOPFlag.ioswaptaking, boxid)
        when (flag) {
            IORequestResultFlag.SUCCEEDED -> {
                notifylogs.succeed(IOSwapOPFlag.ioswaptaking, boxid)
                EventBusService.raise(AfterNotifyTakingDoneEvent(robotId, taskId, itemId, boxcode))
                // The named event lets afternotifytakingthen_100 request the next take at the same
                // point.
                raise("afternotifytaking", robot)
            }
            else -> {}
        }
    }

    private fun afterdispatchthen800TryRequestPuttingCallback(
        thisrequestid: Long,
        boxcode: String,
        requestlogs: IORequestMap,
        nextaction: IOSwapAction,
        deviceid: String,
        dstshelfname: String?,
        scene: SceneModel,
        robot: SmartAgv2403,
        actiondstcell: CellInfo,
        roboterror_timestamp: Long,
        boxlist: List<IOSwapBox>,
        requestresultflag: IORequestResultFlag,
        result: RequestStoreResult.ResultContent?
    ) {
        // Replies to older requests are dropped. With request 3 sent and then 4, a late reply to 3
        // is ignored.
        if (thisrequestid != afterdispatchthen_800_tryRequestPuttingGetRequestId(robot).get()) {
            return
        }
        afterdispatchthen800TryRequestPuttingLog(robot, "request_putting.callback=$requestresultflag box=$boxcode result=$result")
        requestlogs.end(nextaction.opflag, deviceid)
        if (requestresultflag == IORequestResultFlag.SUCCEEDED) {
            // Offered cell numbers without duplicates.
            val cells = result?.cells?.distinct()?.toMutableList() ?: mutableListOf<Int>()
            val finalcellname: String
            var finalcellno: Int = 0
            // No ready cell leaves the request ended but not succeeded, so it is retried.
            if (result == null || result.ready() == false) {
                afterdispatchthen800TryRequestPuttingLog(robot, "WARNING none cell ready")
                return
            } else if (result.bak_cell_ready()) {
                finalcellname = result.bakcell ?: "empty bak cell"
            } else if (result.ibox_ready()) {
                // The current cell number is kept when offered, else the first offered. With
                // offers 3 and 1 and current cellno 1, the cell is "<shelf>-1".
                finalcellno = cells.firstOrNull { it == actiondstcell.cellno } ?: cells.firstOrNull() ?: 0
                finalcellname = "$dstshelfname-$finalcellno"
            } else {
                finalcellname = "unexpected cell"
            }
            val finalcell = scene.cellof(finalcellname)
            if (finalcell == null) {
                afterdispatchthen800TryRequestPuttingLog(robot, "WARNING cell not found: $finalcellname")
                EventBusService.raise(RCSCellNotFoundEvent(robot.robotId, finalcellname))
                return
            }
            afterdispatchthen800TryRequestPuttingLog(robot, "finalcell=${finalcell.cellid}/${finalcellname}/${finalcell.aliasname}")
            // The chosen number is removed; the rest are reserved for the boxes that follow.
            if (cells.isNotEmpty()) cells.remove(finalcellno)
            finalcell.aliasname?.let { alias ->
                IOCellStatusServiceV2.onrequested(alias, deviceid, roboterror_timestamp)
                setLastReadyTime(robot, roboterror_timestamp)
                // Success and the destination rewrite are queued through robot.send.
                robot.send {
                    requestlogs.succeed(nextaction.opflag, deviceid)
                    nextaction.box.apply {
                        dstcellid = finalcell.cellid
                        dstpointid = finalcell.pointid
                        dstheight = finalcell.height
                        dstshelfposx = finalcell.posx
                        dstshelfposy = finalcell.posy
                        dstshelfdir = finalcell.direction
                    }
                    nextaction.box.dstcellid = finalcell.cellid
                    nextaction.box.dstheight = finalcell.height
                    // 为其余箱子锁定cell == 预留合托位库位
                    if (cells.isNotEmpty()) {
                        planOtherPuttingCells(robot, boxlist, boxcode, finalcell, cells)
                    }
                }
            }
        }
    }


    private fun afterdispatchthen801TryRequestPuttingBatchCallback(
        thisrequestid: Long,
        puttablelist: List<IOSwapBox>,
        requestlogs: IORequestMap,
        nextaction: IOSwapAction,
        requesearched_dstshelf: String,
        robotid: Long,
        taskid: Long,
        requestwhen: Long,
        fromopflag: IOSwapOPFlag,
        robot: SmartAgv2403,
        requestresultflag: IORequestResultFlag
    ) {
        // Replies to older batch requests are dropped.
        if (thisrequestid != afterdispatchthen_801_tryRequestPuttingBatchGetRequestId(robot).get()) {
            return
        }
        afterdispatchthen801TryRequestPuttingBatchLog(robot, "request.result=$requestresultflag")
        puttablelist.forEach { requestlogs.end(nextaction.opflag, it.boxid()) }
        when (requestresultflag) {
            IORequestResultFlag.SUCCEEDED -> {
                val deviceIds = puttablelist.map { it.boxid() }
                // On success the IO cell service learns the shelf, robot, task and box ids, and
                // every box is marked succeeded.
                IOCellStatusServiceV2.onRequestBatchPutting(requesearched_dstshelf, robotid, taskid, deviceIds, requestwhen)
                puttablelist.forEach { requestlogs.succeed(fromopflag, it.boxid()) }
            }
            else -> Unit
        }
    }

    private fun doNotifyAfterPuttingCallback(
        notifylogs: IORequestMap,
        boxid: String,
        robotid: Long,
        taskid: Long,
        itemid: Long,
        box: String,
        robot: SmartAgv2403,
        requestresultflag: IORequestResultFlag
    ) {
        doNotifyAfterPutting_log(robot, "notifyputting.callback=$requestresultflag")
        // Ended first; success also raises AfterNotifyPuttingDoneEvent.
        notifylogs.end(IOSwapOPFlag.ioswapputting, boxid)
        if (requestresultflag == IORequestResultFlag.SUCCEEDED) {
            notifylogs.succeed(IOSwapOPFlag.ioswapputting, boxid)
            EventBusService.raise(AfterNotifyPuttingDoneEvent(robotid, taskid, itemid, box))
        }
    }

    private fun beforeEndingTaskThen110LiftRevolveFilter(it: RCSCmdLog): Boolean {
        // Picks lift commands out of the robot's command history.
        return it.cmd is LiftRevolveCmd
    }

    /**
     * Throttle state for interval(): the task id it belongs to and the last run time in
     * milliseconds.
     */
    data class IntervalBean(
            val key: String,
            var taskid: Long,
            var updatetime: Long = 0L,
    )

    /**
     * @param bills 该料箱有多个bill，在当前taskid内，有些bill无法合托，导致这些bill无法合并到对应的放料任务中。
     */
    data class UnmergableBills(
        var taskid: Long,
        val bills: MutableSet<Long> = linkedSetOf()
    )

    /**
     * Timer for the Rule39 wait, in nanoseconds; the fields are volatile so writes made on one
     * thread are seen by readers on others.
     */
    data class WaitingForMoreBillsInfo(
            @Volatile var taskid: Long,
            @Volatile var updatenanos: Long = Helpers.nanos(),
    ) {
        /**
         * Restarts the wait from now.
         */
        fun resetUpdateTime() { updatenanos = Helpers.nanos() }

        /**
         * 类似删除(只是不会删除), 实现方式是更新超时时间, 设置更新时间为0
         */
        fun cancel() { updatenanos = 0L }

        /**
         * Expired once timeoutnanos have passed since the last update; an update time of 0 expires
         * at once.
         */
        fun expired(timeoutnanos: Long) = (Helpers.nanos() - updatenanos) >= timeoutnanos
    }
}
