/*
 * Parses LiftRevolveCmd.PREFIX with a height, a yaw and a 0/1 scan mode into a LiftRevolveCmd,
 * returning null when the line does not fit.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd

object LiftRevolveParser : IRcsCmdParser {
    /**
     * Height is unsigned and yaw may be negative; each takes up to three integer and three decimal
     * digits, so "12.5 -90 1" matches.
     */
    private val PATTERN = Regex("""^${LiftRevolveCmd.PREFIX}\s+(?<h>\d{1,3}(\.\d{1,3})?)\s+(?<y>-?\d{1,3}(\.\d{1,3})?)\s+(?<s>[0-1])$""")

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith(LiftRevolveCmd.PREFIX, ignoreCase = true)) {
            return null
        }

        val r = PATTERN.find(c) ?: return null
        val height = r.groups["h"]?.value?.toDouble() ?: return null
        val yaw = r.groups["y"]?.value?.toDouble() ?: return null
        val scanmode = r.groups["s"]?.value?.toInt() ?: return null

        return LiftRevolveCmd(height, yaw, scanmode)
    }
}
