/*
 * Parses ChasRotateCmd.PREFIX followed by a 0/1 flag, a signed angle and a 0/1 mode into a
 * ChasRotateCmd, returning null when the prefix or the pattern does not match.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd

object ChasRotateParser : IRcsCmdParser {
    private val PATTERN = Regex("""^${ChasRotateCmd.PREFIX}\s+(?<t>[0-1])\s+(?<a>-?\d{1,3}(\.\d{1,3})?)\s+(?<m>[0-1])$""")

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith(ChasRotateCmd.PREFIX, ignoreCase = true)) {
            return null
        }

        val r = PATTERN.find(c) ?: return null
        val t = r.groups["t"]?.value?.toInt() ?: return null
        val a = r.groups["a"]?.value?.toDouble() ?: return null
        val m = r.groups["m"]?.value?.toInt() ?: return null

        // The flag becomes a boolean: only "1" gives true.
        return ChasRotateCmd(t == 1, a, m)
    }
}
