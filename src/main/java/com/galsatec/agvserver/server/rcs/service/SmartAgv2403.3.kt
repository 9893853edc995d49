package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.dutystate.CancelDutyRequest
import com.galsatec.agvserver.server.event.BeforeCancellingTaskWhenSceneChangedEvent
import com.galsatec.agvserver.server.event.BeforeRegisterRobotToSchedulerEvent
import com.galsatec.agvserver.server.event.BeforeResetRobotStateWhenSceneChangedEvent
import com.galsatec.agvserver.server.rcs.collision.CollisionService
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.agvserver.server.rcs.event.RobotSceneChangedEvent
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.service.planning.Agent
import com.galsatec.agvserver.server.rcs.service.planning.PlanningContext
import com.galsatec.agvserver.server.rcs.service.planning.SceneSchedulerService
import com.galsatec.common.Helpers

// Robot agent that follows its scene, registers with the scene scheduler and runs the event loop hooks.
class SmartAgv2403(@Volatile private var info: RobotInfo): Runnable {
    //region logics


    private val robotId: Long = info.id

    companion object {
        val MIN_CMD_RUN_MILLIS = 3000L
        val gDefaultZone = 0
        val gSpecialZone = 0
    }


    private lateinit var mCollisionManager: ICollisionManager

    private var mSceneReloadTime = 0L


    // Registers this agent with the scheduler of its scene
    fun toRegisterToScheduler(){
        toRegisterToScheduler_log("sceneId=${info.sceneId}")
        val beforeRegisterEvent = BeforeRegisterRobotToSchedulerEvent(this)
        EventBusService.raise(beforeRegisterEvent)
        val scene = SceneSchedulerService.ofscene(info.sceneId)
        // The scheduler calls back into this agent through these bound function references.
        scene.register(Agent(robotId, ::planningAgent, ::executetask, ::planning, ::executetask1, ::requireLockPoint,
            ::requireLockPath, ::occupyingPoint, ::toEmergencyStop))
    }

    internal fun beforeeventloop (){
        try{
            raise("beforeLoopStart")
        }
        catch (t: Throwable){
            // Exceptions from the hooks are logged and swallowed so the loop keeps running.
            beforeeventloop_log(t.stackTraceToString())
        }
    }

    internal fun doeventloop (context: PlanningContext){
            // Stored before the hooks run so they see the current planning context.
            mPlanningContext = context
            try{
                raise("afterLoopStart")
            }
            catch (t: Throwable){
                doeventloop_log(t.stackTraceToString())
            }
    }

    fun isDisposed(): Boolean{
        return disposedFlag
    }

    private fun getTaskLogs(): String = tasklogstore().filter { it.taskId == taskid() }.sortedBy { it.timestamp }
        .joinToString(", ") { "${it.eventType}=${it.result}" }

    fun dispose(cause: String? = null){
        dispose_log("cause=$cause")
        // Only sets a flag; disposal is carried out later by whatever checks requiredDisposing.
        requiredDisposing = true
    }

    fun beforeLoopStartThen_100110_trySyncRobotInfo() {
        val info = RobotInfoService.get(robotId)
        // A robot no longer known to RobotInfoService is flagged for disposal and nothing else in
        // this sync runs.
        if (info == null) {
            requiredDisposing = true
            beforeLoopStartThen_100110_trySyncRobotInfo_log("WARNING RobotInfoService.get returns null, will dispose")
            return
        } else {
            this.info = info
        }


        // A scene that cannot be found is treated as SceneModel.empty rather than null, so the
        // hooks always receive a model.
        val newscene = SceneModelService.get(info.sceneId) ?: SceneModel.empty

        // Reference comparison: only a different SceneModel instance from SceneModelService counts
        // as a change, so a reloaded model of the same scene still fires both scene hooks.
        if (newscene !== mSceneModel) {
            val oldscene = mSceneModel

            // The before-hooks run while mSceneModel still holds the old scene; the field is
            // swapped only after they return.
            raise("beforeSceneChanged", oldscene, newscene)

            mSceneModel = newscene
            mSceneReloadTime = Helpers.now()

            raise("afterSceneChanged", oldscene, newscene)
        }

        // Refreshed on every sync, even when the scene model is unchanged, so it always matches
        // the current info.sceneId.
        mCollisionManager  = CollisionService.of(info.sceneId)
    }


    fun beforeSceneChangedThen_100_toUnlockPoints(oldscene: SceneModel, newscene: SceneModel) {
        // Scene hooks also fire when only the model instance was reloaded; equal scene ids mean
        // the robot stays put and its locks are kept.
        if (oldscene.info.sceneId == newscene.info.sceneId) {
            beforeSceneChangedThen_100_toUnlockPoints_log("same scene")
            return
        }

        beforeSceneChangedThen_100_toUnlockPoints_log("oldscene=${oldscene.info.sceneId}/${oldscene.info.sceneName} newscene=${newscene.info.sceneId}/${newscene.info.sceneName}")

        toUnlockPoints()
    }

