/*
 * Guards box take and put commands against two forklifts working back to back. Before-take and
 * before-put events both go through handleBoxEvent into handleTakeOrPut. That method finds the
 * scene's protection area, compares the request with every other robot's stored lock, and then
 * either cancels the event or stores a new lock for this robot. The lockedSpaces map is shared
 * between the event handlers and a five-second timer, which drops every lock whose isValid is
 * false. Both the hooks and the timer are set up in afterRunThen_100_toHookEvents, so no event is
 * checked before it runs.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule106

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforePuttingBoxEvent
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension.format
import com.galsatec.common.timer.TimerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * ================================================================================================
 * 背靠背叉车货叉碰撞防护服务（Rule #106）
 * ================================================================================================
 *
 * 【防护目标】
 * 监控收发机叉车的取货/放货行为。当检测到两个不同叉车同时操作对面货位（靠近同侧列/行）时，
 * 取消后来者的 Take/PutBox 动作，防止碰撞事故。
 *
 * 【核心算法简述】
 * 1. 每次取货/放货时，在保护区域的由过滤后得到的"防撞位置" (x,y,h) 处设置「锁定区域」
 * 2. 锁定区域安全时长由保护区域配置决定（默认 20 秒，可配置）
 * 3. 当任意时刻新的取货/放货发生时，检查是否存在其它叉车的有效锁定
 * 4. 若线性距离在最小阈值内但沿垂直方向在最大阈值内，且高度在阈值内，且叉车方向不同 → 碰撞
 * 5. 符合碰撞条件则取消事件
 * 6. 定时任务（5秒）清理已过期且任务号不再是该叉车当前最大任务号的锁定
 *
 * 【规则约束】
 * - x 和 y 同时在对面货位附近时才需要防护
 * - 两个不同的叉车
 * - 高度约束必须同时满足
 *
 * 【距离计算规则】
 * - 同一列（对面）：x 接近（≤ xyMinThreshold）时，比较 y 是否在 [0, xyMaxThreshold] 内
 * - 同一行（跟前后位置货架）：y 接近（≤ xyMinThreshold）时，比较 x 是否在 [0, xyMaxThreshold] 内
 * ================================================================================================
 */
object Rule106BackToBackForkProtectionService : Runnable {
    private val runflag = AtomicBoolean(false)

    /** 当前已锁定的保护区域列表，key = robotId */
    private val lockedSpaces = ConcurrentHashMap<Long, LockedSpace>()

