/*
 * Parses a charge-control line into a ChargeControlCmd whose option is required and must be a
 * single digit 0 or 1; anything else returns null.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd

object ChargeControlParser : IRcsCmdParser {
    /**
     * The option is mandatory here, so the prefix alone does not match, and neither do values such
     * as 2 or 01.
     */
    private val PATTERN = "^${ChargeControlCmd.PREFIX}\\s+(?<o>[0-1])$".toRegex()

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith(ChargeControlCmd.PREFIX, true)) {
            return null
        }

        val result = PATTERN.find(c) ?: return null
        val r = result
        val option = r.groups["o"]?.value?.toInt() ?: return null

        return ChargeControlCmd(option)
    }
}
