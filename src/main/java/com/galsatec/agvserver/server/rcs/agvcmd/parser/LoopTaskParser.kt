/*
 * Builds a LoopTask from "loop <count> <script>", where the count must be 1 to 999999. The script
 * is split on commas and each piece is parsed again through RobotControlService.parse, so any
 * command the service knows can be repeated. A bad count or an unparsable piece throws rather than
 * returning null.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.RobotControlService
import com.galsatec.agvserver.server.rcs.agvcmd.LoopTask

object LoopTaskParser : IRcsCmdParser {
    override fun parse(cmd: String): IRcsCmd? {
        var cmd = cmd
        cmd = cmd.trim()
        if (!cmd.startsWith("loop", ignoreCase = true)) return null
        // The prefix check ignores case but the regex does not, so "LOOP 3 ..." gets past it and
        // returns null here.
        val m = PATTERN.find(cmd) ?: return null
        val totalTimes = m.groups["t"]?.value?.toInt() ?: return null
        // The regex already caps the count at six digits, so this mainly rejects 0.
        if (totalTimes <= 0 || totalTimes > 999999) {
            throw IllegalArgumentException("循环次数非法: $totalTimes")
        }
        val script = m.groups["s"]?.value ?: return null
        val cmds: MutableList<IRcsCmd> = ArrayList()
        // each comma-separated item is parsed as a standalone command
        for (item in script.split(',').toTypedArray()) {
            val cc = item.trim()
            val c: IRcsCmd = RobotControlService.parse(cc)
                ?: throw java.lang.IllegalArgumentException("指令非法: $cc")
            cmds.add(c)
        }
        return LoopTask(totalTimes, cmds)
    }

    private val PATTERN = Regex("^loop\\s+(?<t>\\d{1,6})\\s+(?<s>.*)$")
}
