/*
 * When started for a robot, this task asks LoopTask.Service to cancel that robot's loop; its own
 * cancel does nothing.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.IRcsTask
import com.galsatec.agvserver.server.rcs.RcsCmdBase

class LoopCancelTask : RcsCmdBase(prefix = PREFIX), IRcsTask {
    companion object {
        val PREFIX = "loop-cancel"
    }

    override fun start(robotId: Long) {
        LoopTask.Service.cancel(robotId)
    }

    override fun cancel() {
    }
}
