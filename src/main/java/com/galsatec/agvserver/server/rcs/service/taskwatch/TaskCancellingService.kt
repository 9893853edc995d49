/*
 * Handles cancel requests for tasks and remembers which tasks were about to be cancelled. Once the
 * hook method runs, a CancelTaskRequest is checked against the task's stored status. Initial or
 * waiting tasks are switched to canceled directly. Paused tasks are handed to the robot that holds
 * the task, through DutyStateHelper.cancelduty. Any other status is refused with a message in
 * request.result. Separately, each BeforeTaskCancelEvent puts the task id into a cache that holds
 * at most 1024 entries for up to a week, and iscancelled reads that cache.
 */
package com.galsatec.agvserver.server.rcs.service.taskwatch

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.dutystate.CancelDutyRequest
import com.galsatec.agvserver.server.dutystate.DutyStateHelper
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.event.AfterTaskAbortedEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent
import com.galsatec.agvserver.server.rcs.inbound.CancelTaskRequest
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**任务取消服务。 */
object TaskCancellingService : Runnable {

    /**
     * Writes to the robot table under this class's simple name; msg defaults to "called".
     */
    private fun info(robotid: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
    }

    private fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * Failure messages written into request.result.msg, one for each rejecting branch of
     * handleCancelTaskRequest.
     */
    private val msgTaskNotFound = "操作失败：无此任务信息"
    private val msgTaskChanged = "操作失败：任务状态已改变"
    private val msgRobotNotFound = "操作失败：当前任务没有绑定小车"
    private val msgInvalidTaskStatus = "操作失败：只能取消待处理/已暂停的任务"

    /**取消任务缓存： 缓存元素(键key：任务号，值value： 是否取消)，最大有效期一周。 */
    private val cancelledcache = CacheBuilder.newBuilder()
        .expireAfterWrite(7, TimeUnit.DAYS).maximumSize(1024).build<Long, Boolean>()

    /**
     * Raises the "afterrun" event with this object as its source.
     */
    override fun run() = raise("afterrun")

    /**
     * Neither handler below receives anything until this registration has been made.
     */
    fun afterrunthen_100_hookcanceltaskrequest() {
        EventBusService.hook(CancelTaskRequest::class, ::handleCancelTaskRequest)
        EventBusService.hook(BeforeTaskCancelEvent::class, ::handleBeforeTaskCancelEvent)
    }

    private fun handleCancelTaskRequest(request: CancelTaskRequest) {
        val task = TaskInfoService[request.taskid]
        if (task == null)
            request.result.msg = msgTaskNotFound
        else {
            // statusId is converted to Int so it can be compared with the TaskStatus codes.
            val statusid = task.statusId.toInt()
            if (statusid == TaskStatus.initial.code || statusid == TaskStatus.waiting.code) {//还未开始的任务则直接取消任务状态；
                //注意：只修改任务状态，不清空小车上的任务。
                val ok = TaskInfoService.updateStatus(task.taskId, TaskStatus.canceled.code, statusid)

                // The status read above is passed to updateStatus as the current status; a false
                // result is reported as a changed status, and no abort event is raised.
                if (!ok)
                    request.result.msg = msgTaskChanged
                else {
                    request.result.ok = true
                    EventBusService.raise(AfterTaskAbortedEvent(task, caller = request.caller))
                }
            } else if (statusid == TaskStatus.paused.code) {//已暂停运行的任务则通知取消任务执行,而非直接取消任务状态。
                // Only the first robot whose task stack contains the task is used.
                val robot = RobotLsmService.firstOrNull { it.taskinstack(task.taskId) }
                if (robot == null)
                    request.result.msg = msgRobotNotFound
                else {
                    // The whole result object is replaced, so ok and msg now come from cancelduty.
                    request.result = DutyStateHelper.cancelduty(CancelDutyRequest(robot, request.taskid, request.caller))
                }
            } else {
                // Every status other than initial, waiting or paused ends here.
                request.result.msg = msgInvalidTaskStatus
            }
        }
    }


    private fun handleBeforeTaskCancelEvent(e: BeforeTaskCancelEvent) {
        val task = e.task
        // Empty tasks are neither cached nor logged.
        if (task.isempty())
            return
        // The value is always true; putting the same id again restarts its seven-day expiry.
        cancelledcache.put(task.taskId, true)
        e.logHandleBeforeCancel("taskid=${task.taskId}")
    }


    fun iscancelled(taskid: Long): Boolean {
        // getIfPresent gives null for ids that were never cached, have expired or were evicted by
        // the size limit.
        return Helpers.isTrue(cancelledcache.getIfPresent(taskid))
    }


    /**
     * Logs under the method name "handleTaskCancelledEvent" with the event robot's id.
     */
    private fun BeforeTaskCancelEvent.logHandleBeforeCancel(msg: Any) = info(robot.robotId, "handleTaskCancelledEvent", msg)

}
