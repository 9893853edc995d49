package com.galsatec.agvserver

import com.galsatec.agvserver.server.spring.ContextService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.Socket
import java.net.URL
import java.sql.DriverManager
import org.springframework.jdbc.core.JdbcTemplate

/**
 * The program as README's start command runs it, started once per test JVM on a fresh database:
 * the InfluxDB and VictoriaLogs replacements first, then main(). Its settings are the environment
 * that surefire sets (pom.xml); what it prints, to standard output and error, is kept for the tests
 * to read.
 */
object RunningProgram {
    val port: Int = System.getenv("RCS_SERVER_PORT").toInt()
    private val printed = ByteArrayOutputStream()
    private var started = false

    fun output(): String = synchronized(printed) { printed.toString(Charsets.UTF_8) }

    @Synchronized
    fun start() {
        if (started) return
        startStub("influxdb/influxdb_stub.py", URL(System.getenv("INFLUXDB_URL")).port)
        startStub("victorialogs/victorialogs_stub.py", URL(System.getenv("VICTORIALOGS_URL")).port)
        val server = "jdbc:mysql://${System.getenv("MYSQL_HOST")}:${System.getenv("MYSQL_PORT")}/?user=root"
        // The program then builds its schema from nothing, which the sys_db_ver count in
        // ProgramStartTest relies on.
        DriverManager.getConnection(server).use { it.createStatement().execute("DROP DATABASE IF EXISTS ${System.getenv("MYSQL_DB")}") }
        fun kept(console: PrintStream) = PrintStream(object : OutputStream() {
            // Single bytes go through the array overload, so both paths reach the console and the
            // buffer.
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                console.write(b, off, len)
                // Many threads print at once; the lock keeps output() from reading a half-written
                // buffer.
                synchronized(printed) { printed.write(b, off, len) }
            }
        }, true, "UTF-8")
        // Set before main, so start-up lines are captured too.
        System.setOut(kept(System.out))
        System.setErr(kept(System.err))
        main(arrayOf())
        waitUntil(120) { output().contains("启动计时 统计") }
        // Set only once the start-up summary is printed; a start that fails throws before this
        // line.
        started = true
    }

    fun jdbc(): JdbcTemplate = ContextService.context!!.getBean(JdbcTemplate::class.java)

    /** Starts `python3 stubs/<script> --port <port> <args>` for the rest of the run. */
    fun startStub(script: String, port: Int, vararg args: String) {
        // A replacement already listening on the port, from an earlier test or run, is reused.
        if (open(port)) return
        val process = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "$port") + args)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        waitUntil(20) { open(port) }
    }

    /** The requests the replacement on [port] kept ({path, body, ...}), those to [api] alone when given. */
    fun received(port: Int, api: String? = null): List<JsonObject> =
        JsonParser.parseString(URL("http://127.0.0.1:$port/__received").readText()).asJsonArray
            .map { it.asJsonObject }.filter { api == null || it["path"].asString.endsWith("/$api") }

    private fun open(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    fun waitUntil(seconds: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            // Polled every 200 ms; the deadline is checked only after a false result.
            if (System.currentTimeMillis() > end) throw AssertionError("not reached in $seconds s")
            Thread.sleep(200)
        }
    }
}
