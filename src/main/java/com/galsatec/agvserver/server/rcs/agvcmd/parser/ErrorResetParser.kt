/*
 * Parses ErrorResetCmd.PREFIX plus a numeric argument into an ErrorResetCmd, returning null on any
 * mismatch.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.ErrorResetCmd

object ErrorResetParser : IRcsCmdParser {
    /**
     * The argument is one to six plain digits, at most 999999, so toInt below cannot overflow.
     */
    private val PATTERN = Regex("""^${ErrorResetCmd.PREFIX}\s+(?<o>\d{1,6})$""")

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith(ErrorResetCmd.PREFIX, ignoreCase = true)) {
            return null
        }

        val r = PATTERN.find(c) ?: return null
        val o = r.groups["o"]?.value?.toInt() ?: return null
        return ErrorResetCmd(o)
    }
}
