/*
 * Parses a chas-backward text line into a ChasBackwardCmd, taking the target x and y, speed, mode,
 * an optional stop area and optional curve segments. Curve text is delegated to
 * ChasForwardParser.parse_curve_list, and every parsed segment then takes the command's speed.
 */
package com.galsatec.agvserver.server.rcs.agvcmd.parser

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsCmdParser
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd

object ChasBackwardParser : IRcsCmdParser {
    /**
     * x and y may be signed decimals, speed is an unsigned decimal, and mode has one to three
     * digits. It also allows an optional stop= value with up to six decimals, then an optional
     * curve= list of four-point P0,C0,C1,P1 groups with unsigned coordinates, separated by
     * semicolons.
     */
    val gCommandRegex = "^chas-backward\\s+(?<x>-?\\d+(\\.\\d+)?)\\s+(?<y>-?\\d+(\\.\\d+)?)\\s+(?<s>\\d+(\\.\\d+)?)\\s+(?<m>\\d{1,3})(?<stop>\\s+stop=\\d(\\.\\d{1,6})?)?(?<cl>\\s+curve=P0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*P1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\)(;\\s*P0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*P1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\))*)?\$".toRegex()

    override fun parse(cmd: String): IRcsCmd? {
        val c = cmd.trim()
        if (!c.startsWith("chas-backward", true)) {
            return null
        }
        val result = gCommandRegex.find(c) ?: return null
        val r = result

        val x = r.groups["x"]?.value?.toDouble() ?: return null
        val y = r.groups["y"]?.value?.toDouble() ?: return null
        val speed = r.groups["s"]?.value?.toDouble() ?: return null
        val mode = r.groups["m"]?.value?.toInt() ?: return null
        // The group keeps its leading " stop=", so the number is taken after "=": " stop=1.25"
        // gives 1.25, and the value is 0.5 when stop is absent.
        val stop: Double = r.groups["stop"]?.value?.substringAfter("=")?.toDouble() ?: 0.5
        val curve_list: List<CurvePath> = ChasForwardParser.parse_curve_list(r.groups["cl"]?.value)
        // For example, "chas-backward 1.5 -2 0.8 3" yields x=1.5, y=-2.0, speed=0.8, mode=3 and
        // stopArea=0.5, with no curves.
        val cmd_ChasBackward = ChasBackwardCmd(x, y, speed, mode, stopArea = stop)

        // curveList is assigned only when curves were parsed; otherwise the command keeps whatever
        // ChasBackwardCmd sets by default.
        if (curve_list.isNotEmpty()) {
            curve_list.forEach { it.speed = speed }
            cmd_ChasBackward.curveList = curve_list
        }
        return cmd_ChasBackward
    }
}
