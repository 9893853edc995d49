/*
 * Parses a pick-box line into PickBoxCmd from a box id, a 0/1 check flag and a single-digit layer,
 * returning null on any shape mismatch.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd

object PickBoxParser : IRcsCmdParser {
    override fun parse(cmd: String): IRcsCmd? {
        var cmd = cmd
        cmd = cmd.trim()
        if (!cmd.startsWith(PickBoxCmd.PREFIX, ignoreCase = true)) return null
        val m = PATTERN.find(cmd) ?: return null
        val box = m.groups["b"]?.value ?: return null
        val check = m.groups["c"]?.value?.toInt() ?: return null
        val layer = m.groups["l"]?.value?.toInt() ?: return null
        return PickBoxCmd(box, check, layer)
    }

    /**
     * Box ids may hold word characters, '-', ',', ':' and '.'; since c and l are digit-only
     * groups, toInt above cannot fail.
     */
    private val PATTERN =
        Regex("^" + PickBoxCmd.PREFIX + "\\s+(?<b>[\\w_\\-,:\\.]+)\\s+(?<c>[0-1])\\s+(?<l>[0-9])$")
}
