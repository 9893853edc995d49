/*
 * Enforces a fire alarm rule on the robots of a scene. While a scene's fire flag is set, work and
 * motion events for its robots are cancelled unless the robot is already in FIREALARM planning
 * mode. Robots are moved between DEFAULT and FIREALARM mode as their state syncs and when they
 * register. run() checks the enable switch once and raises "afterRun"; the afterRunThen_ methods
 * start the parking planner and hook every handler on the event bus. onFireAlarmNotified keeps the
 * scene flag and per-scene alarm logs. Each cancellation is recorded in a per-robot cancel log,
 * and toSwitchFireAlarmPlanningMode reads that log back to decide whether a busy robot has really
 * stopped.
 */
package com.galsatec.agvserver.server.firealarm

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.PlanningMode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterFireAlarmNotifiedEvent
import com.galsatec.agvserver.server.event.AfterFireAlarmRaisedEvent
import com.galsatec.agvserver.server.event.BeforeBatchPuttingEvent
import com.galsatec.agvserver.server.event.BeforeBatchTakingEvent
import com.galsatec.agvserver.server.event.BeforeChasRotateEvent
import com.galsatec.agvserver.server.event.BeforeRegisterRobotToSchedulerEvent
import com.galsatec.agvserver.server.event.ICancelable
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestBatchPuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestBatchTakingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestPuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestTakingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeTakingEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.AfterSyncRobotStateEvent
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object FireAlarmService: Runnable {
    /**
     * Robot id 0 is the "no robot" default, so such calls go to the root table under id 0; any
     * other id goes to the robot table under that id.
     */
    fun log(method: String, msg: Any?, robotid: Long=0) {
        if (robotid == 0L) {
            InfluxLogger.log(InfluxTable.root, 0L, javaClass.simpleName, method, msg)
        } else {
            InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
        }
    }
    /**
     * Set by the first run() call and never reset, so later calls return at once even if the first
     * one found the service disabled.
     */
    private val runflag = AtomicBoolean(false)
    fun raise(e: String, vararg args:Any?) {
        EventHelper.raise(this, e, *args)
    }
    /**
     * Recent cancellations per robot id, each queue created with a limit of 100; a robot's queue
     * is dropped after an hour without access and recreated empty on the next read.
     */
    private val gCancelLogs: Cache<Long, SizeLimitedQueue<CancelLog>> =
        CacheBuilder.newBuilder()
            .expireAfterAccess(1L, TimeUnit.HOURS)
            .build()
    /**
     * Guava's get-with-loader creates the queue on first use, so callers never receive null.
     */
    public fun getCancelLogs(robotid: Long): SizeLimitedQueue<CancelLog> {
        return gCancelLogs.get(robotid) {
            SizeLimitedQueue<CancelLog>(100)
        }
    }
    /**
     * Alarm raises per scene id, each queue limited to 100 entries, kept until seven days pass
     * without access.
     */
    private val gAlarmLogs: Cache<Long, SizeLimitedQueue<AlarmLog>> =
        CacheBuilder.newBuilder()
            .expireAfterAccess(7L, TimeUnit.DAYS)
            .build()
    public fun getAlarmLogs(sceneId: Long): SizeLimitedQueue<AlarmLog> {
        return gAlarmLogs.get(sceneId) {
            SizeLimitedQueue<AlarmLog>(100)
        }
    }
    /**
     * The switch is looked up under the simple class name, "FireAlarmService".
     */
    public fun enabled(): Boolean {
        return RCSEnv.enabled(this.javaClass.simpleName)
    }
    override fun run() {
        // compareAndSet lets exactly one caller through, even when run() is called concurrently.
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        val enableFlag = this.enabled()
        run_log("enabled=" + enableFlag)
        if (!enableFlag) {
            return
        }
        // Raised through EventHelper with this object as the source.
        raise("afterRun")
    }
    /**
     * Each sub-service is started inside runCatching, so a failure is logged as a warning and does
     * not stop the rest of the loop.
     */
    fun afterRunThen_100_toStartSubServices() {
        afterRunThen_100_toStartSubServices_log("begin")
        arrayOf(FireAlarmParkingPlanner).forEach {
            afterRunThen_100_toStartSubServices_log("starting ${it.javaClass.simpleName}")
            val r = runCatching {
                it.run()
            }
            if (r.isFailure) {
                afterRunThen_100_toStartSubServices_log("WARNING failed starting " + it.javaClass.simpleName + ": " + r.exceptionOrNull()?.message)
            }
        }
    }
    /**
     * None of the handlers below sees an event until this registration has run.
     */
    fun afterRunThen_200_toHookEvents() {
        afterRunThen_200_toHookEvents_log("begin")
        EventBusService.hook(AfterFireAlarmNotifiedEvent::class, ::onFireAlarmNotified)
        EventBusService.hook(IOSwapBeforeRequestTakingEvent::class, ::onIOSwapBeforeRequestTaking)
        EventBusService.hook(IOSwapBeforeRequestPuttingEvent::class, ::onIOSwapBeforeRequestPutting)
        EventBusService.hook(IOSwapBeforeRequestBatchTakingEvent::class, ::onIOSwapBeforeRequestBatchTaking)
        EventBusService.hook(IOSwapBeforeRequestBatchPuttingEvent::class, ::onIOSwapBeforeRequestBatchPutting)
        EventBusService.hook(IOSwapBeforeTakingEvent::class, ::onIOSwapBeforeTaking)
        EventBusService.hook(IOSwapBeforePuttingEvent::class, ::onIOSwapBeforePutting)
        EventBusService.hook(BeforeBatchTakingEvent::class, ::onBeforeBatchTaking)
        EventBusService.hook(BeforeBatchPuttingEvent::class, ::onBeforeBatchPutting)
        EventBusService.hook(BeforeChasMovingEvent::class, ::onBeforeChasMoving)
        EventBusService.hook(BeforeChasRotateEvent::class, ::onBeforeChasRotate)
        EventBusService.hook(AfterSyncRobotStateEvent::class, ::onAfterSyncRobotState)
        EventBusService.hook(BeforeRegisterRobotToSchedulerEvent::class, ::onBeforeRegisterRobot)
    }
    /**
     * Applies a scene-level alarm change. A notification that matches the current flag returns
     * early, so AfterFireAlarmRaisedEvent and the alarm log entry happen only on a false-to-true
     * change. Clearing the alarm writes the flag but logs and raises nothing.
     */
    fun onFireAlarmNotified(e: AfterFireAlarmNotifiedEvent) {
        onFireAlarmNotifiedLog(e)
        val scene = SceneModelService.get(e.sceneId)
        if (scene == null) {
            onFireAlarmNotifiedLog("WARNING scene not found")
            return
        }
        if (scene.info.fireflag == e.alarmed ) {
            onFireAlarmNotifiedLog("return scene.fireflag == ${e.alarmed}")
            return
        }
        // The in-memory flag is set before the database write and is kept even if that write
        // fails; hasFireAlarm reads this copy, so cancelling starts at once.
        scene.info.fireflag = e.alarmed
        val r = runCatching {
            IWoodORM.instance().context()
                .table("map_scene")
                .whereEq("scene_id", e.sceneId)
                .update {
                    it.set("fireflag", e.alarmed)
                }
        }
        // A failed update is only logged; the raised event below still fires.
        if (r.isFailure) {
            onFireAlarmNotifiedLog("WARNING " + r.exceptionOrNull()?.message)
        }
        if (e.alarmed) {
            FireAlarmService.getAlarmLogs(e.sceneId).push(AlarmLog(e.sceneId, e.sender, Helpers.nanos()))
            EventBusService.raise(
                AfterFireAlarmRaisedEvent(e.sceneId, e.sender)
            )
        }
    }
    /**
     * Reads the flag from the robot's scene model, the same object onFireAlarmNotified updates.
     */
    public fun hasFireAlarm(robot: SmartAgv2403): Boolean {
        return robot.scenemodel().info.fireflag
    }
    /**
     * Shared by every cancelable handler. An event that is already cancelled is left alone, and so
     * is any event when the scene has no alarm. A robot in FIREALARM mode is let through, so it
     * can still move under alarm. Any other mode gets the event cancelled and a CancelLog pushed,
     * which toSwitchFireAlarmPlanningMode later checks by its timenanos.
     */
    fun onCancelableEvent(robot: SmartAgv2403, e: ICancelable, logger: (Any?)->Unit) {
        if (e.cancelled) {
            return
        }
        if (!hasFireAlarm(robot)) {
            return
        }
        if (robot.planningMode != PlanningMode.FIREALARM) {
            e.cancelled = true
            FireAlarmService.getCancelLogs(robot.robotId).push(
                CancelLog(robot.robotId)
            )
            logger("WARNING cancelled by fire alarm")
        }
    }
    /**
     * This and the wrappers below differ only in the event type and in the log method name tied to
     * the robot's id.
     */
    fun onIOSwapBeforeRequestTaking(e: IOSwapBeforeRequestTakingEvent) {
        onCancelableEvent(e.robot, e) {
            onIOSwapBeforeRequestTaking_log(e, it)
        }
    }
    fun onIOSwapBeforeRequestPutting(e: IOSwapBeforeRequestPuttingEvent) {
        onCancelableEvent(e.robot, e) {
            onIOSwapBeforeRequestPutting_log(e, it)
        }
    }
    fun onIOSwapBeforeRequestBatchTaking(e: IOSwapBeforeRequestBatchTakingEvent) {
        onCancelableEvent(e.robot, e) {
            onIOSwapBeforeRequestBatchTaking_log(e, it)
        }
    }
    fun onIOSwapBeforeRequestBatchPutting(e: IOSwapBeforeRequestBatchPuttingEvent) {
        onCancelableEvent(e.robot, e) {
            onIOSwapBeforeRequestBatchPutting_log(e, it)
        }
    }
    fun onIOSwapBeforeTaking(e: IOSwapBeforeTakingEvent) {
        onCancelableEvent(e.robot, e) {
            onIOSwapBeforeTaking_log(e, it)
        }
    }
    fun onIOSwapBeforePutting(e: IOSwapBeforePuttingEvent) {
        onCancelableEvent(e.robot, e) {
            onIOSwapBeforePutting_log(e, it)
        }
    }
    fun onBeforeBatchTaking(e: BeforeBatchTakingEvent) {
        onCancelableEvent(e.robot, e) {
            onBeforeBatchTaking_log(e, it)
        }
    }
    fun onBeforeBatchPutting(e: BeforeBatchPuttingEvent) {
        onCancelableEvent(e.robot, e) {
            onBeforeBatchPutting_log(e, it)
        }
    }
    fun onBeforeChasMoving(e: BeforeChasMovingEvent) {
        onCancelableEvent(e.robot, e) {
            onBeforeChasMoving_log(e, it)
        }
    }
    fun onBeforeChasRotate(e: BeforeChasRotateEvent) {
        onCancelableEvent(e.robot, e) {
            onBeforeChasRotate_log(e, it)
        }
    }
    /**
     * Acts only on live, online robots whose synced state is current and whose chassis flag is
     * idle or charging. For example, a charging DEFAULT robot in an alarmed scene is sent to
     * toSwitchFireAlarmPlanningMode, and a FIREALARM robot whose scene was cleared is sent back to
     * DEFAULT.
     */
    fun onAfterSyncRobotState(e: AfterSyncRobotStateEvent) {
        val robot = e.robot
        if (robot.isDisposed() || robot.isOffline()) {
            return
        }
        val state = robot.robotstate()
        if (!robot.isStateUpToDate()) {
            return
        }
        val ss = arrayOf(
            ChasStateFlag.idle.code,
            ChasStateFlag.charging.code
        )
        if (state.chasStateFlag !in ss) {
            return
        }
        if (FireAlarmService.hasFireAlarm(robot)) {
            FireAlarmService.toSwitchFireAlarmPlanningMode(robot)
        } else {
            FireAlarmService.toSwitchDefaultPlanningMode(robot)
        }
    }
    /**
     * Moves a DEFAULT robot to FIREALARM while its scene is alarmed. A robot with an empty task
     * switches at once. A robot with a task switches only if it had a cancellation in the last 5
     * seconds and every state sample of that window reports chasidle. Example: a cancel at now-3s
     * and idle samples at now-4s, now-2s and now-1s lead to a switch. A cancel only at now-6s
     * leads to a warning and no change.
     */
    fun toSwitchFireAlarmPlanningMode(robot: SmartAgv2403) {
        if (robot.planningMode != PlanningMode.DEFAULT) {
            return
        }
        if (!FireAlarmService.hasFireAlarm(robot)) {
            return
        }
        if (robot.task().isempty()) {
            robot.planningMode = PlanningMode.FIREALARM
            toSwitchFireAlarmPlanningMode_log(robot, "switch mode=" + PlanningMode.FIREALARM)
            return
        }
        // Five seconds back from now on the nanosecond clock, i.e. minus 5,000,000,000 ns.
        val since = Helpers.nanos() - TimeUnit.SECONDS.toNanos(5)
        val qcancel = getCancelLogs(robot.robotId).filter {
            it.timenanos >= since
        }
        if (qcancel.isEmpty()) {
            toSwitchFireAlarmPlanningMode_log(robot, "WARNING cancel.queue is empty")
            return
        }
        // At most the last 10 samples are checked, then narrowed to the same 5-second window;
        // older samples cannot block or allow the switch.
        val qstate = RobotStateWatchService.queueOf(robot.robotId).tail(10).filter {
            it.timenanos >= since
        }
        if (qstate.isEmpty()) {
            toSwitchFireAlarmPlanningMode_log(robot, "WARNING state.queue is empty")
            return
        }
        // The check needs at least one sample in the window, since all() on an empty list would be
        // true; the empty case has already returned above.
        if (!qstate.all {
                it.chasidle()
            }) {
            toSwitchFireAlarmPlanningMode_log(robot, "WARNING not all state.chasidle")
            return
        }
        robot.planningMode = PlanningMode.FIREALARM
        toSwitchFireAlarmPlanningMode_log(robot, "switch mode=" + PlanningMode.FIREALARM)
    }
    /**
     * Restores DEFAULT only for a robot in FIREALARM whose scene flag has been cleared; an alarmed
     * scene leaves the mode unchanged.
     */
    fun toSwitchDefaultPlanningMode(robot: SmartAgv2403) {
        if (robot.planningMode != PlanningMode.FIREALARM) {
            return
        }
        if (!FireAlarmService.hasFireAlarm(robot)
            && robot.planningMode == PlanningMode.FIREALARM) {
            robot.planningMode = PlanningMode.DEFAULT
            toSwitchDefaultPlanningMode_log(robot, "restore to " + PlanningMode.DEFAULT)
            return
        }
    }
    /**
     * Gives a robot that registers during an alarm FIREALARM mode from the start, so its first
     * events are not cancelled. The scene id and flag are logged on every registration.
     */
    fun onBeforeRegisterRobot(e: BeforeRegisterRobotToSchedulerEvent) {
        val robot = e.robot
        val scene = robot.scenemodel()
        onBeforeRegisterRobot_log(e, "scene=${scene.sceneid} fireflag=${scene.info.fireflag}")
        if (FireAlarmService.hasFireAlarm(robot) && robot.planningMode == PlanningMode.DEFAULT) {
            robot.planningMode = PlanningMode.FIREALARM
            onBeforeRegisterRobot_log(e, "setting mode=" + PlanningMode.FIREALARM)
        }
    }
    /**
     * The helpers below tag each entry with a method name. The ones that take an event or robot
     * pass its robot id, so their entries go to the robot table.
     */
    private fun run_log(msg: Any?) {
        this.log("run", msg)
    }
    private fun afterRunThen_100_toStartSubServices_log(msg: Any?) {
        this.log("toStartSubServices", msg)
    }
    private fun afterRunThen_200_toHookEvents_log(msg: Any?) {
        this.log("toHookEvents", msg)
    }
    /**
     * Entries are tagged "onFireAlarmRaised", not after the handler's own name.
     */
    private fun onFireAlarmNotifiedLog(msg: Any?) {
        this.log("onFireAlarmRaised", msg)
    }
    private fun onIOSwapBeforeRequestTaking_log(e: IOSwapBeforeRequestTakingEvent, msg: Any?) {
        this.log("onIOSwapBeforeRequestTaking", msg, e.robot.robotId)
    }
    private fun onIOSwapBeforeRequestPutting_log(e: IOSwapBeforeRequestPuttingEvent, msg: Any?) {
        this.log("onIOSwapBeforeRequestPutting", msg, e.robot.robotId)
    }
    private fun onIOSwapBeforeRequestBatchTaking_log(e: IOSwapBeforeRequestBatchTakingEvent, msg: Any?) {
        this.log("onIOSwapBeforeRequestBatchTaking", msg, e.robot.robotId)
    }
    private fun onIOSwapBeforeRequestBatchPutting_log(e: IOSwapBeforeRequestBatchPuttingEvent, msg: Any?) {
        this.log("onIOSwapBeforeRequestBatchPutting", msg, e.robot.robotId)
    }
    private fun onIOSwapBeforeTaking_log(e: IOSwapBeforeTakingEvent, msg: Any?) {
        this.log("onIOSwapBeforeTaking", msg, e.robot.robotId)
    }
    private fun onIOSwapBeforePutting_log(e: IOSwapBeforePuttingEvent, msg: Any?) {
        this.log("onIOSwapBeforePutting", msg, e.robot.robotId)
    }
    private fun onBeforeBatchTaking_log(e: BeforeBatchTakingEvent, msg: Any?) {
        this.log("onBeforeBatchTaking", msg, e.robot.robotId)
    }
    
    private fun onBeforeBatchPutting_log(e: BeforeBatchPuttingEvent, msg: Any?) {
        this.log("onBeforeBatchPutting", msg, e.robot.robotId)
    }
    private fun onBeforeChasMoving_log(e: BeforeChasMovingEvent, msg: Any?) {
        this.log("onBeforeChasMoving", msg, e.robot.robotId)
    }
    private fun onBeforeChasRotate_log(e: BeforeChasRotateEvent, msg: Any?) {
        this.log("onBeforeChasRotate", msg, e.robot.robotId)
    }
    private fun toSwitchFireAlarmPlanningMode_log(robot: SmartAgv2403, msg: Any?) {
        this.log("toSwitchFireAlarmPlanningMode", msg, robot.robotId)
    }
    private fun toSwitchDefaultPlanningMode_log(robot: SmartAgv2403, msg: Any?) {
        this.log("toSwitchDefaultPlanningMode", msg, robot.robotId)
    }
    private fun onBeforeRegisterRobot_log(e: BeforeRegisterRobotToSchedulerEvent, msg: Any?) {
        this.log("onBeforeRegisterRobot", msg, e.robot.robotId)
    }
}
