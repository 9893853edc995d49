/*
 * Parses a raise-alarm line into RaiseAlarmCmd from a numeric code and a one-token message.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.RaiseAlarmCmd

object RaiseAlarmParser : IRcsCmdParser {
    override fun parse(cmd: String): IRcsCmd? {
        var cmd = cmd
        cmd = cmd.trim()
        if (!cmd.startsWith(RaiseAlarmCmd.PREFIX, ignoreCase = true)) return null
        val m = PATTERN.find(cmd) ?: return null
        // \d+ has no length limit, so a code past Int range makes toIntOrNull give null and the
        // line is rejected.
        val code = m.groups["code"]?.value?.toIntOrNull() ?: return null
        val msg = m.groups["msg"]?.value ?: return null
        return RaiseAlarmCmd(code, msg)
    }

    /**
     * msg is \S+, so a message with spaces does not match.
     */
    private val PATTERN =
        Regex("^" + RaiseAlarmCmd.PREFIX + "\\s+(?<code>\\d+)\\s+(?<msg>\\S+)$")

}
