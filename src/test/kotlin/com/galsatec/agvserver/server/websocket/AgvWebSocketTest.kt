/*
 * Acts as a robot on the program's websocket, using the JDK WebSocket client inside Robot. Robot
 * gathers each text message into a queue of JSON frames that next() polls. send() wraps content in
 * a Header with RequestID, Path, Timestamp and TTL. login() binds the new socket to a robot
 * session row, so that command() can check the frames sent to that session. The tests cover the
 * handshake and error replies, a burst of echoes, a script served through magic-api, removal from
 * websoc_state on close, and a signed command.
 */
package com.galsatec.agvserver.server.websocket

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.config.ConfigService
import com.galsatec.agvserver.server.rcs.RobotControlService
import com.galsatec.agvserver.server.spring.ContextService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.apache.commons.codec.digest.DigestUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.ssssssss.magicapi.model.MagicNotify
import org.ssssssss.magicapi.provider.MagicAPIService

/** A robot on ws://127.0.0.1:PORT/v1/agv/ws: what it sends, and the frames the server sends it. */
class AgvWebSocketTest {
    /**
     * Connects on construction; the ids in websoc_state from before the connection are kept so
     * that login can tell which socket is its own.
     */
    internal class Robot : WebSocket.Listener {
        private val before = RunningProgram.jdbc().queryForList("select websoc_id from websoc_state", String::class.java).toSet()
        val frames = LinkedBlockingQueue<JsonObject>()
        /**
         * Holds the parts of a fragmented message until the last part arrives.
         */
        private val text = StringBuilder()
        val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:${RunningProgram.port}/v1/agv/ws"), this).get(10, TimeUnit.SECONDS)

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            // Only a complete message is parsed and queued; the buffer is then cleared for the
            // next one.
            if (last) frames.add(JsonParser.parseString(text.toString()).asJsonObject).also { text.setLength(0) }
            // The JDK client delivers another message only after request, so without this call the
            // robot would receive nothing further.
            webSocket.request(1)
            return null
        }

        fun send(path: String, rid: String, content: String = "{}") =
            ws.sendText("""{"Header":{"RequestID":"$rid","Path":"$path","Timestamp":${System.currentTimeMillis()},"TTL":30},"Content":$content}""", true).get()

        /**
         * Waits up to 15 seconds for the next frame and fails the test if none comes.
         */
        fun next(): JsonObject = frames.poll(15, TimeUnit.SECONDS) ?: throw AssertionError("no frame")

        /** A robot's link comes from the deployment's login script; here it is the row that script writes. */
        fun login(robotId: Long) {
            val jdbc = RunningProgram.jdbc()
            var socket: String? = null
            RunningProgram.waitUntil(10) {
                // The new socket is the one id that was not in before.
                socket = (jdbc.queryForList("select websoc_id from websoc_state", String::class.java) - before).firstOrNull()
                socket != null
            }
            // replace into overwrites any earlier row for the same robot, with session s<id> and
            // secret secret<id>.
            jdbc.update("replace into robot_session (robot_id, session, websoc_id, secret) values (?, ?, ?, ?)", robotId, "s$robotId", socket, "secret$robotId")
        }

