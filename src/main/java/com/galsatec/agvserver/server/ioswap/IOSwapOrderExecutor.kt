package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.debug.RobotDebugService
import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object IOSwapOrderExecutor : Runnable {

    private val runflag = AtomicBoolean(false)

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
            // All weights except by_itemid are 0, so this rule orders boxes by itemid alone.
            name = "default-by-itemid"
            by_height = 0
            by_distance = 0
            by_height2 = 0
            by_itemno = 0
            by_itemid = 1
        }

    private val keyoflastreadytime = this::class.java.simpleName + ".lastreadytime"

    private val keyofionotifylogs = (this::class.java.simpleName + ".ionotifylogs").lowercase()

    private val keyofiorequestlogs = (this::class.java.simpleName + ".iorequestlogs").lowercase()

    private val keyofcontrollogs = (this::class.java.simpleName + ".controllogs").lowercase()

    private val cacheNotifyFailed =
        CacheBuilder.newBuilder().expireAfterAccess(24, TimeUnit.HOURS)
            .build<Long, SizeLimitedLinkedQueue<WmsNotifyFailedAlarmLog>>()

    private fun info(robotid: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
        RobotDebugService.log(robotid, "ioswap.$method", msg)
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // Only the first call registers the hooks; later calls return at once.
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        EventBusService.hook(DefaultEventLoop::class) { }
        EventBusService.hook(BeforeTaskCancelEvent::class) { }
        EventBusService.hook(AfterTaskBindingEvent::class) { }
    }

    /**
     * 获取订单箱数据
     */
    fun getBoxList(robot: SmartAgv2403): List<IOSwapBox> {
        fun _log(msg: Any) = info(robot.robotId, "getBoxList", msg)

        val task = robot.task()
        // Only ioswap tasks have a box list; any other or empty task yields an empty list.
        if (task.isempty() || task.modelCode != TaskModelCode.ioswap.code) {
            return emptyList()
        }

        val taskid = task.taskId

        // The loaded list is kept in the robot context under gKeyOfBoxList and built from
        // TaskInfoService only when absent.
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
        // holds any box of another task, or is empty; the reload is written back through
        // setBoxList so the working target picks up the fresh box.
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

        // Cancelled boxes stay in the cached list but are dropped from every result, so callers
        // never see them while the cache still records them.
        val SKIP = arrayOf(IOBoxStatus.cancelled.code)
        boxlist = boxlist.filter { it.statusflag !in SKIP }

        return boxlist
    }

    /**
     * 缓存订单箱数据, 并同步正在处理的目标
     */
    fun setBoxList(robot: SmartAgv2403, boxlist: List<IOSwapBox>) {
        fun _log(msg: Any) = info(robot.robotId, "setBoxList", msg)

        _log(boxlist.joinToString { "i=${it.itemid},b=${it.boxcode},f=${it.statusflag}" })

        val taskid = robot.taskid()
        robot.setcontextbean(gKeyOfBoxList, LoadedBoxList(taskid, boxlist))

        // update the target, for the box status may be changed
        val target = getWorkingTarget(robot) ?: return
        // The working target keeps its own box copy; swapping in the reloaded box with the same
        // itemid keeps its status current. If no box matches, the target keeps its old box.
        target.box = boxlist.firstOrNull { it.itemid == target.box.itemid } ?: return
        return
    }


    /**
     * 正在处理的目标
     */
    fun getWorkingTarget(robot: SmartAgv2403): IOSwapAction? {
        val value = robot.getcontextbean(keyofWorkingTarget) ?: return null
        // A target left over from an earlier task is ignored, so a stale bean reads as no target.
        return (value as? IOSwapAction)?.takeIf { it.box.taskid == robot.taskid() }
    }

    fun setWorkingTarget(robot: SmartAgv2403, target: IOSwapAction) {
        val value = target
        robot.setcontextbean(keyofWorkingTarget, value)
    }

    fun clearWorkingTarget(robot: SmartAgv2403) {
        fun _log(msg: Any) = info(robot.robotId, "clearWorkingTarget", msg)

        // Storing 0 instead of removing the bean makes the cast in getWorkingTarget fail, which
        // reads as no target.
        robot.setcontextbean(keyofWorkingTarget, 0)
        _log("called")
    }

    fun keyofIntervalBean(key: String): String = "${this::class.java.simpleName}.interval($key)".lowercase()

    fun getIntervalSecondsBean(robot: SmartAgv2403, key: String): IntervalBean {
        val intervalbean = robot.require(keyofIntervalBean(key)) { IntervalBean(key, robot.taskid()) }
        val tid = robot.taskid()
        // Reusing the bean for a new task resets updatetime to 0, so the first interval call of
        // that task always runs its action.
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
        val bean = getIntervalSecondsBean(robot, key)
        val now = Helpers.now()
        // The action runs only when more than millis have passed since the last run; with millis =
        // 1000, a call exactly 1000 ms after the last run is skipped.
        if (now - bean.updatetime <= millis) {
            return
        }
        // The time is stamped before the action runs, so a throwing action still waits a full
        // interval before it is tried again.
        bean.updatetime = now
        action()
    }


    fun afterdispatchthen_100_toCheckNewBoxList(robot: SmartAgv2403) {
        fun _log(msg: Any) = info(robot.robotId, "afterdispatchthen_100_toCheckNewBoxList", msg)

        val task = robot.task()
        if (task.isempty() || !"ioswap".equals(task.modelCode, ignoreCase = true)) {
            return
        }

        // Any exception is logged with its stack trace cut to 500 characters and never leaves this
        // method.
        runCatching {
            val appendlist = IOSwapOrderTrackingService.getAppendList(task.taskId)
            if (appendlist.isEmpty()) {
                return
            }
            val oldlist = getBoxList(robot)
            // Boxes are matched by boxid(), so only boxes whose boxid() is absent from the current
            // list count as appended.
            val oldset = oldlist.map { it.boxid() }.toSet()
            val nowboxlist = IOSwapDataService.instance().loadboxlist(task.taskId)
            // An empty reload is taken as a load failure rather than an empty order, so nothing is
            // appended.
            if (nowboxlist.isEmpty()) {
                _log("WARNING: failed loading nowboxlist")
                return
            }
            val newlist = nowboxlist.filter { it.boxid() !in oldset }
            if (newlist.isEmpty()) {
                return
            }
            _log("newlist=${newlist.map { it.boxid() }}")

            toAppendNewBoxList(robot, newlist)
        }.onFailure { e ->
            _log("WARNING: ${e.stackTraceToString().take(500)}")
        }
        return
    }

}
