package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.PlanningMode
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterDutyFlagChangedEvent
import com.galsatec.agvserver.server.event.AfterRobotOfflineEvent
import com.galsatec.agvserver.server.event.BeforeMainEventLoopEvent
import com.galsatec.agvserver.server.event.FireAlarmEventLoop
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.collision.BlockerSet
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.agvserver.server.rcs.event.AfterSyncRobotStateEvent
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.event.GoAroundEventLoop
import com.galsatec.agvserver.server.rcs.model.DualCheckOfflineMarker
import com.galsatec.agvserver.server.rcs.model.GoalLog
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.RCSCmdLog
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.model.TaskStackEntry
import com.galsatec.agvserver.server.rcs.schedule.MergedPath
import com.galsatec.agvserver.server.rcs.service.debug.RobotDebugService
import com.galsatec.agvserver.server.rcs.service.planning.PathUser
import com.galsatec.agvserver.server.rcs.service.planning.PlanningContext
import com.galsatec.agvserver.server.rcs.service.planning.PlanningLog
import com.galsatec.agvserver.server.staticrules.ForcedPriority
import com.galsatec.agvserver.server.staticrules.rules.Rect2D
import com.galsatec.common.Helpers
import com.galsatec.common.collections.ConcurrentLinkedList
import com.galsatec.common.collections.IStack
import com.galsatec.common.eventing.EventHelper

