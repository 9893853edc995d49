/*
 * Turns a text line into a LocalizationModeCmd. A case-insensitive prefix check comes first, then
 * the regex captures a mode word and three numbers. The mode is upper-cased and must be QR, ODOM
 * or SLAM, and any mismatch yields null so other parsers can try the line.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.LocalizationModeCmd
import java.util.Locale

object LocalizationModeParser : IRcsCmdParser {
    override fun parse(cmd: String): IRcsCmd? {
        var cmd = cmd
        cmd = cmd.trim()
        if (!cmd.startsWith(LocalizationModeCmd.PREFIX, ignoreCase = true)) return null
        val m = PATTERN.find(cmd) ?: return null
        val mode = m.groups["m"]?.value?.uppercase(Locale.ROOT) ?: return null
        if (mode != "QR" && mode != "ODOM" && mode != "SLAM") {
            return null
        }
        val x = m.groups["x"]?.value?.toDouble() ?: return null
        val y = m.groups["y"]?.value?.toDouble() ?: return null
        val a = m.groups["a"]?.value?.toDouble() ?: return null
        return LocalizationModeCmd(mode, x, y, a)
    }

    /**
     * x and y accept only unsigned decimals while a may carry a minus sign, e.g. "... slam 12.5 3
     * -90" gives SLAM, 12.5, 3.0, -90.0.
     */
    private val PATTERN =
        Regex("^" + LocalizationModeCmd.PREFIX + "\\s+(?<m>\\w+)\\s+(?<x>\\d+(\\.\\d+)?)\\s+(?<y>\\d+(\\.\\d+)?)\\s+(?<a>-?\\d+(\\.\\d+)?)$")
}
