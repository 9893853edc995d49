package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.constant.AgvReturnMode
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd

object ReleaseBoxParser : IRcsCmdParser {
    override fun parse(cmd: String): IRcsCmd? {
        var cmd = cmd
        cmd = cmd.trim()
        if (!cmd.startsWith(ReleaseBoxCmd.PREFIX, ignoreCase = true)) return null
        val m = PATTERN.find(cmd) ?: return null
        val x = m.groups["x"]?.value ?: return null
        val y = m.groups["y"]?.value ?: return null
        val z = m.groups["z"]?.value ?: return null
        val o = m.groups["o"]?.value ?: return null
        val box = m.groups["b"]?.value ?: return null
        // optional parameters fall back to defaults when absent
        val check = m.groups["check"]?.value?.toIntOrNull() ?: 0
        val scan = m.groups["scan"]?.value?.toIntOrNull() ?: 1
        val down = m.groups["down"]?.value?.toIntOrNull() ?: 1
        val ret = m.groups["return"]?.value?.toIntOrNull() ?: AgvReturnMode.DEFAULT.code
        val profile = m.groups["profile"]?.value?.toIntOrNull() ?: 0
        return ReleaseBoxCmd(
            x.toDouble(),
            y.toDouble(),
            z.toDouble(),
            o.toInt(),
            box,
            check,
            scan,
            down,
            ret,
            profile
        )
    }

    /**
     * Options match only in the order check, scan, down, return, profile, so "down=1 scan=0" fails
     * the regex and the line returns null.
     */
    private val PATTERN = Regex(
        ("^" + ReleaseBoxCmd.PREFIX
                + "\\s+shelve=(?<x>\\d{1,6}(\\.\\d{1,6})?)"
                + "\\s+(?<y>\\d{1,6}(\\.\\d{1,6})?)"
                + "\\s+(?<z>\\d{1,2}(\\.\\d{1,6})?)"
                + "\\s+(?<o>-?\\d{1,3})"
                + "\\s+box=(?<b>[\\w_\\-:\\.]+)(\\s+check=(?<check>[01]))?(\\s+scan=(?<scan>\\d{1,5}))?(\\s+down=(?<down>\\d))?(\\s+return=(?<return>\\d{1,2}))?(\\s+profile=(?<profile>\\d{1,3}))?$")
    )
}
