/*
 * Checks one start of the whole program on a fresh database: the start-up summary must report zero
 * failures, and sys_db_ver must hold one row for each file in the runners directory.
 */
package com.galsatec.agvserver

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProgramStartTest {
    @Test
    fun `on a fresh database every boot service starts and every patch runner is recorded`() {
        RunningProgram.start()
        assertTrue(RunningProgram.output().contains(Regex("统计 .* 失败0个")))
        // The relative path is resolved against the working directory, and every file in that
        // folder counts as one runner.
        val runners = File("src/main/java/com/galsatec/agvserver/server/dbver/runners").list()!!.size
        // The database was dropped by start(), so each row here was written during this boot.
        assertEquals(runners, RunningProgram.jdbc().queryForObject("select count(*) from sys_db_ver", Int::class.java))
    }
}
