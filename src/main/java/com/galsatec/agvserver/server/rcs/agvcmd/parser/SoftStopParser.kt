/*
 * Accepts only the bare soft-stop command: after trimming, the text must equal SoftStopCmd.PREFIX,
 * ignoring case, with no arguments.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.SoftStopCmd

/**
 * Soft-stop pause command parser
 */
object SoftStopParser : IRcsCmdParser {
    override fun parse(cmd: String): IRcsCmd? {
        val clearCmd = cmd.trim()
        if (!clearCmd.equals(SoftStopCmd.PREFIX, true))
            return null

        // Always built with 0, since no values are parsed.
        return SoftStopCmd(0)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val cmd = "soft-stop"
        val cmdObj = SoftStopParser.parse(cmd) ?: return
        println(cmdObj)
    }
}
