/*
 * Parses LiftControlCmd.PREFIX with a 0/1 command, a 0/1 check flag and an optional code into a
 * LiftControlCmd, or null.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd

object LiftControlParser : IRcsCmdParser {
    private val PATTERN = Regex(
        """^${LiftControlCmd.PREFIX}\s+(?<cmd>[0-1])\s+(?<check>[0-1])(\s+(?<code>[\w\.,:\-_]{1,64}))?$"""
    )

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith(LiftControlCmd.PREFIX, ignoreCase = true)) {
            return null
        }

        val r = PATTERN.find(c) ?: return null
        val icmd = r.groups["cmd"]?.value?.toInt() ?: return null
        val icheck = r.groups["check"]?.value?.toInt() ?: return null
        // When absent the code becomes "0"; when present it is 1 to 64 word characters, dots,
        // commas, colons or hyphens.
        val scode = r.groups["code"]?.value ?: "0"
        return LiftControlCmd(icmd, icheck, scode)
    }
}
