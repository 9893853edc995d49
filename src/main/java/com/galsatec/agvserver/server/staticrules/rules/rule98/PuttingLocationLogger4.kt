/*
 * Keeps a robot, a cause string and an IOSwapBox fixed from construction; each invoke adds only
 * the message, possibly null, and forwards the four values to the helper.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

private class PuttingLocationLogger4(
    private val robot: SmartAgv2403,
    private val cause: String,
    private val box: IOSwapBox
)   : (Any?) -> Unit {
    override fun invoke(message: Any?) {
        // Forwards to the log helper of toRequestPuttingLocation
        Rule98ScanERPCodeService.toRequestPuttingLocationLog(robot, cause, box, message)
    }
}
