/*
 * Decides, just before a robot's planned path is accepted, whether to hand its current task to a
 * peer robot whose own destination comes sooner along that path. run starts the service once and
 * raises "afterRun". afterRunThen_100_toHookEvents attaches onBeforePlanning to
 * BeforePlanningSuccessEvent. onBeforePlanning filters the robot and measures the path weight to
 * its own destination (w0). It then asks getDistance2FriendTask about each friend, keeps the one
 * with the smallest distance, swaps tasks and cancels the event. A per-robot queue of SwapLog
 * entries, held in a cache, throttles repeated swaps.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule94

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.BeforePlanningSuccessEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension.format
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object Rule94ForkAutoSwapBillService : Runnable {
    fun log(robotid:Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
    }
    /**
     * Guards run so that its work happens only once.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Holds the swap history per robot id; an entry is evicted after two days without being read
     * or written.
     */
    private val gSwapLogs = CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.DAYS).build<Long, SizeLimitedQueue<SwapLog>>()
    /**
     * Only tasks with one of these two model codes can be swapped, on both the robot's side and
     * the friend's side.
     */
    val gAllowedTaskModels = arrayOf(TaskModelCode.ioswap.code, TaskModelCode.batchpicking.code)

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }
    override fun run() {
        // The atomic false-to-true switch means concurrent or repeated calls raise afterRun at
        // most once.
        if (!runflag.compareAndSet(false, true)) {
            return
        }

        raise("afterRun")
    }

    /**
     * Creates an empty queue on first lookup, so callers always receive a queue and never null.
     */
    fun getSwapLogs(robotId: Long): SizeLimitedQueue<SwapLog> = gSwapLogs.get(robotId) { SizeLimitedQueue(8) }

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(BeforePlanningSuccessEvent::class, this::onBeforePlanning)
    }

    fun onBeforePlanning(e: BeforePlanningSuccessEvent) {
        val robot = e.robot
        val scene = robot.scenemodel()
        if (robot.info.maxLayer != 1) {
            logOnBeforePlanning(robot, "robot.model.maxLayer != 1")
            return
        }

        // If the scene has no rule configured, this returns without writing any log entry.
        val rule = Rule94ForkAutoSwapBill.cachedlist.bysceneid(scene.sceneid).firstOrNull() ?: return
        // Clamps the ratio, so 1.5 becomes 0.99 and 0.05 becomes 0.1; a friend's destination must
        // therefore be at least 1% shorter than the robot's own.
        val shorter_factor = rule.shorter_factor.coerceIn(0.1, 0.99)
        val pathList = e.pathlist
        if (pathList.isEmpty()) {
            logOnBeforePlanning(robot, "pathList.isEmpty")
            return
        }

        val task = robot.task()
        if (task.isempty() || task.modelCode !in gAllowedTaskModels) {
            logOnBeforePlanning(robot, "task.model invalid")
            return
        }

        if (task.dstlocid <= 0) {
            logOnBeforePlanning(robot, "task.dstlocid <= 0")
            return
        }

        val state = robot.robotstate()
        // The robot must be empty in every stack slot; any non-blank entry blocks the swap.
        if (state.stacklist().any { it.isNotBlank() }) {
            logOnBeforePlanning(robot, "return stack.isNotBlank")
            return
        }
        // Returns -1 when the destination never appears as the end of a segment in the planned
        // path.
        val w0 = getDistance2Point(pathList, task.dstlocid)
        if (w0 < 0) {
            logOnBeforePlanning(robot, "w0 < 0")
            return
        }

        val logs = getSwapLogs(robot.robotId)
        val log = logs.tail()
        // Throttle: if the latest swap log has not yet expired under seconds_limit, no new swap is
        // considered.
        if (log != null && !log.expired(rule.seconds_limit)) {
            logOnBeforePlanning(robot, "!SwapLog.expired")
            return
        }

        // With only_once, a task that has already appeared as a friend task in this robot's swap
        // logs cannot be swapped again.
        if (rule.only_once && logs.any { it.friendTask.taskId == task.taskId }) {
            logOnBeforePlanning(robot, "rule.only_once")
            return
        }

        // pick the friend whose destination lies closest along this robot's planned path
        val ft = RobotLsmService.friendsof(scene.sceneid, robot.robotId).mapNotNull {
            // Friends that fail any check yield null and are dropped before the minimum is chosen.
            getDistance2FriendTask(robot, pathList, w0, it, shorter_factor)
        }.minByOrNull { it.distance } ?: run {
            logOnBeforePlanning(robot, "none swappable friend")
            return
        }

        logOnBeforePlanning(robot, "friend=${ft.friend.robotId} task=${task.taskId}:${ft.task.taskId} w0=${w0.format(2)} w1=${ft.distance.format(2)}")
        robot.swapCurrentTask(ft.friend)
        // Set only after the swap has been made; every early return leaves the event untouched.
        e.cancelled = true
    }

    /**
     * distance is the weight along the requesting robot's path to the friend's destination, not
     * the friend's own path.
     */
    data class Distance2FriendTask(val friend: SmartAgv2403, val task: TaskInfo, val pointId: Long, val distance: Double)
    fun getDistance2FriendTask(robot: SmartAgv2403, pathList: List<PathModel>, w0: Double, friend: SmartAgv2403, shorter_factor: Double): Distance2FriendTask? {
        val t1 = friend.task()
        if (t1.isempty() || t1.modelCode !in gAllowedTaskModels) {
            logDistance2FriendTask(robot, friend, "return friend.task.modelCode")
            return null
        }

        val pointId = t1.dstlocid
        if (pointId <= 0) {
            logDistance2FriendTask(robot, friend, "return friend.dstlocid <= 0")
            return null
        }

        val state = friend.robotstate()
        if (state.stacklist().any { it.isNotBlank() }) {
            logDistance2FriendTask(robot, friend, "return friend.stack.isNotBlank")
            return null
        }

        if (friend.isOffline() || state.error() || state.notavaiable()) {
            logDistance2FriendTask(robot, friend, "return friend.state.invalid")
            return null
        }

        if (friend.dutyflag != RobotDutyFlag.UTILIZED) {
            logDistance2FriendTask(robot, friend, "return friend.dutyflag invalid")
            return null
        }

        val tid = friend.taskid()
        /**
         * Rejects a friend that has already issued a take-box or release-box command for its
         * current task.
         */
        if (friend.historycmdlist().any { it.taskid == tid && (it.cmd is TakeBoxCmd || it.cmd is ReleaseBoxCmd) }) {
            logDistance2FriendTask(robot, friend, "return friend.history.take/release")
            return null
        }

        /**
         * A point that appears only as the source of a segment passes this check but gets -1 from
         * getDistance2Point, and is then rejected below.
         */
        if (pathList.none { it.src.pointId == pointId || it.dst.pointId == pointId }) {
            logDistance2FriendTask(robot, friend, "return pathList.none pointId")
            return null
        }

        val w1 = getDistance2Point(pathList, pointId)
        if (w1 < 0) {
            logDistance2FriendTask(robot, friend, "return w1 < 0")
            return null
        }

        /**
         * With w0=100 and a factor of 0.8, the friend's destination must lie within a weight of 80
         * along this robot's path.
         */
        if (w1 > w0 * shorter_factor) {
            logDistance2FriendTask(robot, friend, "return w0=${w0.format(2)} w1=${w1.format(2)}")
            return null
        }

        /**
         * Yields 0 when the friend's position matches no planned segment or when it stands on the
         * last segment, and that rejects the friend.
         */
        val w2 = getFriendRobotWeight(friend)
        if (w2 <= 0) {
            logDistance2FriendTask(robot, friend, "return w2 <= 0")
            return null
        }

        /**
         * With w2=50 and a factor of 0.8, w1 must be at most 40, so this robot reaches the
         * destination well before the friend would.
         */
        if (w1 > w2 * shorter_factor) {
            logDistance2FriendTask(robot, friend, "return w0=${w0.format(2)} w2=${w2.format(2)}")
            return null
        }

        logDistance2FriendTask(robot, friend, "ok w0=${w0.format(2)} w1=${w1.format(2)} w2=${w2.format(2)}")
        return Distance2FriendTask(friend, t1, pointId, w1)
    }

    // summed weight of the path up to and including the segment that ends at pointId, -1 if not on the path
    fun getDistance2Point(pathList: List<PathModel>, pointId: Long): Double {
        // Example: with segment weights 3, 4 and 5, and pointId as the end of the second segment,
        // i=1 and the result is 3+4=7.
        val i = pathList.indexOfFirst { it.dst.pointId == pointId }
        if (i < 0) {
            return -1.0
        }

        return pathList.subList(0, i + 1).sumOf { it.weight }
    }

    // summed weight of the planned segments after the one the robot currently stands on
    fun getFriendRobotWeight(robot: SmartAgv2403): Double {
        val pl = robot.plannedPathList()
        val x = robot.posx()
        val y = robot.posy()
        // A position on a point shared by two segments matches the earlier segment, because
        // firstOrNull takes the first hit.
        val path = pl.firstOrNull { PointHelper.isPointInPath(it.src.x, it.src.y, it.dst.x, it.dst.y, x, y) } ?: return 0.0
        val i = pl.indexOfFirst { it === path }
        if (i < 0) {
            return 0.0
        }

        // Example: with four segments and the robot on index 1, the result sums the weights of
        // indexes 2 and 3.
        return pl.subList(i + 1, pl.size).sumOf { it.weight }
    }

    private fun logDistance2FriendTask(robot: SmartAgv2403, friend: SmartAgv2403, msg: Any?) {
        // The method label carries the friend's id and task id, so each friend's rejection reason
        // can be told apart in the robot's log.
        log(robot.robotId, "getDistance2FriendTask friend=${friend.robotId}:${friend.taskid()}", msg)
    }

    private fun logOnBeforePlanning(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "onBeforePlanning", msg)
    }
}
