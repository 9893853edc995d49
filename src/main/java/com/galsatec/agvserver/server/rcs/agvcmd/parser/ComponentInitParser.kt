/*
 * Parses ComponentInitCmd.PREFIX followed by one number into a ComponentInitCmd, or returns null.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.ComponentInitCmd

object ComponentInitParser : IRcsCmdParser {
    /**
     * The number has one to six digits, so toInt cannot overflow; signs and decimals fail the
     * match.
     */
    private val PATTERN = Regex("""^${ComponentInitCmd.PREFIX}\s+(?<o>\d{1,6})$""")

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith(ComponentInitCmd.PREFIX, ignoreCase = true)) {
            return null
        }

        val r = PATTERN.find(c) ?: return null
        val o = r.groups["o"]?.value?.toInt() ?: return null

        return ComponentInitCmd(o)
    }
}
