/*
 * Bundles robot, task, item, box code, cell and a ReleaseBoxCmd.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * Receivers can reassign cmd or set cancelled, which starts as false.
 */
data class BeforePuttingBoxEvent(
    val robot: SmartAgv2403,
    val taskid: Long,
    val itemid: Long,
    val boxcode: String,
    val cellid: Long,
    var cmd: ReleaseBoxCmd,
    var cancelled: Boolean = false,
)
