/*
 * Packages the robot, its task, the swapped box and the cell involved once a box has been taken,
 * as a single immutable event value.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterTakingBoxEvent(
    val robot: SmartAgv2403,
    val taskinfo: TaskInfo,
    val boxinfo: IOSwapBox,
    val cell: CellInfo
) {
    /**
     * The task id printed comes from robot.taskid(), not from taskinfo.
     */
    override fun toString(): String {
        return "AfterTakingBoxEvent(robot=${robot.robotId}/${robot.info.robotName}, sceneid=${robot.info.sceneId}, taskid=${robot.taskid()}, box=${boxinfo.boxcode}/${boxinfo.rgstaskid}, cell=${cell.cellid}/${cell.cellname}/${cell.aliasname})"
    }
}
