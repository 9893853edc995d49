/*
 * Reports the license expiry as a display string by reading a fixed license info file and scanning
 * its lines. readExpireTime handles the file and any failure, parseExpireTime does the matching,
 * and both log each step to InfluxLogger under their own method name.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import java.io.File

object LicenseHelper {
    /**
     * A forever marker on any line outranks every EndTime line.
     */
    private val mForeverRegex = Regex("EndTime:\\s*forever")
    /**
     * Captures group t in the form yyyy-MM-dd HH:mm:ss, allowing any whitespace after the colon.
     */
    private val mEndTimeRegex = Regex("EndTime:\\s*(?<t>\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2})")
    private val UNKNOWN = "无"
    private val FOREVER = "永久"


    private fun info(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    }


    fun readExpireTime() : String {
        val file = File("/tmp/agv-server-license.info")
        if (!file.exists()) { readExpireTime_log("license file not found"); return UNKNOWN }

        try {
            return parseExpireTime(file.readText())
        } catch(e: Throwable) {
            readExpireTime_log("WARNING ${e.message}")
            e.stackTrace?.take(5)?.forEach {
                readExpireTime_log(it)
            }
            return UNKNOWN
        }
    }


    fun parseExpireTime(text: String) : String {
        val lines = text.lines()

        parseExpireTime_log("lines=${lines}")

        // forever ?
        if (lines.any { mForeverRegex.containsMatchIn(it) }) {
            parseExpireTime_log("forever"); return FOREVER
        }

        // end time ?
        lines.forEach {
            // The first matching line wins; because forEach is inline, this return leaves
            // parseExpireTime itself.
            mEndTimeRegex.find(it)?.let {
                val endTime = it.groups["t"]?.value ?: UNKNOWN
                parseExpireTime_log("EndTime=" + endTime)
                return endTime
            }
        }

        // unknown
        parseExpireTime_log("unknown")
        return UNKNOWN
    }


    private fun readExpireTime_log(msg: Any?) = info("readExpireTime", msg)
    private fun parseExpireTime_log(msg: Any?) = info("parseExpireTime", msg)

}
