/*
 * Turns a side-forward command line into a SideForwardCmd. parse trims the text and matches the
 * whole line against gCommandRegex. It converts the named groups to numbers, then passes the
 * optional curve section to parse_curve_list, which splits it into CurvePath objects with
 * gCurveRegex. main prints two sample results as JSON.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.model.CurvePoint
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.common.json.GsonLib

/**
 * Side-forward command parser
 */
object SideForwardParser : IRcsCmdParser {
    /**
     * Anchored at both ends, so trailing text fails the match. x and y may be negative; speed and
     * curve coordinates may not. The stop value has one integer digit and up to six decimals. The
     * cl group holds the leading " curve=" text plus one or more ";"-separated P0,C0,C1,P1
     * quadruples.
     */
    val gCommandRegex = Regex(

        // command
        "^side-forward\\s+" +
                // x coordinate
                "(?<x>-?\\d+(\\.\\d+)?)\\s+" +
                // y coordinate
                "(?<y>-?\\d+(\\.\\d+)?)\\s+" +
                // speed
                "(?<s>\\d+(\\.\\d+)?)\\s+" +
                // mode
                "(?<m>\\d{1,3})" +

                // stop time
                "(?<stop>\\s+stop=\\d(\\.\\d{1,6})?)?" +

                // curve list
                "(?<cl>\\s+curve=P0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*" +
                "C0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*" +
                "C1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*" +
                "P1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\)" +
                "(;\\s*P0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*" +
                "C0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*" +
                "C1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*" +
                "P1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\))*)?" +

            // end
            "$"
    )

    /**
     * Unanchored, so findAll over the cl text yields one match per quadruple and skips the
     * "curve=" prefix and the ";" separators.
     */
    val gCurveRegex = Regex(
        "P0\\((?<p0x>\\d+(\\.\\d+)?),\\s*(?<p0y>\\d+(\\.\\d+)?)\\),\\s*" +
                "C0\\((?<c0x>\\d+(\\.\\d+)?),\\s*(?<c0y>\\d+(\\.\\d+)?)\\),\\s*" +
                "C1\\((?<c1x>\\d+(\\.\\d+)?),\\s*(?<c1y>\\d+(\\.\\d+)?)\\),\\s*" +
                "P1\\((?<p1x>\\d+(\\.\\d+)?),\\s*(?<p1y>\\d+(\\.\\d+)?)\\)"
    )

    override fun parse(cmd: String): IRcsCmd? {
        val cleanCmd = cmd.trim()
        if (!cleanCmd.startsWith("side-forward", true))
            return null

        // use regex obtain values
        val r = gCommandRegex.find(cleanCmd) ?: return null
        val x = r.groups["x"]?.value?.toDouble() ?: return null
        val y = r.groups["y"]?.value?.toDouble() ?: return null
        val speed = r.groups["s"]?.value?.toDouble() ?: return null
        val mode = r.groups["m"]?.value?.toInt() ?: return null
        // The stop group includes " stop=", so the number is read after "=": " stop=0.5" gives
        // 0.5. When the option is absent, the value defaults to 0.5.
        val stopTime = r.groups["stop"]?.value?.substringAfter("=")?.toDouble() ?: 0.5

        // parser curve list
        val curveList = parse_curve_list(r.groups["cl"]?.value)

        val cmdObj = SideForwardCmd(x, y, speed, mode, stopArea = stopTime)
        // Curves are attached only when at least one was parsed; otherwise curveList keeps
        // whatever SideForwardCmd gives it.
        if (curveList.isNotEmpty()) {
            // curve speed is same as command speed
            curveList.forEach { it.speed = speed }
            cmdObj.curveList = curveList
        }

        return cmdObj
    }

    /**
     * Returns an empty list for a null or blank section; otherwise it returns one CurvePath per
     * quadruple, in text order.
     */
    fun parse_curve_list(str: String?): List<CurvePath> {
        if (str.isNullOrBlank())
            return emptyList()

        val curveList = mutableListOf<CurvePath>()

        val matches = gCurveRegex.findAll(str)
        for (match in matches) {
            val p0x = match.groups["p0x"]?.value?.toDouble() ?: continue
            val p0y = match.groups["p0y"]?.value?.toDouble() ?: continue
            val c0x = match.groups["c0x"]?.value?.toDouble() ?: continue
            val c0y = match.groups["c0y"]?.value?.toDouble() ?: continue
            val c1x = match.groups["c1x"]?.value?.toDouble() ?: continue
            val c1y = match.groups["c1y"]?.value?.toDouble() ?: continue
            val p1x = match.groups["p1x"]?.value?.toDouble() ?: continue
            val p1y = match.groups["p1y"]?.value?.toDouble() ?: continue

            curveList.add(
                CurvePath().apply {
                    p0 = CurvePoint().also { it.x = p0x; it.y = p0y }
                    c0 = CurvePoint().also { it.x = c0x; it.y = c0y }
                    c1 = CurvePoint().also { it.x = c1x; it.y = c1y }
                    p1 = CurvePoint().also { it.x = p1x; it.y = p1y }
                }
            )
        }

        return curveList
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // test
        val cmd = "side-forward 1.0 2.0 3.0 1 stop=0.5"
        // If parse returns null, the empty string is serialized instead. This input gives x=1.0,
        // y=2.0, speed=3.0, mode=1, stopArea=0.5 and no curves.
        val cmdObj = SideForwardParser.parse(cmd) ?: ""
        println(GsonLib.toJson(cmdObj))

        // test
        val cmd2 = "side-forward 1.0 2.0 3.0 1 stop=0.5 curve=P0(1,2.0),C0(1.1,2.1),C1(1.2,2.2),P1(1.3,2.3);P0(1,2.0),C0(1.1,2.1),C1(1.2,2.2),P1(1.3,2.3)"
        // Yields two identical curves, P0(1,2) C0(1.1,2.1) C1(1.2,2.2) P1(1.3,2.3), each with
        // speed 3.0.
        val cmdObj2 = SideForwardParser.parse(cmd2) ?: ""
        println(GsonLib.toJson(cmdObj2))
    }
}
