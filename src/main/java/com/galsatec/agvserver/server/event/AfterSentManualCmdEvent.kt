/*
 * Records which robot id received which manually sent IRcsCmd.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.IRcsCmd

data class AfterSentManualCmdEvent(
    val robotid : Long,
    val cmd: IRcsCmd
) {

}
