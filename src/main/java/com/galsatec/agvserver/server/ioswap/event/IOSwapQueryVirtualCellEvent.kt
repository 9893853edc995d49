/*
 * Event carrying a robot, its task info and a box list, plus a callback that receives a map from
 * Long keys to strings as the reply.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class IOSwapQueryVirtualCellEvent(
    val robot: SmartAgv2403,
    val taskinfo: TaskInfo,
    val vboxlist: List<IOSwapBox>,
    val callback: (Map<Long, String>) -> Unit
) {
    /**
     * Replaces the data-class text with robot id, name and box ids only, e.g.
     * IOSwapQueryVirtualCellEvent(robot=7(n), vboxlist=1, 2). Task info and callback are omitted,
     * but equals and hashCode still cover all four fields.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            append(this@IOSwapQueryVirtualCellEvent.javaClass.simpleName)
            append("(")
            append("robot=${robot.robotId}(${robot.info.robotName})")
            append(", ")
            append("vboxlist=${this@IOSwapQueryVirtualCellEvent.vboxlist.joinToString { "${it.boxid()}" }}")
            append(")")
        }.toString()
    }
}
