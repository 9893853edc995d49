/*
 * Turns a "chas-forward x y speed mode [stop=v] [curve=...]" line into a ChasForwardCmd, or null
 * when the text does not fit. parse checks the prefix, validates the whole line with gCommandRegex
 * and reads its groups. It then hands the raw curve text to parse_curve_list, which cuts it into
 * CurvePath objects, and copies the command speed onto each curve.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.model.CurvePoint
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.common.json.GsonLib

object ChasForwardParser : IRcsCmdParser {
    /**
     * x and y may be negative, but speed and all curve coordinates may not; mode has one to three
     * digits, and curve segments of four points each are joined by semicolons.
     */
    val gCommandRegex = Regex("""^chas-forward\s+(?<x>-?\d+(\.\d+)?)\s+(?<y>-?\d+(\.\d+)?)\s+(?<s>\d+(\.\d+)?)\s+(?<m>\d{1,3})(?<stop>\s+stop=\d(\.\d{1,6})?)?(?<cl>\s+curve=P0\(\d+(\.\d+)?,\s*\d+(\.\d+)?\),\s*C0\(\d+(\.\d+)?,\s*\d+(\.\d+)?\),\s*C1\(\d+(\.\d+)?,\s*\d+(\.\d+)?\),\s*P1\(\d+(\.\d+)?,\s*\d+(\.\d+)?\)(;\s*P0\(\d+(\.\d+)?,\s*\d+(\.\d+)?\),\s*C0\(\d+(\.\d+)?,\s*\d+(\.\d+)?\),\s*C1\(\d+(\.\d+)?,\s*\d+(\.\d+)?\),\s*P1\(\d+(\.\d+)?,\s*\d+(\.\d+)?\))*)?$""")
    val gCurveRegex = Regex("""P0\((?<p0x>\d+(\.\d+)?),\s*(?<p0y>\d+(\.\d+)?)\),\s*C0\((?<c0x>\d+(\.\d+)?),\s*(?<c0y>\d+(\.\d+)?)\),\s*C1\((?<c1x>\d+(\.\d+)?),\s*(?<c1y>\d+(\.\d+)?)\),\s*P1\((?<p1x>\d+(\.\d+)?),\s*(?<p1y>\d+(\.\d+)?)\)""")

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith("chas-forward", ignoreCase = true)) {
            return null
        }

        // The prefix test ignores case but this pattern does not, so "CHAS-FORWARD ..." passes the
        // test above and still returns null here.
        val r = gCommandRegex.find(c) ?: return null
        val x = r.groups["x"]?.value?.toDouble() ?: return null
        val y = r.groups["y"]?.value?.toDouble() ?: return null
        val speed = r.groups["s"]?.value?.toDouble() ?: return null
        val mode = r.groups["m"]?.value?.toInt() ?: return null
        // The group keeps its leading space and "stop=", so only the text after "=" is parsed;
        // without the option the stop area is 0.5.
        val stop = r.groups["stop"]?.value?.substringAfter("=")?.toDouble() ?: 0.5
        val cl = parse_curve_list(r.groups["cl"]?.value)
        val c_cmd = ChasForwardCmd(x, y, speed, mode, stopArea = stop)
        if (cl.isNotEmpty()) {
            for (cp in cl) {
                // 设置曲线的速度
                cp.speed = speed
            }
            c_cmd.curveList = cl
        }

        return c_cmd
    }

    /**
     * Expects text already accepted by gCommandRegex; null or blank gives an empty list, and each
     * P0..P1 match becomes one CurvePath in input order.
     */
    fun parse_curve_list(str: String?): List<CurvePath> {
        if (str.isNullOrBlank()) {
            return emptyList()
        }

        val curve_list = mutableListOf<CurvePath>()
        for (match in gCurveRegex.findAll(str)) {
            val p0x = match.groups["p0x"]?.value?.toDouble() ?: continue
            val p0y = match.groups["p0y"]?.value?.toDouble() ?: continue
            val c0x = match.groups["c0x"]?.value?.toDouble() ?: continue
            val c0y = match.groups["c0y"]?.value?.toDouble() ?: continue
            val c1x = match.groups["c1x"]?.value?.toDouble() ?: continue
            val c1y = match.groups["c1y"]?.value?.toDouble() ?: continue
            val p1x = match.groups["p1x"]?.value?.toDouble() ?: continue
            val p1y = match.groups["p1y"]?.value?.toDouble() ?: continue

            val path = CurvePath()
            path.p0 = CurvePoint().apply { x = p0x; y = p0y }
            path.c0 = CurvePoint().apply { x = c0x; y = c0y }
            path.c1 = CurvePoint().apply { x = c1x; y = c1y }
            path.p1 = CurvePoint().apply { x = p1x; y = p1y }

            curve_list.add(path)
        }

        return curve_list
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // The second sample yields two identical curves with speed 3.0; a null result prints as an
        // empty JSON string.
        val cmd = "chas-forward 1.0 2.0 3.0 1 stop=0.5"
        println(GsonLib.toJson(parse(cmd) ?: ""))

        val cmd1 = "chas-forward 1.0 2.0 3.0 1 stop=0.5 curve=P0(1,2.0),C0(1.1,2.1),C1(1.2,2.2),P1(1.3,2.3);P0(1,2.0),C0(1.1,2.1),C1(1.2,2.2),P1(1.3,2.3)"
        println(GsonLib.toJson(parse(cmd1)?:""))
    }
}
