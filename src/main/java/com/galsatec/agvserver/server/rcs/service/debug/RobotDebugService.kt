/*
 * Keeps one debug record per robot id in a concurrent map and renders the records as plain-text
 * tables. It produces a list of all tracked robots, each with a snapshot link, and per-robot
 * snapshots of properties and method calls, each under a timestamped header.
 */
package com.galsatec.agvserver.server.rcs.service.debug

import com.galsatec.common.time.DateExtention
import dnl.utils.text.table.TextTable
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap

object RobotDebugService {
    private val items = ConcurrentHashMap<Long, RobotDebugInfo>()

    fun get(robotId: Long): RobotDebugInfo {
        // Creates the record on first request and stores it, so log and getRobotSnapshot on an
        // unknown id add a new entry rather than failing.
        return items[robotId] ?: RobotDebugInfo(robotId).also { items[robotId] = it }
    }

    fun log(robotId: Long, callSite: String, msg: Any?) {
        get(robotId).call(callSite, msg)
    }

    fun getRobotList(): String {
        val titles = arrayOf("robotId", "sceneId", "robotSn", "link", "robotName")
        val robotTable = toTextTable(
            titles,
            items.values.map {
                val item = it.robotinfo()
                // The fourth column is a relative query string pointing at the time-sorted
                // snapshot of that robot; every field goes through ?. on the result of
                // robotinfo().
                arrayOf<Any?>(
                    item?.robotId,
                    item?.sceneId,
                    item?.robotSn,
                    "get-robot-snapshot?robotId=${item?.robotId}&sort=time",
                    item?.robotName,
                )
            }
        )
        return "robot list (${LocalDateTime.now().format(DateExtention.gFormat2Second)}):\r\n${robotTable}"
    }

    fun getRobotSnapshot(robotId: Long, sortMode: Int): String {
        val it = get(robotId)
        val stateTable = it.getStateTable()
        val callsTable = it.getCallTable(sortMode)

        val now = LocalDateTime.now().format(DateExtention.gFormat2Second)
        return "property list ($now):\r\n${stateTable}\r\n\r\nmethod call list ($now):\r\n${callsTable}"
    }

    fun toTextTable(titles: Array<String>, items: List<Array<Any?>>): String {
        val table = TextTable(titles, items.toTypedArray())
        return ByteArrayOutputStream().use { bos ->
            PrintStream(bos).use { ps ->
                table.printTable(ps, 0)
            }
            // TextTable prints to a stream, so the output is captured in memory and decoded as
            // UTF-8; closing the PrintStream first flushes it into the buffer.
            String(bos.toByteArray(), Charsets.UTF_8)
        }
    }
}
