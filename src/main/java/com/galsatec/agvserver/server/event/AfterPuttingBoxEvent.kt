/*
 * Describes a box put into a cell by a robot for a task, with finalflag defaulting to false.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterPuttingBoxEvent (
    val robot: SmartAgv2403,
    val taskinfo: TaskInfo,
    val boxinfo: IOSwapBox,
    val cell: CellInfo,
    val finalflag: Boolean = false,
) {
    /**
     * Replaces the data-class default with a string built from robot id and name, scene, current
     * task id, box code and rgstaskid, and cell id, name and alias.
     */
    override fun toString(): String {
        return "AfterPuttingBoxEvent(robot=${robot.robotId}/${robot.info.robotName}, sceneid=${robot.info.sceneId}, taskid=${robot.taskid()}, box=${boxinfo.boxcode}/${boxinfo.rgstaskid}, cell=${cell.cellid}/${cell.cellname}/${cell.aliasname}, finalflag=$finalflag"
    }
}
