package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.PlanningMode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.domain.store.TaskLogStore
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.BlockerSet
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.agvserver.server.rcs.event.RobotCreatedEvent
import com.galsatec.agvserver.server.rcs.model.DualCheckOfflineMarker
import com.galsatec.agvserver.server.rcs.model.GoalLog
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.model.TaskStackEntry
import com.galsatec.agvserver.server.rcs.schedule.MergedPath
import com.galsatec.agvserver.server.rcs.service.planning.PathUser
import com.galsatec.agvserver.server.rcs.service.planning.PlanningContext
import com.galsatec.agvserver.server.staticrules.rules.Rect2D
import com.galsatec.common.collections.IStack
import com.galsatec.common.collections.QueuedMap
import com.galsatec.common.strings.DoubleExtension
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

class SmartAgv2403: Runnable {

    @Volatile
    private var info: RobotInfo

    private var bRunFlag = false

    private val outertaskstack: IStack<TaskStackEntry>

    private val innertaskstack: IStack<TaskStackEntry>

    private val actorqueue: Queue<Runnable>

    private var mCollisionManager: ICollisionManager

    @Volatile
    private var mTaskErrorCode = 0

    private val offlinemarker: DualCheckOfflineMarker

    @Volatile
    private var frompos: PointModel

    @Volatile
    private var fromangle = 0.0

    @Volatile
    private var frompostime = 0L

    private val contextbeans: ConcurrentHashMap<String, Any>

    private var mSceneReloadTime = 0L

    private val pathuser: PathUser

    private val blockerset: BlockerSet

    private val mBoundsList: SizeLimitedQueue<Pair<String, Rect2D>>

    private val goallogs: SizeLimitedLinkedQueue<GoalLog>

    fun delContextBean(key: String) {
        // Keys are stored lower-cased, so removal lower-cases too to match regardless of the
        // caller's case.
        this.contextbeans.remove(key.lowercase())
    }

    fun taskentry(): TaskStackEntry? =
        synchronized(this.outertaskstack) {
            if (this.outertaskstack.isempty()) null else this.outertaskstack.head()
        }

    fun innertaskentry(): TaskStackEntry? =
        synchronized(this.innertaskstack) {
            if (this.innertaskstack.isempty()) null else this.innertaskstack.head()
        }

    fun task(): TaskInfo = this.taskentry()?.taskinfo ?: TaskInfo.empty

    fun taskid(): Long = this.task().taskId

    /**
     * A task counts as broken only when a real id (above zero) is on the stack but the task
     * service no longer reports it as processing.
     */
    fun istaskbroken(): Boolean = this.taskid().let { it > 0L && !TaskInfoService.istaskprocessing(it) }

    fun innertask(): TaskInfo = this.innertaskentry()?.taskinfo ?: TaskInfo.empty

    fun innertaskid(): Long = this.innertask().taskId

    /**
     * An inner task takes priority; the outer task is used only while the inner stack is empty.
     */
    fun currenttask(): TaskInfo = this.innertask().let { if (it.isempty()) this.task() else it }

    fun currenttaskid(): Long = this.currenttask().taskId

    fun tasklogs(): QueuedMap<String, Long>? {
        return if (this.currenttask().isinnertask()) this.innertaskentry()?.tasklogs else this.taskentry()?.tasklogs
    }

    fun tasklogstore(): TaskLogStore {
        val taskentry = if (this.currenttask().isinnertask()) this.innertaskentry() else this.taskentry()
        return taskentry?.tasklogstore ?: TaskLogStore.empty
    }

    fun getSceneReloadTime(): Long {
        return this.mSceneReloadTime
    }

    fun taskinstack(taskid: Long): Boolean {
        // Reads both stacks without taking their locks, unlike taskentry and innertaskentry.
        return this.outertaskstack.any { taskid == it.taskinfo.taskId } || this.innertaskstack.any { taskid == it.taskinfo.taskId }
    }

    fun onduty(): Boolean {
        return this.outertaskstack.any { it.taskinfo.bOnDuty }
    }

    fun scenemodel(): SceneModel = this.mSceneModel

    fun robotstate(): RobotState = this.robotstate

    fun chasangle(): Double = this.robotstate.chasOrientation

    fun offlinemarker(): DualCheckOfflineMarker = this.offlinemarker

