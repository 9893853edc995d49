/*
 * Turns a revolve-control text command into a RevolveControlCmd, and returns null for text meant
 * for other parsers or not matching PATTERN.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.RevolveControlCmd

object RevolveControlParser : IRcsCmdParser {

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith(RevolveControlCmd.PREFIX, true)) {
            //不是自己处理的指令
            return null
        }
        // For "<prefix> -90.5 1.2" direction is -90.5 and speed 1.2. Only direction may be
        // negative, and each number allows three integer and three decimal digits.
        val r = PATTERN.find(c) ?: return null
        val direction = r.groups["d"]?.value?.toDouble() ?: return null
        val speed = r.groups["s"]?.value?.toDouble() ?: return null
        val cmd1 = RevolveControlCmd(direction, speed)
        return cmd1
    }

    private val PATTERN = Regex(
        "^" + RevolveControlCmd.PREFIX +
                "\\s+(?<d>-?\\d{1,3}(\\.\\d{1,3})?)\\s+(?<s>\\d{1,3}(\\.\\d{1,3})?)$"
    )
}
