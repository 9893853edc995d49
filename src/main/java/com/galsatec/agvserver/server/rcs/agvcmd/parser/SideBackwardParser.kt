/*
 * Parses a side-backward move into a SideBackwardCmd: target x and y, speed, mode, an optional
 * stop value, and optional curve segments given as P0, C0, C1 and P1 points. The curve text is
 * handed to SideForwardParser.parse_curve_list.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd

//side-backward x y speed mode
object SideBackwardParser : IRcsCmdParser {
    /**
     * x and y may be negative, but speed, mode and every curve coordinate may not. Further curve
     * segments are separated by semicolons.
     */
    val gCommandRegex = Regex(
        "^side-backward\\s+" +
                "(?<x>-?\\d+(\\.\\d+)?)\\s+(?<y>-?\\d+(\\.\\d+)?)" +
                "\\s+(?<s>\\d+(\\.\\d+)?)\\s+(?<m>\\d{1,3})(?<stop>\\s+stop=\\d(\\.\\d{1,6})?)?" +
                "(?<cl>\\s+curve=P0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*P1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\)(;\\s*P0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*P1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\))*)?$")


    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith("side-backward", true)) {
            //不是自己处理的指令
            return null
        }
        val r = gCommandRegex.find(c) ?: return null
        val x = r.groups["x"]?.value?.toDouble() ?: return null
        val y = r.groups["y"]?.value?.toDouble() ?: return null
        val speed = r.groups["s"]?.value?.toDouble() ?: return null
        val mode = r.groups["m"]?.value?.toInt() ?: return null
        // Without a stop= suffix the stop value defaults to 0.5. "side-backward 1.5 -2 0.3 1
        // stop=0.2" gives x 1.5, y -2, speed 0.3, mode 1 and stop 0.2.
        val stop = r.groups["stop"]?.value?.substringAfter("=")?.toDouble() ?: 0.5

        val curveList = SideForwardParser.parse_curve_list(r.groups["cl"]?.value)

        val cmd1 = SideBackwardCmd(x, y, speed, mode, stopArea = stop)
        // Every parsed segment takes the command's speed, and curveList is assigned only when at
        // least one segment was parsed.
        if (curveList.isNotEmpty()) {
            curveList.forEach { it.speed = speed }
            cmd1.curveList = curveList
        }
        return cmd1
    }
}
