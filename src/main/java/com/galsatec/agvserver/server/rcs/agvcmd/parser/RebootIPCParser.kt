/*
 * Recognises a reboot line that, once trimmed, equals RebootIPCCmd.PREFIX ignoring case, returning
 * a fresh RebootIPCCmd; anything else gives null.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.RebootIPCCmd

object RebootIPCParser : IRcsCmdParser {
    override fun parse(cmd: String): IRcsCmd? {
        val cmd = cmd.trim()
        if (!cmd.equals(RebootIPCCmd.PREFIX, ignoreCase = true)) return null
        return RebootIPCCmd()
    }
}
