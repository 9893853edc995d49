/*
 * Ranks each task against one bound agv, where only tasks whose robotId matches get ranks 1 to 4,
 * and the lower rank sorts first.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.model.TaskStatus

// 任务优先级调整
class TaskBindOrder(private val agv: SmartAgv2403): Comparator<TaskInfo> {
    override fun compare(a: TaskInfo, b: TaskInfo): Int {
        // 本agv的任务排在前面，按状态依次为：正在执行、暂停、调度中、其他；其他agv的任务排在最后
        val robotA = if (a.robotId == this.agv.robotId) {
            when(a.statusId.toInt()) {
                TaskStatus.processing.code -> 1 // 正在执行状态
                TaskStatus.paused.code -> 2 // 暂停状态
                TaskStatus.scheduling.code -> 3 // 调度中状态
                else -> 4
            }
        } else {
            // 100 lies above every own-task rank, so all foreign tasks tie and keep whatever order
            // a chained tie-breaker gives.
            100
        }
        val robotB = if (b.robotId == this.agv.robotId) {
            when(b.statusId.toInt()) {
                TaskStatus.processing.code -> 1 // 正在执行状态
                TaskStatus.paused.code -> 2 // 暂停状态
                TaskStatus.scheduling.code -> 3 // 调度中状态
                else -> 4
            }
        } else {
            100
        }

        // Example: an own paused task (2) against an own task of another status (4) gives a
        // negative result, so the paused one sorts first.
        return compareValues(robotA, robotB)
    }
}
