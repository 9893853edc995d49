/*
 * Pairs a robot with the ErrorResetCmd sent to it and an optional cause of any type.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.agvcmd.ErrorResetCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 当控制机器人解除报警后
 * */
data class AfterSentErrorResetCmdEvent(
        val robot: SmartAgv2403,
        val cmd: ErrorResetCmd,
        val cause: Any? = null,
){
        /**
         * String causes print verbatim, other causes print their class simple name, and a null
         * cause prints null.
         */
        public fun infostring() : String{
            return "robot=${robot.robotId} cmd=${cmd} cause=${(cause as?String) ?: (cause?.javaClass?.simpleName)}"
        }
}
