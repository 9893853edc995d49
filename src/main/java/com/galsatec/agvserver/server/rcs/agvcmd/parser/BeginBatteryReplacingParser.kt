/*
 * Turns a trimmed text line into a BeginBatteryReplacingCmd whose option is 0 or 1 when given and
 * 1 when omitted; any other input gives null.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.BeginBatteryReplacingCmd

object BeginBatteryReplacingParser : IRcsCmdParser {
    private val PATTERN = "^${BeginBatteryReplacingCmd.PREFIX}(\\s+(?<o>[0-1]))?$".toRegex()

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        // A case-insensitive prefix check rejects unrelated commands before the anchored regex
        // runs.
        if (!c.startsWith(BeginBatteryReplacingCmd.PREFIX, true)) {
            return null
        }

        val result = PATTERN.find(c) ?: return null
        val r = result
        // For example, the prefix alone gives option 1 and the prefix followed by " 0" gives 0.
        var option = r.groups["o"]?.value?.toInt()
        if (option == null) {
            option = 1
        }
        return BeginBatteryReplacingCmd(option )
    }
}
