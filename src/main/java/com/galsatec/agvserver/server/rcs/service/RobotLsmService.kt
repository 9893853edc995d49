/*
 * Keeps a concurrent map of SmartAgv2403 robots keyed by robot id and exposes read-only queries
 * over it. run() only raises an "afterRun" event, once, through EventHelper. The afterRunThen_
 * steps start the scene, task and robot-info services, then start two one-second timers. One timer
 * creates robots for new RobotInfoService entries and drops disposed ones; the other prints a
 * trace table of every robot. A hooked reload event re-registers an existing robot with its
 * scheduler.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.event.AfterRobotInfoReloadEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.logging.trace.TraceLogger
import com.galsatec.agvserver.server.rcs.collision.CollisionService
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.service.debug.TraceSettingService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.strings.DoubleExtension.format
import com.galsatec.common.timer.TimerService
import dnl.utils.text.table.TextTable
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * manage all *robots* and robots logger
 */
object RobotLsmService : Runnable {
    /// logging
    private fun info(m: String, e: Any?) = InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, m, e)
    /**
     * Passes this object as the event source, with the event name and any data, to EventHelper.
     */
    private fun raise(e: String, vararg data: Any) = EventHelper.raise(this, e, *data)

    /// starting
    override fun run(): Unit {
        // Once the flag is set, later calls return without raising "afterRun" again.
        if (bRunFlag) return; bRunFlag = true
        raise("afterRun")
    }

    /**
     * Starts the services one after another; each failure is caught, so a failing service does not
     * stop the ones after it.
     */
    fun afterRunThen_100_StartRelativeServices(): Unit {
        listOf<Runnable>(SceneModelService, TaskInfoService, RobotInfoService).forEach {
            logStartRelativeServices("starting ${it.javaClass.simpleName}")
            // A failure whose message is null is swallowed without any log line.
            runCatching{ it.run() }.onFailure { t -> t.message?.let { logStartRelativeServices("WARNING ${it}") } }
        }
    }

    fun afterRunThen_110_BeginCreateLsm(): Unit {
        fun logBeginCreateLsm(msg:Any) = info("BeginCreateLsm", msg)

        logBeginCreateLsm("go")
        // The flag is created once per timer and handed to every tick's launchwhenidle call, so
        // all ticks share it.
        val b: Mutable<Boolean>    = Mutable(false)
        // With iScanIntervalSeconds = 1 the period is 1000 ms; the block yields true on every
        // tick.
        TimerService.timer(TimeUnit.SECONDS.toMillis(iScanIntervalSeconds)) {
            Helpers.launchwhenidle(b) { toCreateNewRobots() }
            true
        }
    }
    private fun toCreateNewRobots(): Unit {
        fun logToCreateNewRobots(msg:Any) = info("toCreateNewRobots", msg)

        logToCreateNewRobots("go")

        // filter builds a separate map, so removing keys does not disturb the scan; removal runs
        // before creation, so a disposed robot whose id is still listed is rebuilt in the same
        // pass.
        robots.filter { it.value.isDisposed() }.keys.forEach { robots.remove(it); logToCreateNewRobots("remove robot $it") }
        RobotInfoService.all().forEach { it ->
            if (robots.containsKey(it.robotId)) return@forEach
            // The robot is stored under its id before run() is called, so queries can already find
            // it while it starts.
            val robot: SmartAgv2403 = SmartAgv2403(it)
            logToCreateNewRobots("create robot $robot")
            robots[robot.info.robotId] = robot
            robot.run()
        }
    }

    /// interfaces
    public fun any(predicate: (SmartAgv2403) -> Boolean): Boolean = robots.any { predicate(it.value) }
    public fun none(predicate: (SmartAgv2403) -> Boolean): Boolean = robots.none { predicate(it.value) }
    public fun firstOrNull(predicate: (SmartAgv2403) -> Boolean): SmartAgv2403? = robots.values.firstOrNull(predicate)
    public fun filter(predicate: (SmartAgv2403) -> Boolean): List<SmartAgv2403> = robots.values.filter(predicate)
    /**
     * Returns robots in the given scene other than the given robot; an unknown robotid simply
     * excludes nobody.
     */
    public fun friendsof(sceneid: Long, robotid: Long): List<SmartAgv2403> = filter { it.robotId != robotid && it.info.sceneId == sceneid }
    /**
     * Returns null for an id not yet created or already removed as disposed.
     */
    public operator fun get(robotId: Long): SmartAgv2403? = robots[robotId]

    /// logging locked, position state of every robots
    fun afterRunThen_200_BeginLoggingAllRobots(): Unit {
        fun logBeginLoggingAllRobots(msg: Any) = info("BeginLoggingAllRobots", msg)

        logBeginLoggingAllRobots("go")
        val b: Mutable<Boolean>    = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(iScanIntervalSeconds)) {
            Helpers.launchwhenidle(b) { toLogAllRobots() }
            true
        }
    }
    private fun toLogAllRobots() {

        // Returns null when the scene or robot state is missing, which leaves that robot out of
        // both the influx log and the table.
        fun toGetRobotStateString(time: String, r: SmartAgv2403): List<Any>? {
            val scene = SceneModelService[r.info.sceneId] ?: return null
            val state = r.robotstate ?: return null
            // locks
            val cm = CollisionService.of(r.info.sceneId)
            val shape = cm.getLockingShape(r.info.robotId, CollisionService.gDefaultZone)
            // Lists the ids of points covered by the robot's locking shape, skipping points whose
            // locationFlag is set; without a shape the list is empty.
            val locks = when(shape) {
                null -> emptyList()
                else -> cm.getCoveredPoints(scene, shape).filter { !it.locationFlag }.map { it.pointId }
            }

            // The ten fixed columns follow the first ten title headers in the same order.
            val list = mutableListOf<Any>(
                "trace",
                time,
                r.info.robotId,
                r.info.robotName ?: "-",
                "scene${r.info.sceneId}",
                r.currenttaskid(),
                r.priority(),
                state.posX.format(3),
                state.posY.format(3),
                state.chasOrientation.format(1)
            )
            // Optional columns are appended in title order so each value stays under its header.
            if (TraceSettingService.enabled("position")) {
                list.add(r.pos()?.pointId ?: 0L)
                list.add(r.nextPassingPoint().pointId)
                list.add(r.destPointID())
            }
            if (TraceSettingService.enabled("avoid")) {
                // The avoid column always shows "N".
                list.add("N")
            }
            if (TraceSettingService.enabled("locks")) {
                list.add(locks)
            }
            if (TraceSettingService.enabled("stacks")) {
                list.add(state.stackingState ?: "[]")
            }
            if (TraceSettingService.enabled("state")) {
                list.add("${state.chasStateFlag}/${state.liftStateFlag}")
            }
            if (TraceSettingService.enabled("collision")) {
                // getcollisionarea prints "null" when the robot holds no locking shape.
                list.add(shape.getcollisionarea())
            }
            list.add(state.linearSpeed.format(3))
            list.add(state.angularSpeed.format(3))
            list.add(r.dutyflag.name)
            // Forward wins over backward, backward over rotating; '0' means none of them.
            list.add(when {
                r.isforwardmoving() -> 'f'
                r.isbackwardmoving() -> 'b'
                r.isrotating() -> 'r'
                else -> '0'
            })
            return list
        }

        val time = LocalDateTime.now().format(mTimeLogFmt)
        val title = mutableListOf(
            "trace",
            time,
            "robot",
            "name",
            "scene",
            "task",
            "priority",
            "x",
            "y",
            "angle",
            "pos",
            "next",
            "dest",
            "avoid",
            "locks",
            "stacks",
            "state",
            "collision",
            "xspeed",
            "zspeed",
            "duty",
            "moving"
        )

        // The three position columns share the "position" setting, so they are removed by hand
        // rather than by their own names.
        if (!TraceSettingService.enabled("position")) {
            title.remove("pos")
            title.remove("next")
            title.remove("dest")
        }
        title.removeIf { !TraceSettingService.enabled(it) }


        val logs = mutableListOf<Array<Any>>()
        // The key is a string, e.g. scene 1 with priority 5 gives "10001/5", so rows group by
        // scene and then order by priority text.
        robots.values.sortedBy { "${it.info.sceneId + 10000}/${it.priority()}" }
        .forEach {
            val list = toGetRobotStateString(time, it)
            if (list != null) {
                val os = list.toTypedArray()
                // Each row is also written to the influx trace table as its list text.
                InfluxLogger.log(InfluxTable.trace, 0, "", "", os.asList().toString())
                logs.add(os)
            }
        }

        val tt = TextTable(title.toTypedArray(), logs.toTypedArray())
        // The PrintStream is closed before toByteArray, so everything it buffered reaches the byte
        // stream first.
        val str = ByteArrayOutputStream().use {
            PrintStream(it).use { tt.printTable(it, 0) }
            it.toByteArray().toString(Charsets.UTF_8)
        }
        logToLogAllRobots("robot list:\n${str}")
    }
    /// events
    fun afterRunThen_300_toHookEvents() {
        // robot info reloaded -> re-register to scheduler
        EventBusService.hook(AfterRobotInfoReloadEvent::class, this::handleAfterRobotInfoReloadEvent)
    }
    /**
     * Only re-registers a robot already in the map; an unknown id is logged as a warning and
     * nothing is created here.
     */
    fun handleAfterRobotInfoReloadEvent(e: AfterRobotInfoReloadEvent) {
        fun logHandleAfterRobotInfoReloadEvent(msg: Any) = info(::handleAfterRobotInfoReloadEvent.name, msg)

        val robotid = e.info.robotId
        get(robotid)?.apply { toRegisterToScheduler() } ?: logHandleAfterRobotInfoReloadEvent("WARNING : robotid=${robotid} not found")
    }

    /// 	private

    private fun logStartRelativeServices(msg: Any) = info("StartRelativeServices", msg)
    private fun logToLogAllRobots(msg: Any) = TraceLogger.info(this, "toLogAllRobots", msg)


    /**
     * Formats the shape's area to three decimals, or "null" when there is no shape.
     */
    private fun IShape?.getcollisionarea() = when(this) {
        null -> "null"
        else -> area().format(3)
    }

    /**
     * Start guard checked and set by run().
     */
    private var bRunFlag: Boolean = false
    private const val iScanIntervalSeconds: Long = 1

    /**
     * Shared by the timer passes and the query methods; a ConcurrentHashMap allows iteration while
     * entries are added or removed.
     */
    private val robots: MutableMap<Long,SmartAgv2403> = ConcurrentHashMap()
    /**
     * Timestamps go down to whole seconds.
     */
    private val mTimeLogFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
}
