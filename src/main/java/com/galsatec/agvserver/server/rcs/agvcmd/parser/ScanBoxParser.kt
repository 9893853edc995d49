/*
 * Parses a scan-box command with a shelf position and angle into a ScanBoxCmd numbered by
 * TaskSNService.inc(), and returns null for other or malformed text.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.ScanBoxCmd
import com.galsatec.agvserver.server.rcs.schedule.TaskSNService

//shelve=32.9 17.4 0.78 -90
//scan box shelve=32.9 17.4 0.78 -90
object ScanBoxParser : IRcsCmdParser {

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith(ScanBoxCmd.PREFIX, true)) {
            //不是自己处理的指令
            return null
        }
        // For "<prefix> shelve=32.9 17.4 0.78 -90" this gives x 32.9, y 17.4, z 0.78 and angle
        // -90. Only the angle may be negative, and z allows two integer digits.
        val r = PATTERN.find(c) ?: return null
        val x = r.groups["x"]?.value ?: return null
        val y = r.groups["y"]?.value ?: return null
        val z = r.groups["z"]?.value ?: return null
        val angle = r.groups["angle"]?.value ?: return null
        // TaskSNService.inc() is reached only after every group matched, so rejected text never
        // calls it.
        val scan_cmd = ScanBoxCmd(
            TaskSNService.inc(),
            x.toDouble(), y.toDouble(), z.toDouble(),
            angle.toInt()
        )
        return scan_cmd
    }

    private val PATTERN = Regex(
        "^" + ScanBoxCmd.PREFIX +
                "\\s+shelve=(?<x>\\d{1,6}(\\.\\d{1,6})?)\\s+(?<y>\\d{1,6}(\\.\\d{1,6})?)\\s+(?<z>\\d{1,2}(\\.\\d{1,6})?)" +
                "\\s+(?<angle>-?\\d{1,3})" +
                "$"
    )
}
