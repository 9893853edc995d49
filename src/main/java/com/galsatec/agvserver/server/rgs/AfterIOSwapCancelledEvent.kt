/*
 * Event raised after an IO swap is cancelled, bundling the robot, task, box and cell involved;
 * caller defaults to SystemCaller.rcs when none is given.
 */
package com.galsatec.agvserver.server.rgs

import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 接驳取消后的事件
 */
data class AfterIOSwapCancelledEvent(
    val robot: SmartAgv2403,
    val taskinfo: TaskInfo,
    val boxinfo: IOSwapBox,
    val cellinfo: CellInfo,
    val caller: SystemCaller = SystemCaller.rcs,
){
    /**
     * Replaces the data-class default so only ids and names are printed; the task id comes from
     * robot.taskid(), not from taskinfo.
     */
    override fun toString(): String {
        return "AfterIOSwapCancelledEvent(robot=${robot.robotId}/${robot.info.robotName}, " +
                "sceneid=${robot.info.sceneId}, " +
                "taskid=${robot.taskid()}, " +
                "box=${boxinfo.boxcode}/${boxinfo.rgstaskid}, " +
                "cell=${cellinfo.cellid}/${cellinfo.cellname}, " +
                "caller=${caller}" +
                ")"
    }
}
