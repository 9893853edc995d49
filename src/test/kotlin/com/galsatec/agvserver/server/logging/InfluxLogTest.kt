package com.galsatec.agvserver.server.logging

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.InfluxDBHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class InfluxLogTest {
    @Test
    fun `log lines written through InfluxLogger, batch after batch and several a millisecond, are all read back by InfluxDBHelper, filtered by keyword`() {
        RunningProgram.start()
        // The nanoTime mark keeps this run's lines apart from those of earlier runs inside the
        // 5-minute window.
        val mark = "influx-log-test-${System.nanoTime()}"
        // Ten lines a millisecond make the logger post many small batches, each as soon as the last
        // was answered, on the connection it keeps open (some were lost when the replacement closed it),
        // and share their millisecond (the replacement, as InfluxDB, keeps one point per series and time).
        repeat(2000) { InfluxLogger.log(InfluxTable.httpapi, 0, "InfluxLogTest", "write", "$mark line $it"); if (it % 10 == 9) Thread.sleep(1) }
        InfluxLogger.log(InfluxTable.httpapi, 0, "InfluxLogTest", "write", "$mark one")
        InfluxLogger.log(InfluxTable.httpapi, 0, "InfluxLogTest", "write", "$mark two \"quoted\"")
        // "two" is logged last, so it is the sign to stop waiting.
        RunningProgram.waitUntil(20) { InfluxDBHelper.query("httpapi", "-5m", null, listOf(mark, "two"), 10).isNotEmpty() }
        // 2000 numbered lines plus "one" and "two"; the limit of 5000 stays above that.
        assertEquals(2002, InfluxDBHelper.query("httpapi", "-5m", null, listOf(mark), 5000).size)
        assertFalse(RunningProgram.output().contains("log lines dropped"))
        val thread = Thread.currentThread().name
        // A line reads back as "[thread] class.method message", with its quotes kept.
        assertEquals(listOf("[$thread] InfluxLogTest.write $mark two \"quoted\""),
            InfluxDBHelper.query("httpapi", "-5m", null, listOf(mark, "two"), 10))
    }
}
