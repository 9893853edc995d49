/*
 * Checks that a licence text which does not decrypt to a valid licence stops the program. The test
 * runs Child in a new JVM, using the same java binary and classpath, with that text in
 * RCS_SOFT_LICENSE. It reads the child's merged output and expects exit code 1, the expiry
 * warning, and no sign of the line Child prints once SoftLicenseService.run() returns.
 */
package com.galsatec.agvserver.server.softlicense

import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SoftLicenseTest {
    /** Runs the licence service in a child JVM, since RCSEnv reads RCS_SOFT_LICENSE once per JVM. */
    object Child {
        @JvmStatic
        fun main(args: Array<String>) {
            SoftLicenseService.run()
            println("still running")
        }
    }

    @Test
    fun `a licence text that does not decrypt to a valid licence halts the program`() {
        val java = ProcessHandle.current().info().command().get()
        val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Child::class.java.name)
            .redirectErrorStream(true)
        child.environment()["RCS_SOFT_LICENSE"] = "bm90IGEgbGljZW5jZSwganVzdCBzb21lIHRleHQ="
        val process = child.start()
        // Reads until the child closes its output, so the wait below only bounds the exit itself.
        val printed = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(1, process.exitValue(), printed)
        assertTrue(printed.contains("WARNING: Soft license expired") && !printed.contains("still running"), printed)
    }
}