    fun taskerrorcode(): Int = this.mTaskErrorCode

    fun pos(): PointModel? {
        val state = this.robotstate
        val ritem = this.mSceneModel.pointOfHeading(
            state.posX,
            state.posY,
            state.chasOrientation,
            this.info.modelId
        )
        return ritem
    }

    fun posx(): Double = this.robotstate.posX

    fun posy(): Double = this.robotstate.posY

    fun collisionmanager(): ICollisionManager = this.mCollisionManager

    fun plannedPathList(): List<PathModel> {
        return this.plannedpathlist
    }

    fun setPlannedPathList(pathList: List<PathModel>) {
        this.plannedpathlist = pathList
    }

    fun plannedPointList(): List<PointModel> {
        val ppl: List<PathModel> = this.plannedPathList()
        if (ppl.isEmpty()) {
            return emptyList()
        }
        // The current position comes first, then the first path's source and every destination;
        // repeats by point id are dropped, keeping the first occurrence. A null position is simply
        // left out.
        return listOfNotNull(this.pos(), ppl.first().src).plus(ppl.map { it.dst })
            .distinctBy { it.pointId }
    }

    fun send(action: Runnable) {
        synchronized(this.actorqueue) {
            // Actions sent after disposal are dropped silently; the check and the add share the
            // queue lock so no action slips in during disposal.
            if (!this.isDisposed()) this.actorqueue.add(action)
        }
    }

    val planningContext: PlanningContext?
        get() = this.mPlanningContext

    fun frompos(): PointModel = this.frompos

    fun fromangle(): Double = this.fromangle

    fun frompostime(): Long = this.frompostime

    fun ispowerlow(): Boolean {
        val value =
            this.robotstate.power.let { it <= this.info.chargingThreshold }
        return value
    }

    fun ispowerfull(miss: Int = 0): Boolean {
        // The sign of miss is ignored, so it always lowers the full threshold; with an end
        // threshold of 95 and miss of 3 or -3, power 92 counts as full.
        return this.robotstate.power.let { it >= this.info.chargingEndThreshold - miss.absoluteValue }
    }

    val pathUser: PathUser
        get() = this.pathuser

    fun getActualPathList(): List<PathModel> {
        return this.actualpathlist
    }

    fun mileage(): Double = this.robotstate.mileage

    fun bounds(): Rect2D {
        // Half-width and half-length, so the corners sit at plus or minus these values around the
        // centre before rotation.
        val wid = this.info.chasWidth / 2
        val len = this.info.chasLength / 2
        val angle = this.chasangle()
        val x0 = this.posx()
        val y0 = this.posy()
        val bkey = "x=${
            DoubleExtension.format(
                x0,
                2
            )
        },y=${
            DoubleExtension.format(
                y0,
                2
            )
        },w=${
            DoubleExtension.format(
                wid,
                2
            )
        },l=${
            DoubleExtension.format(
                len,
                2
            )
        },a=${DoubleExtension.format(angle, 1)}"

        // Cache hit is keyed on position and half-sizes rounded to two decimals and heading to
        // one, so poses that differ below that precision reuse one rectangle; the key is matched
        // with a linear scan of the size-limited queue.
        val item = this.mBoundsList.filter { it.first == bkey }.firstOrNull()
        if (item != null) {
            return item.second
        }

        /**
         * 上左
         */
        val pltop = doubleArrayOf(-len, wid)

        /**
         * 下左
         */
        val plbot = doubleArrayOf(-len, -wid)

        /**
         * 上右
         */
        val prtop = doubleArrayOf(len, wid)

        /**
         * 下右
         */
        val prbot = doubleArrayOf(len, -wid)
        val degree360 = PointHelper.normalize_degree_0to360(this.chasangle())
        for (it in listOf<DoubleArray>(pltop, plbot, prtop, prbot)) {
            // Headings within one degree of zero (below 1 or above 359 after normalising) skip
            // rotation, so the corners stay axis-aligned and the box is the plain chassis
            // rectangle.
            if (1.0 <= degree360 && degree360 <= 359.0) PointHelper.rotate(it, degree360)
        }
        for (it in listOf<DoubleArray>(pltop, plbot, prtop, prbot)) PointHelper.translate(
            it,
            x0,
            y0
        )