import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class SmartAgv2403 (info: RobotInfo) : Runnable{
    companion object {
        val MIN_CMD_RUN_MILLIS : Long = RCSEnv.RCS_MIN_CMD_RUN_MILLIS
        /**
         * Linear speed below this counts as stopped.
         */
        private const val SOFTSTOP_LINEAR_SPEED_EPS : Double = 0.02
        /**
         * Angular speed below this counts as stopped.
         */
        private const val SOFTSTOP_ANGULAR_SPEED_EPS : Double = 1.0

        val gDefaultZone = CollisionLayers.DefaultLayer.no
        val gSpecialZone  = CollisionLayers.EscapeLayer.no

    }
    @Volatile var info : RobotInfo = info

    val robotId : Long = info.robotId
    /**
     * For example robot 7 gets the name "SmartAgv2403.7".
     */
    val name = "${this::class.java.simpleName}.${robotId}"

    /**
     * The initial state already carries this robot's id, so readers never see a state without one
     * before the first sync.
     */
    private val _robotState : AtomicReference<RobotState> = AtomicReference(RobotState().apply { this.robotId = this@SmartAgv2403.robotId })
    var robotstate : RobotState
        get() = _robotState.get()
        set(value) = _robotState.set(value)



    //logging flags
    val loggingflags = LoggingFlags()

    //event loop
    val DEFAULT_EVENT_LOOP = DefaultEventLoop(this)
    val GOAROUND_EVENT_LOOP = GoAroundEventLoop(this)
    val FIREALARM_EVENT_LOOP = FireAlarmEventLoop(this)


    //event
    val gRobotOfflineEvent = AfterRobotOfflineEvent(this)
    private val gAfterSyncRobotStateEvent = AfterSyncRobotStateEvent(this)
    private val gBeforeMainEventLoopEvent = BeforeMainEventLoopEvent(this)

    //run flag
    private var bRunFlag = false

    private val _requiredDisposing = AtomicBoolean(false)
    private val _disposed = AtomicBoolean(false)
    /**
     * An empty string means no session is bound.
     */
    private val _webSocketSession = AtomicReference("")


    /**
     * Thread-safe queues and stacks, so other threads can add tasks while the loop reads them.
     */
    private val pendingtasklist : Queue<TaskInfo> = ConcurrentLinkedQueue<TaskInfo>()
    private val outertaskstack : IStack<TaskStackEntry> = ConcurrentLinkedList<TaskStackEntry>()
    private val innertaskstack : IStack<TaskStackEntry> = ConcurrentLinkedList<TaskStackEntry>()
    /**
     * The empty point marks "none" instead of null.
     */
    private val _nextPassingPoint = AtomicReference(PointModel.gEmptyPoint)
    //下一个通过点的路径
    private val _nextPassingPath = AtomicReference(MergedPath.emptyPath)
    private val _destPoint = AtomicReference(PointModel.gEmptyPoint)
    private val _plannedPathList = AtomicReference(listOf<PathModel>())
    private val _actualPathList = AtomicReference(listOf<PathModel>())

    private var nextPassingPoint : PointModel
        get() = _nextPassingPoint.get()
        set(value) = _nextPassingPoint.set(value)
    private var nextPassingPath : MergedPath
        get() = _nextPassingPath.get()
        set(value) = _nextPassingPath.set(value)
    private var destpoint : PointModel
        get() = _destPoint.get()
        set(value) = _destPoint.set(value)
    private var plannedpathlist : List<PathModel>
        get() = _plannedPathList.get()
        set(value) = _plannedPathList.set(value)
    private var actualpathlist : List<PathModel>
        get() = _actualPathList.get()
        set(value) = _actualPathList.set(value)

    /**
     * Gate state is replaced as a whole object, so readers never see one field updated without the
     * other.
     */
    private val _cmdGateState = AtomicReference(CmdGateState(0, 0L))
    private var cmdGateState : CmdGateState
        get() = _cmdGateState.get()
        set(value) = _cmdGateState.set(value)
    private val snarray = LongArray(1)
    /**
     * Runnables queued here for the robot's own loop to run.
     */
    private val actorqueue : Queue<Runnable> = ConcurrentLinkedQueue<Runnable>()

    /**
     * Starts as the empty manager, so calls are valid before a real one is set.
     */
    private var mCollisionManager : ICollisionManager = ICollisionManager.empty
    @Volatile private var mTaskErrorCode : Int = 0 //error code for task.


    /**
     * The marker is built with 3000; it is the value DualCheckOfflineMarker uses for its offline
     * check.
     */
    private val offlinemarker  = DualCheckOfflineMarker(3000)




    /**
     * Keeps at most the latest 1024 command logs in memory.
     */
    private val chascmdlog = SizeLimitedQueue<RCSCmdLog>(1024)
    @Volatile
    private var frompos = PointModel.gEmptyPoint
    @Volatile
    private var fromangle = 0.0
    @Volatile
    private var frompostime = 0L


    private val _sceneModel = AtomicReference(SceneModel.empty)
    private val _dutyflag = AtomicReference(RobotDutyFlag.IGNORED)
    var dutyflag  : RobotDutyFlag
        get() = _dutyflag.get()
        set(value) {
            // Swaps in the new value atomically so that exactly one caller sees the old value and
            // raises the event.
            val oldValue = _dutyflag.getAndUpdate { value }
            // The event is raised only on a real change; setting the same flag again stays silent.
            if(oldValue != value) EventBusService.raise(AfterDutyFlagChangedEvent(target = this, oldValue = oldValue, newValue = value))
        }
    private val _planningContext = AtomicReference<PlanningContext?>(null)


    private val contextbeans = ConcurrentHashMap<String, Any>()
    /**
     * Returns the bean cached under the lower-cased name, building and storing it on first use;
     * the lock keeps two callers from both running the builder for the same name.
     */
    fun <T : Any> require(beanname : String, builder : () -> T) : T {
        // Names are case-insensitive: "Foo" and "foo" share one entry here and in
        // getcontextbean/setcontextbean.
        val lowername = beanname.lowercase()
        synchronized(contextbeans){
            @Suppress("UNCHECKED_CAST")
            var bean = contextbeans[lowername] as? T
            if(bean != null) return bean
            // If the builder throws, nothing is stored and the next call tries again.
            bean = builder.invoke()
            contextbeans[lowername] = bean as Any
            return bean
        }
    }
    fun getcontextbean(key : String) = contextbeans[key.lowercase()]
    fun setcontextbean(key : String, value : Any) { contextbeans[key.lowercase()] = value }

    private var mSceneModel: SceneModel
        get() = _sceneModel.get()
        set(value) = _sceneModel.set(value)

    private var mSceneReloadTime : Long = Helpers.now()


    private var mPlanningContext : PlanningContext?
        get() = _planningContext.get()
        set(value) { _planningContext.set(value) }



    private val _planningMode = AtomicReference(PlanningMode.DEFAULT)
    private var mPlanningMode : PlanningMode //规划插件模式
        get() = _planningMode.get()
        set(value) { _planningMode.set(value)  }


    /**
     * The lambdas read current state on each call, so PathUser sees later changes to robotstate,
     * cmdGateState and info without being rebuilt.
     */
    private val pathuser  =  PathUser(robotId, { robotstate.liftState ?: false}, {cmdGateState.lastCmdRcsId ==robotId }, {this.info.chasLength }, {this.info.radarLength } )
    private val blockerset = BlockerSet()




    /**
     * @param msg : log message
     *  逻辑:
     *  以机器人方法名为MeasurePoint写入influxdb
     *  同时写入RobotDebugService 日志
     */
    private fun log(method : String, msg : Any = "invoked") {
        // Each entry goes to two places: InfluxDB under the class name and method, and the debug
        // log under "ClassName.method".
        log(robotId, method, msg)
        val k = "${this::class.java.simpleName}.$method"
        RobotDebugService.log(robotId, k, msg)
    }
    private fun log(robotid : Long, method : String, msg : Any = "invoked") {
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
    }

    fun raise (e : String, vararg args : Any?) { EventHelper.raise(this, e, *args) }

    val create_time_nanos = Helpers.nanos()
    /**
     * Keeps at most 32 named bounds.
     */
    private val mBoundsList = SizeLimitedQueue<Pair<String, Rect2D>>(32)
    /**
     * Orders tasks by task type first, then by chasTaskNo within the same type.
     */
    private val gTaskBindingComparator: Comparator<TaskInfo> = compareBy<TaskInfo>{ it.tasktype}.thenBy { it.chasTaskNo}
    /**
     * Holds status codes as Long, so lookups must pass Long values; an Int code never matches.
     */
    private val gBindableBillStatusSet = listOf(TaskStatus.waiting, TaskStatus.scheduling, TaskStatus.processing, TaskStatus.paused).map{ it.code.toLong() }.toSet()


    /**
     * -1 means no task number has been checked yet.
     */
    @Volatile private var lastcheckedchastaskno : Long = -1
    @Volatile private var lastcheckedlifttaskno : Long = -1
    @Volatile private var lastLockedPaths : List<Long> = listOf()


    //修中任务优先级， 货道任务 -> 提升机过程 -> 普通移动
    @Volatile private var prioritylevel: Int = TaskPriorityCode.invalid.code

    /**
     * Asks for disposal; disposedFlag records that disposal has finished.
     */
    var requiredDisposing : Boolean
        get() = _requiredDisposing.get()
        set(value) = _requiredDisposing.set(value)
    /**
     * Read-only view of requiredDisposing.
     */
    val isRequireDisposing : Boolean
        get() = requiredDisposing
    var disposedFlag : Boolean
        get() = _disposed.get()
        set(value) =_disposed.set(value)
    var webSocketSession : String
        get() = _webSocketSession.get()
        set(value) = _webSocketSession.set(value)

    /**
     * Keeps at most 128 goal logs.
     */
    private val goallogs = SizeLimitedLinkedQueue<GoalLog>(128)

    private val oldPlanResueCounter = AtomicInteger(0)
    private val logDisabledPathCounter = AtomicInteger(0)
    @Volatile private var forcedpriority : ForcedPriority? = null

    /**
     * Keeps at most 8 planning logs.
     */
    private val planLogs = SizeLimitedQueue<PlanningLog>(8)

}
