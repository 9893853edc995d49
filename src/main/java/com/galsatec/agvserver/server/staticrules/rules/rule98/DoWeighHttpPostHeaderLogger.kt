/*
 * Holds one robot so that a logging call needs only the message; invoke pairs that robot with the
 * message, which may be null.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

private class DoWeighHttpPostHeaderLogger(private val robot: SmartAgv2403)
    : (Any?) -> Unit
{
    override fun invoke(message: Any?) {
        // Forwards to the log helper of doWeighHttpPost
        Rule98ScanERPCodeService.doWeighHttpPostLog(robot, message)
    }
}