        // The result is the axis-aligned box around the four rotated corners, so for a turned
        // chassis it is larger than the chassis itself; at 45 degrees a 2 by 1 body gives a box
        // about 2.12 on each side.
        val xl = listOf(pltop, plbot, prtop, prbot).map { it.first() }
        val yl = listOf(pltop, plbot, prtop, prbot).map { it.last() }

        val rect = Rect2D().apply {
            this.x0 = xl.min()
            this.x1 = xl.max()
            this.y0 = yl.min()
            this.y1 = yl.max()
        }

        this.mBoundsList.push(bkey to rect)

        return rect
    }

    fun internalSetPassingPoint(point: PointModel, cause: String) {
        this.internalSetPassingPointLog("point=$point cause=$cause")
        this.nextPassingPoint = point
        if (point.isNotEmpty) {
            val pos = this.pos()
            if (pos == null) {
                this.internalSetPassingPointLog("WARNING pos null")
                return
            }
            // Nothing more is done when the robot already stands on the point, but the point
            // itself has still been stored above.
            if (pos.pointId == point.pointId) {
                return
            }
            // A fresh shortest path is searched only when the point is not already a destination
            // on the current passing path; otherwise the existing path is kept.
            if (this.nextPassingPath.pathList.none { it.dst.pointId == point.pointId }) {
                //计划的路径中没有找到点
                val angle = PointHelper.getP2PAngle(pos.x, pos.y, point.x, point.y)
                val paths = this.scenemodel().findShortestPath(
                    pos,
                    point,
                    angle.roundToInt(),
                    0,
                    emptySet(),
                    this@SmartAgv2403.info.canSideMove()
                )
                // When no path is found, the point stays set while the passing path keeps its
                // earlier value.
                if (paths == null || paths.isEmpty) {
                    this.internalSetPassingPointLog("WARNING none path to $point")
                    return
                }
                this.nextPassingPath = MergedPath(paths.pointList.toMutableList())
            }
        } else {
            this.nextPassingPath = MergedPath.emptyPath
        }
    }

    fun getPlanningMode(): PlanningMode {
        return this.mPlanningMode
    }

    fun setPlanningMode(mode: PlanningMode) {
        this.setPlanningModeLog(mode)
        this.mPlanningMode = mode
    }

    fun bizgoal(): PointModel? {
        // The business goal is the last logged goal; null when no goal has been logged yet or its
        // id no longer resolves in the scene.
        val pid = this.goallogs.queue().lastOrNull()?.goalid ?: return null
        return this.mSceneModel.pointOf(pid)
    }

    fun getInternalProperty(name: String): Any? {
        // Names are matched case-insensitively; unknown names give null.
        return when (name.lowercase()) {
            "innertaskstack" -> this.innertaskstack
            "outertaskstack" -> this.outertaskstack
            "goallogs" -> this.goallogs
            "blockerset" -> this.blockerset
            else -> null
        }
    }

    override fun run() {
        // Guards against a second run; the flag is neither volatile nor locked, so it only
        // prevents repeats from the same thread.
        if (bRunFlag) return
        bRunFlag = true

        // The afterRun hooks are named with numeric steps, so reset runs before scheduler
        // registration and the created event is raised last.
        this.raise("afterRun")
    }

    private fun toResetRobotState() {
        this.toResetRobotStateLog("called")

        this.raise("beforeResetRobotState")

        // Clearing the passing point also empties the passing path, so the explicit empty path
        // after it only repeats that; all route fields are reset together under the object lock.
        synchronized(this) {
            this.internalSetPassingPoint(PointModel.gEmptyPoint, "toResetRobotState 325")
            this.nextPassingPath = MergedPath.emptyPath
            this.actualpathlist = emptyList()
            this.destpoint = PointModel.gEmptyPoint
            this.setPlannedPathList(emptyList())
            this.mTaskErrorCode = 0
        }
    }

    fun afterRunThen_100_toResetLsmState() {
        this.toResetRobotState()
    }

    fun afterRunThen_110_toRegisterToScheduler() {
        this.toRegisterToScheduler()
    }

    fun afterRunThen_120_toRaiseCreatedEvent() {
        EventBusService.raise(RobotCreatedEvent(this))
    }
}