    /**
     * One robot's claim on a shelf position. Because the map holds one entry per robotId, a new
     * lock for the same robot replaces the old one.
     */
    private data class LockedSpace(
        val robotId: Long,
        /** 加锁时的任务号 */
        val taskNo: Long,
        val x: Double,
        val y: Double,
        val h: Double,
        val dir: Int,
        /** 此保护区域的安全窗口时长（秒），决定 createTime + 此时长即为过期时间点 */
        val safeWindowSeconds: Long,
        val createTimeNanos: Long,
    ) {
        // Within the window a lock is always valid. After it, the lock stays valid only while its
        // taskNo equals the largest of the robot's chassis task, lift task and last history
        // command task numbers. Example: with safeSeconds 20, created at t=0 and checked at t=25,
        // chasTaskNo 7, liftTaskNo null and last history 9 give a max of 9, so a lock with taskNo
        // 7 is invalid.
        val isValid: Boolean
            get() {
                // 过期时间点
                val t0 = createTimeNanos + TimeUnit.SECONDS.toNanos(safeWindowSeconds)
                val t = Helpers.nanos()
                if (t0 > t) return true
                else {
                    // 考虑下taskNo作废的情况，比如叉车current、lifttask、his_fifo.last的最大的Taskno 都小于当前的taskno说明就不再运行了。
                    val robot = RobotLsmService[robotId] ?: return false
                    val cs1 = robot.robotstate()
                    val ct = cs1.chasTaskNo
                    val lt = cs1.liftTaskNo
                    val log2 = robot.historycmdlist().tail()
                    val dt = log2?.cmd?.taskNo
                    // listOfNotNull drops absent numbers; if all three are null, max is null and
                    // the lock is invalid, as it is when the robot is unknown.
                    val noes = listOfNotNull(ct, lt, dt)
                    val max = noes.maxOrNull()
                    if (max != null) return taskNo == max
                    return false
                }
            }
    }

    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)

    /** 记录与此机器人相关的日志到 InfluxDB */
    fun log(robotId: Long, method: String, msg: Any?) = InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)

    /** 记录系统级日志（非机器人相关） */
    fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)

    override fun run() {
        // compareAndSet lets only the first call raise afterRun; repeated calls return without
        // doing anything.
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    /** 服务启动后，订阅所有必要的监听 */
    fun afterRunThen_100_toHookEvents() {
        // Takes and puts share one checker and one lock map, so a take can block a put and the
        // other way round.
        EventBusService.hook(BeforeTakingBoxEvent::class, this::onTakingBox)
        EventBusService.hook(BeforePuttingBoxEvent::class, this::onPuttingBox)

        // 每 5 秒清理过期的锁定区域，防止内存泄漏和误判
        TimerService.timer(TimeUnit.SECONDS.toMillis(5)) {
            // Within this service, this is the only place where locks are removed; without it,
            // expired locks of idle robots would stay in the map.
            cleanExpiredLocks()
            true
        }
    }

    /**
     * ---------------------------------------------------------------
     * 【监听入口 1】取货事件 —— 叉车取货前触发碰撞检测
     * 【监听入口 2】放货事件 —— 叉车放货前触发碰撞检测
     * ---------------------------------------------------------------
     */
    internal fun onTakingBox(e: BeforeTakingBoxEvent) = run { handleBoxEvent(e, "onTakingBox") }
    internal fun onPuttingBox(e: BeforePuttingBoxEvent) = run { handleBoxEvent(e, "onPuttingBox") }

    /**
     * Takes Any so both event types share one entry point. Each branch passes the command's shelf
     * position, orientation and task number, plus a lambda that sets cancelled on that same event.
     * Other types are ignored.
     */
    private fun handleBoxEvent(e: Any, method: String) {
        when (e) {
            is BeforeTakingBoxEvent -> handleTakeOrPut(e.robot, e.cmd.shelvePositionX, e.cmd.shelvePositionY, e.cmd.shelvePositionZ, e.cmd.shelveOrientation, e.cmd.taskNo, { e.cancelled = true }, method)
            is BeforePuttingBoxEvent -> handleTakeOrPut(e.robot, e.cmd.shelvePositionX, e.cmd.shelvePositionY, e.cmd.shelvePositionZ, e.cmd.shelveOrientation, e.cmd.taskNo, { e.cancelled = true }, method)
            else -> return
        }
    }

    /**
     * =====================================================================
     * 核心碰撞检测逻辑
     * =====================================================================
     *
     * 【算法流程】
     * 1. 查找当前位置匹配的保护区域（x,y,h 在区域内为优先）
     * 2. 遍历所有其它叉车的锁定区域，逐个相交性检测：
     *    - 若 deltaX ≤ minT 且 deltaY≤maxT → 同列关系
     *    - 若 deltaY ≤ minT 且 deltaX≤maxT → 同行关系
     *    - 高度差 ≤ hThreshold
     *    - 叉车方向不同（dir1≠dir2）
     * 3. 以上三个条件同时满足才算碰撞
     * 4. 无碰撞则记录新锁定，有碰撞则取消事件
     */
    private fun handleTakeOrPut(
        robot: SmartAgv2403, x: Double, y: Double, z: Double, dir: Int, taskNo: Long,
        eventCancelledSetter: () -> Unit,
        method: String,
    ) {

        fun log(msg: Any?) = logHandle(robot, method, taskNo, msg)
        log(">>> Trying to ${if (method == "onTakingBox") "take" else "put"} box at (${x.format(3)}, ${y.format(3)}, ${z.format(3)})")


        // 1. 找到包含当前位置的保护区域
        val rule = Rule106BackToBackForkProtection.cachedlist.bysceneid(robot.info.sceneId).firstOrNull()
        // Only the first rule for the robot's scene is used; without one, nothing is checked and
        // no lock is stored.
        if (rule == null) {
            log("SKIP: no rule106 config for scene=${robot.info.sceneId}")
            return
        }

        // x,y,h 都必须在同一保护区域内
        val matchedSpace = rule.items.firstOrNull {
            // The area must cover (x, y), and z must lie in the inclusive band from h0 to h1. The
            // first matching item wins, and its thresholds apply to every comparison below,
            // including those against locks taken in other areas.
            val shouldTrigger = it.area.covers(x, y) && z <= it.h1 && it.h0 <= z
            shouldTrigger
        }
        if (matchedSpace == null) {
            log("SKIP: position ($x,$y,$z) not in any protected area")
            return
        }


        // 2. 检查是否与其他叉车冲突（背靠背碰撞判定）
        for ((_, locked) in lockedSpaces) {
            // 跳过自身（同一叉车的多次操作不需要防护）
            val robotidsame = locked.robotId == robot.robotId
            if (robotidsame) continue

            // 计算两个位置的坐标差值
            val dx = abs(locked.x - x)  // x方向差（三维/投影大致X轴方向）
            val dy = abs(locked.y - y)
            val dh = abs(locked.h - z)

            val minT = matchedSpace.xyMinThreshold
            val maxT = matchedSpace.xyMaxThreshold
            val hMax = matchedSpace.hThreshold

            // 三个必要条件：
            val xEqual = dx <= minT   // 同一列（x 非常接近）
            val yEqual = dy <= minT   // 同一行（y 非常接近）

            val xNear = dx <= maxT    // x 在更大范围内
            val yNear = dy <= maxT    // y 在更大范围内

            val dirNotEqual = dir != locked.dir             // 方向不同
            val hEqual = dh <= hMax             // 高度相近

            // 碰撞条件：(同列 且 y在更大范围内) 或 (同行 且 x在更大范围内)
            val isConflict = ((xEqual && yNear) || (yEqual && xNear)) && dirNotEqual && hEqual

            // Geometry is tested first, so isValid and its robot lookups only run for a lock that
            // would conflict. Example with the default thresholds: a lock at (2.00, 5.00, 1.00)
            // and a request at (2.05, 6.20, 1.10) give dx 0.05 ≤ 0.1, dy 1.20 ≤ 1.5 and dh 0.10 ≤
            // 0.3. With different orientations and a valid lock, the event is cancelled.
            if (isConflict && locked.isValid) {
                log("CONFLICT with ${locked.robotId}:${locked.taskNo} → CANCELED: "
                        + "xEqual=$xEqual yEqual=$yEqual xNear=$xNear yNear=$yNear dirNotEqual=$dirNotEqual hEqual=$hEqual")
                eventCancelledSetter()
                // Stops at the first conflict and leaves the cancelled robot's earlier lock, if
                // any, unchanged.
                return
            }
        }

        // 3. 无碰撞，记录新的锁定区域（安全时间窗口）
        val newLock = LockedSpace(robot.robotId, taskNo, x, y, z, dir, matchedSpace.safeSeconds, Helpers.nanos())
        // Overwrites any previous lock of this robot, so each robot holds at most one lock, and
        // its safe window restarts from now.
        lockedSpaces[robot.robotId] = newLock

        log("LOCK ACQUIRED")
    }

    /**
     * =====================================================================
     * 🧹 定时清理：每 5 秒检查所有锁定区域的有效性
     * =====================================================================
     * 失效条件（同时满足）：
     *   1. LOCK 已超过安全时长（默认 20 秒）— 超过 createTime + safeSeconds
     *   2. LOCK 对应的 taskNo 已不是该机器人的活跃任务（或机器人不存在）
     */
    fun cleanExpiredLocks() {
        logClean("${lockedSpaces.size} locks")
        // A Throwable raised while evaluating isValid ends this pass and is only logged; the next
        // timer tick tries again.
        try {
            // 使用 entries.removeIf 安全地遍历并删除失效项
            lockedSpaces.entries.removeIf { (_, locked) -> !locked.isValid }

        } catch (ex: Throwable) {
            logClean("WARNING " + ex.message)
        }
    }

    /** 记录处理相关的日志（包含机器人、方法、任务号） */
    private fun logHandle(robot: SmartAgv2403, method: String, taskNo: Long, msg: Any?) {
        // The method name and task number together form the log's method field, so entries group
        // by handler and task.
        log(robot.robotId, "$method $taskNo", msg)
    }
    /** 记录清理相关的日志 */
    private fun logClean(msg: Any?) {
        log("cleanExpiredLocks", msg)
    }
}