    fun beforeSceneChangedThen_120_toClearTaskStack(oldscene: SceneModel, newscene: SceneModel) {
        if (oldscene.info.sceneId == newscene.info.sceneId) {
            beforeSceneChangedThen_120_toClearTaskStack_log("same scene")
            return
        }

        beforeSceneChangedThen_120_toClearTaskStack_log("oldscene=${oldscene.info.sceneId}/${oldscene.info.sceneName} newscene=${newscene.info.sceneId}/${newscene.info.sceneName}")


        // cancel current task
        val task = currenttask()

        // With no current task, or a non-positive task id, there is nothing to cancel.
        if (task.isempty() || task.taskId <= 0) {
            return
        }
        val event = BeforeCancellingTaskWhenSceneChangedEvent(this, task, oldscene, newscene)

        EventBusService.raise(event)

        // Any listener may veto the cancel, in which case the task survives the scene change.
        if (event.cancelled) {
            beforeSceneChangedThen_120_toClearTaskStack_log("BeforeCancellingTaskForNewSceneEvent.cancelled, taskId=${task.taskId} newScene=${newscene.sceneid}")
            return
        }


        beforeSceneChangedThen_120_toClearTaskStack_log("cancelling $task")

        // Cancellation goes through the afterTaskCancelled hooks with the system caller.
        raise("afterTaskCancelled", CancelDutyRequest(this, task.taskId, SystemCaller.rcs))
    }


    /**
     * Runs after mSceneModel has been swapped to the new scene.
     */
    fun afterSceneChangedThen_100_ResetRobotState(oldscene: SceneModel, newscene: SceneModel) {
        if (oldscene.info.sceneId == newscene.info.sceneId) {
            afterSceneChangedThen_100_ResetRobotState_log("return same scene")
            return
        }

        val event = BeforeResetRobotStateWhenSceneChangedEvent(this, oldscene, newscene)

        EventBusService.raise(event)

        // A listener may veto the reset, leaving the robot state as it was.
        if (event.cancelled) {
            afterSceneChangedThen_100_ResetRobotState_log("BeforeResetRobotStateWhenSceneChangedEvent.cancelled, taskId=${taskid()} newScene=${newscene.sceneid}")
            return
        }

        toResetRobotState()
    }

    /**
     * Reads mSceneModel rather than the argument; they are the same object here because the field
     * is set before the after-hooks run.
     */
    fun afterSceneChangedThen_110_SyncPoints(oldscene: SceneModel, newscene: SceneModel) {
        val newscene = mSceneModel

        // Points and paths are re-resolved by id so they refer to the new model's objects; ids
        // missing from the new scene keep the old point.
        if (nextPassingPoint.isNotEmpty()) {
            newscene.pointOf(nextPassingPoint.pointId)?.let { nextPassingPoint = it }
        }
        if (!nextPassingPath.isEmpty) {
            nextPassingPath.pointList.forEachIndexed { i, pt ->
                newscene.pointOf(pt.pointId)?.let { nextPassingPath.pointList[i] = it }
            }
        }

        if (plannedpathlist.isNotEmpty()) {
            // Paths whose key no longer exists in the new scene are dropped, so the list can
            // shrink.
            setPlannedPathList(plannedpathlist.mapNotNull { newscene.pathof(it.longkey) })
        }

        if (actualpathlist.isNotEmpty()) {
            actualpathlist = actualpathlist.mapNotNull { newscene.pathof(it.longkey) }
        }

        if (destpoint.isNotEmpty()) {
            // A destination absent from the new scene becomes the empty point.
            destpoint = newscene.pointOf(destpoint.pointId) ?: PointModel.gEmptyPoint
        }

    }

    fun afterSceneChangedThen_200_toRegisterPlanning(oldscene: SceneModel, newscene: SceneModel) {
        afterSceneChangedThen_200_toRegisterPlanning_log("scene=${newscene.info.sceneId}/${newscene.info.sceneName}")
        // Registers again so the scheduler of the new scene drives this agent.
        toRegisterToScheduler()
    }

    fun afterSceneChangedThen_300_raisescenechangedevent(oldscene: SceneModel, newscene: SceneModel){
        EventBusService.raise(RobotSceneChangedEvent(this))
    }

    fun beforeLoopStartThen_100120_syncRobotState() {
        // The previous state is passed on so listeners can compare it with the new one; the event
        // fires even when no state was found.
        val oldstate = robotstate
        // robot state
        RobotStateWatchService.getRobotState(robotId)?.let { newstate ->
            robotstate = newstate
            beforeLoopStartThen_100120_syncRobotState_log(newstate)
        }
        raise("aftersyncrobotstate", oldstate)



    }

    //endregion

}
