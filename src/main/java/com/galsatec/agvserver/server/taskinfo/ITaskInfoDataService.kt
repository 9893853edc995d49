/*
 * Contract for task persistence: conditional status changes, robot assignment and lookup of a
 * task's pickup points. instance() returns the Spring bean implementing it and throws if the
 * lookup yields null.
 */
package com.galsatec.agvserver.server.taskinfo

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.VTaskTakingPoint
import com.galsatec.agvserver.server.magic.MagicHelper

interface ITaskInfoDataService{
    /**
     * 更新任务状态
     */
    fun updatestatus(taskid: Long, newstatus: Int, oldstatuslist: List<Int>, robotid:Long = -1, mileage: Double = 0.0) : Boolean
    /**
     * 更新任务的机器人
     */
    fun updaterobotid(taskid: Long, robotid: Long) : Boolean

    /**
     * 获取任务的取货点
     */
    fun getTakingPointList(taskinfo: TaskInfo): List<VTaskTakingPoint>

    companion object {
        fun instance() : ITaskInfoDataService {
            return MagicHelper.springcontext.getBean(ITaskInfoDataService::class.java).let { requireNotNull(it) }
        }
    }
}
