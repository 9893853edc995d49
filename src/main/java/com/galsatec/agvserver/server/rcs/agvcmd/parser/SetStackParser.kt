/*
 * Parses a set-stack command of one to MaxBoxCount box codes into a SetStackCmd. PATTERN checks
 * the whole line first, then BoxCodePattern extracts the tokens.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.SetStackCmd

//set-stack st2 st3 str4
//0 = empty
//1-10
object SetStackParser : IRcsCmdParser {

    override fun parse(cmd: String) :IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith(SetStackCmd.PREFIX, true)) {
            //不是自己处理的指令
            return null
        }
        if(!PATTERN.matches(c)) {
            return null //字符数字格式错误
        }

        // Each whitespace-led token becomes one slot, in order, and EmptyCode marks an empty slot,
        // so "<prefix> A 0 B" yields ["A", "", "B"].
        val items = BoxCodePattern.findAll(c).map {
            val str = it.value.trim()
            if( str == EmptyCode ) "" else str
        }.toList()

        if( items.size > MaxBoxCount ) {
            return null //超过最大数量限制
        }

        return SetStackCmd(items)
    }

    private const val MaxBoxCount = 10
    private val PATTERN = Regex("^" + SetStackCmd.PREFIX + "(\\s+(\\S+)){1,$MaxBoxCount}$")
    private val BoxCodePattern = Regex("\\s+(\\S+)")
    private val EmptyCode = "0"
}
