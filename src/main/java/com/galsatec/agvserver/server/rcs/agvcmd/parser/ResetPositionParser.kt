/*
 * Parses "reset-position x=.. y=.. a=.. [map=..]" into ResetPositionCmd, with a null map when that
 * option is missing. Both the prefix check and the regex are case-sensitive. A main method prints
 * the groups of a sample line and a sample command as Gson JSON.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.ResetPositionCmd

object ResetPositionParser : IRcsCmdParser {
    override fun parse(cmd: String): IRcsCmd? {
        var cmd = cmd
        cmd = cmd.trim()
        if (!cmd.startsWith("reset-position")) return null
        val m = PATTERN.find(cmd) ?: return null
        val x = m.groups["x"]?.value?.toDouble() ?: return null
        val y = m.groups["y"]?.value?.toDouble() ?: return null
        val a = m.groups["a"]?.value?.toDouble() ?: return null
        val map = m.groups["map"]?.value
        return ResetPositionCmd(x, y, a, map)
    }

    /**
     * x and y allow a sign and up to eight integer digits, a up to three, each with at most six
     * decimals; map is 1 to 50 word characters.
     */
    private val PATTERN = Regex(
        ("^reset-position"
                + "\\s+x=(?<x>-?\\d{1,8}(\\.\\d{1,6})?)"
                + "\\s+y=(?<y>-?\\d{1,8}(\\.\\d{1,6})?)"
                + "\\s+a=(?<a>-?\\d{1,3}(\\.\\d{1,6})?)(\\s+map=(?<map>\\w{1,50}))?$")
    )

    @JvmStatic
    fun main(args: Array<String>) {
        val line = "reset-position x=-1.2 y=33.96 a=-90.369 map=SLAM_DD_1"
        val m = PATTERN.find(line) ?: return
        var s = m.groups["x"]?.value

        println(s)

        s = m.groups["y"]?.value
        println(s)

        s = m.groups["a"]?.value
        println(s)

        s = m.groups["map"]?.value
        println(s)

        val cmd: ResetPositionCmd = ResetPositionCmd(1.0, 3.0, 90.0, "SLAM_DD_6")
        val json = MagicHelper.gson.toJson(cmd)
        println(json)

    }
}
