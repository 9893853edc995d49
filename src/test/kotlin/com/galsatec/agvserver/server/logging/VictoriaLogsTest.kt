/*
 * Writes log lines through InfluxLogger and reads them back with VictoriaLogsHelper.querymsg. The
 * first test also inspects the jsonline requests the program sent, as recorded by
 * RunningProgram.received on the port of VictoriaLogsHelper.url. Each test tags its lines with a
 * nanoTime mark, so lines from earlier runs never match its queries.
 */
package com.galsatec.agvserver.server.logging

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.VictoriaLogsHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.URL

class VictoriaLogsTest {
    @Test
    fun `log lines go to VictoriaLogs as JSON lines and the vl module reads them back by table and keyword`() {
        RunningProgram.start()
        val mark = "vl-log-test-${System.nanoTime()}"
        InfluxLogger.log(InfluxTable.httpapi, 0, "VictoriaLogsTest", "write", "$mark one")
        InfluxLogger.log(InfluxTable.httpapi, 0, "VictoriaLogsTest", "write", "$mark two (x)")
        // The test polls until both lines are readable, because writes reach the store
        // asynchronously.
        RunningProgram.waitUntil(20) { VictoriaLogsHelper.querymsg("httpapi", "-5m", null, listOf(mark), 10).size == 2 }
        val thread = Thread.currentThread().name
        assertEquals(listOf("httpapi" to "[$thread] VictoriaLogsTest.write $mark two (x)"),
            VictoriaLogsHelper.querymsg("httpapi", "-5m", null, listOf(mark, "TWO (X)"), 10).map { it.table to it.msg })
        // Each recorded request body is an array of JSON lines. Pairing every line with its
        // request's query parameters lets the assertion check _stream_fields for the one line
        // ending in "$mark one".
        val sent = RunningProgram.received(URL(VictoriaLogsHelper.url).port, "jsonline")
            .flatMap { request -> request["body"].asJsonArray.map { request["query"].asJsonObject to it.asJsonObject } }
            .single { it.second["_msg"].asString.endsWith("$mark one") }
        // Each line is streamed by app and table, with app "rcs" and the table name httpapi.
        assertEquals(listOf("app,table", "rcs", "httpapi"),
            listOf(sent.first["_stream_fields"].asString, sent.second["app"].asString, sent.second["table"].asString))
    }

    @Test
    fun `a relative start in minutes and seconds reads back the lines logged since then`() {
        RunningProgram.start()
        val mark = "vl-rel-test-${System.nanoTime()}"
        InfluxLogger.log(InfluxTable.httpapi, 0, "VictoriaLogsTest", "write", mark)
        RunningProgram.waitUntil(20) { VictoriaLogsHelper.querymsg("httpapi", "-5m", null, listOf(mark), 10).size == 1 }
        // "-5m30s" combines minutes and seconds; the line logged moments ago must still fall
        // inside it.
        assertEquals(1, VictoriaLogsHelper.querymsg("httpapi", "-5m30s", null, listOf(mark), 10).size)
    }
}