        /** The content of the next frame, a command [path] to the session of [robotId], signed with its secret. */
        fun command(path: String, robotId: Long): JsonObject {
            val frame = next()
            val h = frame.getAsJsonObject("Header")
            assertEquals(path, h["Path"].asString)
            assertEquals("s$robotId", h["Session"].asString)
            // For example, path /chas-forward, id r1, robot 200 and timestamp 5 give
            // path=/chas-forward,request-id=r1,secret=secret200,timestamp=5, whose SHA-1 hex must
            // equal Sign.
            val signed = "path=$path,request-id=${h["RequestID"].asString},secret=secret$robotId,timestamp=${h["Timestamp"].asLong}"
            assertEquals(DigestUtils.sha1Hex(signed), h["Sign"].asString)
            return frame.getAsJsonObject("Content")
        }
    }

    private fun JsonObject.header() = getAsJsonObject("Header")

    @Test
    fun `handshake gives the server's public key, a bad frame 400 or nothing, an unknown path 404, echo its content`() {
        RunningProgram.start()
        val robot = Robot()
        robot.send("/handshake", "ws-1")
        robot.next().also {
            assertEquals("ws-1", it.header()["RequestID"].asString)
            assertEquals("/handshake", it.header()["Path"].asString)
            assertEquals(ConfigService.config.server.rsaPublicKeyPkcs1, it.getAsJsonObject("Content")["PublicKey"].asString)
        }
        // Text that is not JSON gets no reply: the next frame received is the answer to "bad id".
        robot.ws.sendText("not json", true).get()
        // A RequestID containing a space is refused with 400.
        robot.send("/handshake", "bad id")
        robot.next().header().also {
            assertEquals(400, it["Code"].asInt)
            assertEquals("invalid Header.RequestID", it["ErrMsg"].asString)
        }
        robot.send("/no/such/path", "ws-2")
        robot.next().header().also {
            assertEquals("ws-2", it["RequestID"].asString)
            assertEquals("/no/such/path", it["Path"].asString)
            assertEquals(404, it["Code"].asInt)
        }
        robot.send("/test/echo", "ws-3", """{"Msg":"hello"}""")
        robot.next().also {
            assertEquals("ws-3", it.header()["RequestID"].asString)
            assertEquals("hello", it.getAsJsonObject("Content")["Msg"].asString)
        }
        // over FormatFilter's 8 KB, within what the container takes
        robot.send("/test/echo", "ws-big", """{"Msg":"${"x".repeat(9000)}"}""")
        robot.next().header().also {
            assertEquals("ws-big", it["RequestID"].asString)
            assertEquals(400, it["Code"].asInt)
            assertEquals("content too large", it["ErrMsg"].asString)
        }
        // No frame is left over, so nothing else answered the bad input.
        assertNull(robot.frames.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun `a burst of requests on one socket, sent with no pause, gets every reply`() {
        RunningProgram.start()
        val robot = Robot()
        val ids = (1..30).map { "ws-burst-$it" }
        ids.forEach { robot.send("/test/echo", it, """{"Msg":"$it"}""") }
        // Replies are matched by RequestID, so they may come back in any order.
        val replies = ids.map { robot.next() }.associate { it.header()["RequestID"].asString to it.getAsJsonObject("Content")["Msg"].asString }
        assertEquals(ids.associateWith { it }, replies)
    }

    @Test
    fun `a script under the local agv rest path answers its websocket path`() {
        RunningProgram.start()
        val magic = ContextService.context!!.getBean(MagicAPIService::class.java)
        // the store is the classpath folder magic-api; a deployment adds a script there and has it reloaded
        val group = File(javaClass.classLoader.getResource("magic-api")!!.toURI()).resolve("api/ws-test-agv")
        // One above the latest updateTime among the loaded scripts, used as the new script's
        // create and update time.
        val updated = magic.apiList().maxOf { it.updateTime } + 1
        group.mkdirs()
        try {
            group.resolve("group.json").writeText("""{"id":"ws-test-agv","name":"ws-test-agv","type":"1","parentId":"0","path":"/v1/local/rest/agv"}""")
            // The file holds the script's metadata as JSON, then a line of equals signs, then the
            // script body.
            group.resolve("whoami.ms").writeText("""{"id":"ws-test-whoami","groupId":"ws-test-agv","name":"whoami","method":"POST","path":"/whoami","createTime":$updated,"updateTime":$updated}
================================
return {rid: header.requestID, length: message.length()};""")
            magic.processNotify(MagicNotify("ws-test", null, 0, 0))
            val robot = Robot()
            var reply = JsonObject()
            // Until the script is loaded the path answers with a Code, so the request is sent
            // again until a reply comes without one.
            RunningProgram.waitUntil(30) {
                robot.send("/whoami", "ws-4")
                reply = robot.next()
                !reply.header().has("Code")
            }
            assertEquals("ws-4", reply.header()["RequestID"].asString)
            assertEquals("ws-4", reply.getAsJsonObject("Content")["rid"].asString)
        } finally {
            // Removes the group and reloads, so the script does not stay for other tests.
            group.deleteRecursively()
            magic.processNotify(MagicNotify("ws-test", null, 0, 0))
        }
    }

    @Test
    fun `a closed socket leaves websoc_state and is not listed again`() {
        RunningProgram.start()
        val jdbc = RunningProgram.jdbc()
        val before = jdbc.queryForList("select websoc_id from websoc_state", String::class.java).toSet()
        val robot = Robot()
        var socket: String? = null
        RunningProgram.waitUntil(10) {
            socket = (jdbc.queryForList("select websoc_id from websoc_state", String::class.java) - before).firstOrNull()
            socket != null
        }
        robot.ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS)
        // Counts the websoc_state rows for this socket id.
        val rows = { jdbc.queryForObject("select count(*) from websoc_state where websoc_id = ?", Int::class.java, socket) }
        RunningProgram.waitUntil(10) { rows() == 0 }
        // the state of open sockets is sent every 3 seconds
        Thread.sleep(7000)
        // The row has not come back after at least two of the periodic sends.
        assertEquals(0, rows())
    }

    @Test
    fun `a connected robot receives the command sent to it, signed with its session secret`() {
        RunningProgram.start()
        val robot = Robot().apply { login(200) }
        // The numbers map in order to DstX, DstY, Speed and Mode, and stop= maps to StopArea.
        RobotControlService.send(200, RobotControlService.parse("chas-forward 3.5 2 0.8 1 stop=0.2")!!)
        val c = robot.command("/chas-forward", 200)
        assertEquals(listOf(3.5, 2.0, 0.8, 1.0, 0.2), listOf("DstX", "DstY", "Speed", "Mode", "StopArea").map { c[it].asDouble })
    }
}
