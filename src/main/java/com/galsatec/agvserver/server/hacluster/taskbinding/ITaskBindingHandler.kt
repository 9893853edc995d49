/*
 * Contract for each TaskModelCode: model() names the task model an implementation serves, and
 * handle() replays a task's completed steps onto a robot after restart.
 */
package com.galsatec.agvserver.server.hacluster.taskbinding

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 重启后任务重绑协议。
 * 每种 TaskModelCode 对应一个实现，[handle] 把已完成的动作状态喂回车端，告诉车它刚才做到哪一步。
 */
interface ITaskBindingHandler {
    fun model(): TaskModelCode
    fun handle(robot: SmartAgv2403, task: TaskInfo)
}
