/*
 * Fixes a robot and a CodePair when built, so each later log call supplies only the message, which
 * may be null, and all three travel to the helper together.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

private class DoHttpPostHeaderLogger(private val robot: SmartAgv2403,
                                     private val pair: CodePair)
    : (Any?) -> Unit {
    override fun invoke(message: Any?) {
        // Forwards to the log helper of doHttpPost
        Rule98ScanERPCodeService.doHttpPostLog(robot, pair, message)
    }
}
