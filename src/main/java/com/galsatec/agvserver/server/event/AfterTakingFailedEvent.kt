/*
 * Event value for a box-taking attempt that failed, carrying the same robot, task, box and cell as
 * the success event plus an optional cause.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterTakingFailedEvent(
    val robot: SmartAgv2403,
    val taskinfo: TaskInfo,
    val boxinfo: IOSwapBox,
    val cell: CellInfo,
    val cause: String? = null
) {
    /**
     * Since cause defaults to null, the text shows cause=null when no cause was given.
     */
    override fun toString(): String {
        return "AfterTakingFailedEvent(robot=${robot.robotId}/${robot.info.robotName}, sceneid=${robot.info.sceneId}, taskid=${robot.taskid()}, box=${boxinfo.boxcode}/${boxinfo.rgstaskid}, cell=${cell.cellid}/${cell.cellname}/${cell.aliasname}, cause=$cause)"
    }
}
