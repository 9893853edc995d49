/*
 * Wraps a Rule98ScanERPCodeService as a RobotStateMsg function, so each message goes unchanged to
 * onRobotStateMsg.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.model.RobotStateMsg

private class RobotStateMsgHandler(private val receiver: Rule98ScanERPCodeService)
    : (RobotStateMsg) -> Unit {
    override fun invoke(msg: RobotStateMsg) {
        receiver.onRobotStateMsg(msg)
    }
}
