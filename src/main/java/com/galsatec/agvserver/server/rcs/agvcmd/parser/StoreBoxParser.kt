/*
 * Parses a store-box command into a StoreBoxCmd: the prefix followed by three whitespace-separated
 * fields b, c and l. Any text that does not match gives null.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd

/**
 * Store Box command parser
 */
object StoreBoxParser : IRcsCmdParser {
    /**
     * The prefix is inserted into the pattern as is. b allows word characters, "-", ",", ":" and
     * "."; c is only 0 or 1; l is a single digit. For example "A-1 1 3" after the prefix gives
     * b="A-1", c=1, l=3.
     */
    private val PATTERN = Regex(
        "^" +
                StoreBoxCmd.PREFIX +
                "\\s+(?<b>[\\w_\\-,:\\.]+)" +
                "\\s+(?<c>[0-1])" +
                "\\s+(?<l>[0-9])" +
                "$"
    )

    override fun parse(cmd: String): IRcsCmd? {
        val clearCmd = cmd.trim()
        if (!clearCmd.startsWith(StoreBoxCmd.PREFIX, true))
            return null

        val r = PATTERN.find(clearCmd) ?: return null
        val b = r.groups["b"]?.value ?: return null
        val c = r.groups["c"]?.value?.toInt() ?: return null
        val l = r.groups["l"]?.value?.toInt() ?: return null

        return StoreBoxCmd(b, c, l)
    }
}
