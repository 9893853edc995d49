/*
 * Rebuilds batch-picking progress for a robot after restart. For each box of the task, it marks
 * TakeBox as succeeded in the robot's control logs when the restore service reports the box taken,
 * and marks PutBox as well when the box was put afterwards. Boxes without a box code, or never
 * taken, are skipped.
 */
package com.galsatec.agvserver.server.hacluster.taskbinding

import com.galsatec.agvserver.server.batchpicking.BatchPickingHelper
import com.galsatec.agvserver.server.batchpicking.BatchPickingTaskStore
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.hacluster.AgvStateRestoreService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/** 多分拣（BatchPicking）重启绑定：按 taskid 全量重放。 */
object BatchPickingTaskBindingHandler : ITaskBindingHandler {
    override fun model(): TaskModelCode = TaskModelCode.batchpicking

    override fun handle(robot: SmartAgv2403, task: TaskInfo) {
        val boxlist = BatchPickingTaskStore.listByTaskID(task.taskId)
        if (boxlist.isEmpty()) return

        val clogs = BatchPickingHelper.getControlLogs(robot)

        boxlist.forEach { box ->
            val iid = box.boxCode ?: return@forEach

            if (!AgvStateRestoreService.hasTakenBox(robot, task.taskId, iid)) return@forEach
            clogs.succeed(AgvActionFlag.TakeBox, iid)
            // The put check runs only after a confirmed take, so PutBox is never recorded for a
            // box that lacks TakeBox.
            if (AgvStateRestoreService.hasPuttedBoxAfterTaking(robot, task.taskId, iid)) {
                clogs.succeed(AgvActionFlag.PutBox, iid)
            }
        }
    }
}
