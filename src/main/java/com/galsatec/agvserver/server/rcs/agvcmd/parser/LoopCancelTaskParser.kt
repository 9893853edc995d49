/*
 * Recognises a bare loop-cancel line, which after trimming must equal LoopCancelTask.PREFIX
 * ignoring case with no arguments, else null.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.LoopCancelTask

object LoopCancelTaskParser : IRcsCmdParser {
    override fun parse(cmd: String): IRcsCmd? {
        var cmd = cmd
        cmd = cmd.trim()
        if (!cmd.equals(LoopCancelTask.PREFIX, ignoreCase = true)) return null
        return LoopCancelTask()
    }
}
