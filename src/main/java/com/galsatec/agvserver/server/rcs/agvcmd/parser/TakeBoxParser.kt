/*
 * Parses a take-box command into a TakeBoxCmd. PATTERN checks the whole line and captures the
 * shelve values x, y, z and o, the box id b, and four optional integer settings. parse converts
 * these values and fills in defaults for the settings that are absent.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.constant.AgvReturnMode
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd

/**
 * pad up box from shelve command parser
 */
object TakeBoxParser : IRcsCmdParser {
    /**
     * The check, scan, return and profile options may appear only in that order, each at most
     * once; any other order fails the "$" anchor. x and y take up to six integer digits, z up to
     * two, and o may be negative.
     */
    private val PATTERN = Regex(
        "^" +
                TakeBoxCmd.PREFIX +
                "\\s+shelve=(?<x>\\d{1,6}(\\.\\d{1,6})?)" +
                "\\s+(?<y>\\d{1,6}(\\.\\d{1,6})?)" +
                "\\s+(?<z>\\d{1,2}(\\.\\d{1,6})?)" +
                "\\s+(?<o>-?\\d{1,3})" +

                "\\s+box=(?<b>[\\w_\\-:\\.]+)" +
                "(\\s+check=(?<check>\\d{1,3}))?" +
                "(\\s+scan=(?<scan>\\d{1,5}))?" +
                "(\\s+return=(?<return>\\d{1,2}))?" +
                "(\\s+profile=(?<profile>\\d{1,3}))?" +
                "$"
    )

    override fun parse(cmd: String): IRcsCmd? {
        val clearCmd = cmd.trim()
        if (!clearCmd.startsWith(TakeBoxCmd.PREFIX, true))
            return null

        val r = PATTERN.find(clearCmd) ?: return null
        val x = r.groups["x"]?.value ?: return null
        val y = r.groups["y"]?.value ?: return null
        val z = r.groups["z"]?.value ?: return null
        val o = r.groups["o"]?.value ?: return null
        val b = r.groups["b"]?.value ?: return null
        // Missing options default to check 0, scan 1, AgvReturnMode.DEFAULT.code and profile 0.
        // For example "box=A1 scan=2" gives check=0, scan=2, profile=0.
        val check = r.groups["check"]?.value?.toIntOrNull() ?: 0
        val scan = r.groups["scan"]?.value?.toIntOrNull() ?: 1
        val returnToMarker = r.groups["return"]?.value?.toIntOrNull() ?: AgvReturnMode.DEFAULT.code
        val profileNo = r.groups["profile"]?.value?.toIntOrNull() ?: 0

        return TakeBoxCmd(x.toDouble(), y.toDouble(), z.toDouble(), o.toInt(), b, check, scan, returnToMarker, profileNo)
    }
}
