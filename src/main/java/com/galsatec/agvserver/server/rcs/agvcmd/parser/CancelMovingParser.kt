/*
 * Accepts only the bare cancel-moving prefix, ignoring case and surrounding whitespace, and
 * returns null for anything else, including extra arguments.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.CancelMovingCmd

object CancelMovingParser : IRcsCmdParser {

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.equals(CancelMovingCmd.PREFIX, true)) {
            return null
        }

        return CancelMovingCmd()
    }
}
