/*
 * Drives each outbound peer of scene 16 through the running program. The @BeforeAll scene() builds
 * the map, shelves, cells, server rows and gate once, then waits until the program has loaded
 * them; every test reuses that state through the companion helpers. HTTP peers are scripts on
 * fixed ports that peer() reconfigures and reads through /__state. Redis peers are played in the
 * test by listen() and publish(). Under OrderAnnotation the two @Order tests run first, gate then
 * RGS bind, and the rest after them, because unannotated methods get JUnit's higher default order.
 */
package com.galsatec.agvserver.server.outbound

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.autogate.AutogateService
import com.galsatec.agvserver.server.continuing.ContinuingOrderRebuildService
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import com.galsatec.agvserver.server.event.AfterTakingBoxEvent
import com.galsatec.agvserver.server.ibox.NotifyPuttingDoneEvent
import com.galsatec.agvserver.server.ibox.NotifyTakingDoneEvent
import com.galsatec.agvserver.server.ibox.RequestPuttingEvent
import com.galsatec.agvserver.server.ibox.RequestTakingEvent
import com.galsatec.agvserver.server.ioswap.IORequestResultFlag
import com.galsatec.agvserver.server.lift.DefaultLiftCallService
import com.galsatec.agvserver.server.pubsub.model.lift.LiftActions
import com.galsatec.agvserver.server.pubsub.model.lift.LiftDoors
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.event.IOSwapQueryVirtualCellEvent
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rgs.shensi.RGSTokenService
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.agvserver.simulation.SimScene
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.redisson.Redisson
import org.redisson.client.codec.StringCodec
import org.redisson.config.Config

/**
 * The outbound peers of scene 16: the IBOX over HTTP (stubs/ibox_stub.py), the Redis pub/sub
 * gateway (the test plays line, WMS, door, gate and lift on the local Redis), the RGS
 * (stubs/rgs_stub.py). Simulated robot 1600 drives through the auto gate and carries out an IO-swap
 * order; the other requests are raised as the IO-swap planner raises them, for the cells of
 * shelves IBOX16 and S16.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class OutboundPeersTest {
    /**
     * The companion holds state shared by all tests: the ports, the lazily opened Redis client and
     * the lookup helpers.
     */
    companion object {
        /**
         * These ports must match the http_port of the rgs16 and ibox16 rows inserted below.
         */
        private const val RGS = 18082
        private const val IBOX = 18083

        @BeforeAll
        @JvmStatic
        fun scene() {
            RunningProgram.start()
            // The RGS script is given the same user and password as the rgs16 row, so
            // RGSTokenService can obtain the token the final wait checks for.
            RunningProgram.startStub("rgs_stub.py", RGS, "--user", "rcs16", "--password", "pw16")
            RunningProgram.startStub("ibox_stub.py", IBOX)
            // Points 160001, 160002 and 160003 lie at x 1, 4 and 7 on y 1, with simulated robot
            // 1600.
            SimScene.insert(16, listOf(listOf(160001, 1, 1, 1), listOf(160002, 4, 1, 0), listOf(160003, 7, 1, 0)), listOf(1600))
            val db = RunningProgram.jdbc()
            // tasks of scene 16 are bound only while a test that runs one turns billflag on
            db.update("update map_scene set billflag=0 where scene_id=16")
            // shelves beside the points they are served from (a location on a point's spot stands for that point)
            listOf(listOf(160011, "IBOX16", 160002, 1600), listOf(160012, "S16", 160003, 0)).forEach {
                // IBOX16 sits at (4,2) beside point 160002 and S16 at (7,2) beside point 160003.
                db.update("insert into map_location(location_id,model_id,scene_id,location_name,pos_x,pos_y) values(?,1,16,?,?,2)", it[0], it[1], if (it[0] == 160011) 4 else 7)
                // ioserverid ties IBOX16 to server row 1600 (ibox16); S16 has 0.
                db.update("insert into map_shelf(location_id,point_id,direction,ioserverid) values(?,?,90,?)", it[0], it[2], it[3])
            }
            listOf(listOf(160021, 160011, 3, "IBOX16-03"), listOf(160022, 160011, 4, "IBOX16-04"), listOf(160031, 160012, 1, "S16-1"),
                listOf(160032, 160012, 2, "S16-2"), listOf(160033, 160012, 3, "S16-3")).forEach {
                // Height is 0.4 m per stack number: S16-1 is 0.4, S16-2 0.8, S16-3 1.2, and
                // IBOX16-03 1.2, IBOX16-04 1.6.
                db.update("insert into map_shelf_stack(stack_id,location_id,stack_no,height,aliasno) values(?,?,?,?,?)", it[0], it[1], it[2], 0.4 * (it[2] as Int), it[3])
            }
            // One insert serves every peer. The remark carries per-protocol settings as JSON, for
            // example the IBOX code "16" or the RGS retry interval.
            val server = "insert into les_server_info(server_id,name,http_host,http_port,proto,uid,pwd,remark) values(?,?,'127.0.0.1',?,?,?,?,?)"
            db.update(server, 1600, "ibox16", IBOX, "ibox", null, null, "{\"iboxcode\":\"16\"}")
            db.update(server, 1601, "rgs16", RGS, "rgs", "rcs16", "pw16", "{\"RequestRetryIntervalSeconds\":1,\"WriteNotifyLog\":true}")
            // line16 and wms16 have port 0 because the tests reach them only over the Redis
            // gateway, through listen and publish.
            db.update(server, 1602, "line16", 0, "jlj_line", null, null, "{}")
            db.update(server, 1604, "wms16", 0, "jlj_wms", null, null, "{}")
            db.update(server, 1605, "door16", 0, "safedoor", null, null, "{\"version\":2,\"enabled\":true,\"sceneid\":16,\"v2\":{\"doorno\":16,\"safeseconds\":2}}")
            // Gate 16 stands at (4,1), the spot of point 160002, so a route from the robot at x 1
            // to point 160003 passes through it.
            db.update("insert into autogate(gateno,sceneid,posx,posy) values(16,16,4,1)")
            // Bumping update_time makes the program treat scene 16 as changed and reload its
            // shelves, cells, servers and gate.
            db.update("update map_scene set update_time=now() where scene_id=16")
            // Tests must not start until the cell model has the last cell, robot 1600 is known,
            // the door server row is loaded and an RGS token has been fetched.
            RunningProgram.waitUntil(60) {
                SceneModelService[16]?.cellof(160033) != null && RobotLsmService[1600] != null &&
                    IServerInfoDataService.instance().loadall().any { it.serverid == 1605L } && RGSTokenService.accesstoken("rgs16") != null
            }
        }

        /**
         * Redis is opened only when a test first needs a topic, using the address in
         * REDISSON_REDIS_URL.
         */
        private val redis by lazy { Redisson.create(Config().apply { useSingleServer().address = System.getenv("REDISSON_REDIS_URL") }) }
        /**
         * Topic names carry the REDISSON_CLIENT_GROUP prefix, so they meet the program's own
         * topics, and carry plain strings through StringCodec.
         */
        private fun topic(name: String) = redis.getTopic("${System.getenv("REDISSON_CLIENT_GROUP")}:$name", StringCodec.INSTANCE)
        /** The peer's side of the gateway: the program's topics are named after their message classes. */
        fun listen(name: String, handler: (JsonObject) -> Unit) =
            topic(name).addListener(String::class.java) { _, json -> handler(JsonParser.parseString(json).asJsonObject) }
        /**
         * Messages go out as JSON text, the form listen() parses on the way in.
         */
        fun publish(name: String, msg: JsonObject) = topic(name).publish(msg.toString())

        /**
         * Runs once after the whole class and closes the Redis client.
         */
        @AfterAll
        @JvmStatic
        fun close() = redis.shutdown()

        /** Turns binding of scene 16's tasks on or off. The program takes a scene row as changed only
         * when its update_time is, so this first waits for the clock to pass the row's last one. */
        fun billflag(on: Boolean) {
            val db = RunningProgram.jdbc()
            // If the row was touched within the current clock tick, a new now() would leave
            // update_time unchanged and the flag change would go unseen. The wait for up to 3 s
            // prevents that.
            RunningProgram.waitUntil(3) { db.queryForObject("select update_time < now() from map_scene where scene_id=16", Boolean::class.java)!! }
            db.update("update map_scene set billflag=?, update_time=now() where scene_id=16", on)
        }

        /**
         * Reloads the server list on each call; first() throws when no row has the id.
         */
        fun server(id: Long) = IServerInfoDataService.instance().loadall().first { it.serverid == id }
        /**
         * The !! fails the test at once if the scene model does not hold the cell.
         */
        fun cell(id: Long) = SceneModelService[16]!!.cellof(id)!!
        /**
         * Task 1600 exists only in memory. Its caller names a server row, such as line16, wms16 or
         * rgs16, or is empty.
         */
        fun task(caller: String) = TaskInfo().also { it.taskId = 1600; it.modelCode = "ioswap"; it.sceneId = 16; it.caller = caller }
        /**
         * rgstaskid is the id the peers see as the box's task: box C1607 with 16071 reaches the
         * line as wmstaskid "16071".
         */
        fun box(code: String, rgstaskid: Long) = IOSwapBox().also { it.boxcode = code; it.rgstaskid = rgstaskid; it.taskid = 1600 }

        /**
         * With no body this sends a GET; with a body it POSTs JSON. HttpURLConnection throws on
         * reading a 4xx or 5xx reply, so an error status fails the test.
         */
        fun peer(port: Int, path: String, body: String? = null): String {
            val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
            if (body != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        }

    }

    /** Waits (bounded) for a callback's flags. */
    private fun <T> flags(seconds: Long, n: Int, list: List<T>): List<T> {
        // Returns a copy, so callbacks that fire after the wait cannot change what the assertion
        // sees.
        RunningProgram.waitUntil(seconds) { list.size >= n }
        return list.toList()
    }

    @Test
    fun `an IBOX delivers a box it holds and stores one in a free cell`() {
        // IBOX 16 starts with C1603 in cell 3 and cell 4 empty.
        peer(IBOX, "/__state", "{\"iboxes\": {\"16\": {\"3\": \"C1603\", \"4\": null}}}")
        val got = CopyOnWriteArrayList<Any>()
        val ibox = server(1600)
        // Asks to take C1603 from cell 160021 (IBOX16-03), the box the IBOX holds, so the answer
        // must be SUCCEEDED.
        EventBusService.raise(RequestTakingEvent(1600, cell(160021), box("C1603", 16031), task(""), ibox) { got.add(it) })
        assertEquals(listOf(IORequestResultFlag.SUCCEEDED), flags(10, 1, got))
        EventBusService.raise(NotifyTakingDoneEvent(1600, cell(160021), box("C1603", 16031), ibox) { got.add(it) })
        // The put callback adds two entries, the flag and the reply's cells, which is why the next
        // wait is for four.
        EventBusService.raise(RequestPuttingEvent(1600, cell(160022), box("C1604", 16041), ibox, task("")) { flag, r -> got.add(flag); got.add(r!!.cells) })
        RunningProgram.waitUntil(10) { got.size >= 4 }
        EventBusService.raise(NotifyPuttingDoneEvent(1600, cell(160022), box("C1604", 16041), ibox) { got.add(it) })
        // The fifth entry is the flag from the put-done notice.
        assertEquals(IORequestResultFlag.SUCCEEDED, flags(10, 5, got).last())

        // After take and put, cell 3 is empty and cell 4 holds C1604. JSON nulls are mapped to
        // Kotlin nulls for the comparison.
        assertEquals(listOf(mapOf("3" to null, "4" to "C1604")), listOf(
            JsonParser.parseString(peer(IBOX, "/__state")).asJsonObject["iboxes"].asJsonObject["16"].asJsonObject.entrySet()
                .associate { it.key to it.value.takeUnless { v -> v.isJsonNull }?.asString }))
        // The deliver request carries the IBOX code from the server remark, the container, the
        // stack number 3 and the cell alias.
        val deliver = RunningProgram.received(IBOX, "requestDeliver").last()["body"].asJsonObject
        assertEquals(listOf("16", "C1603", 3, "IBOX16-03"), listOf(deliver["iBoxCode"].asString, deliver["containerCode"].asString,
            deliver["cell"].asInt, deliver["locationCode"].asString))
    }

    @Test
    fun `an IBOX answering a take request with a success status other than 200 gives ERROR`() {
        // the post target stands in for an IBOX that answers every post with 202
        RunningProgram.startStub("post_target_stub.py", 18396)
        // Every post to port 18396 is now answered with status 202.
        peer(18396, "/__state", "{\"status\": 202}")
        // This ServerInfo is built in memory rather than loaded, and points the IBOX protocol at
        // port 18396.
        val ibox = ServerInfo().also { it.serverid = 1600; it.httphost = "127.0.0.1"; it.httpport = 18396; it.proto = "ibox"; it.remark = "{\"iboxcode\":\"16\"}" }
        val got = CopyOnWriteArrayList<Any>()
        EventBusService.raise(RequestTakingEvent(1600, cell(160021), box("C1603", 16031), task(""), ibox) { got.add(it) })
        // Any success status other than 200 maps to ERROR.
        assertEquals(listOf(IORequestResultFlag.ERROR), flags(10, 1, got))
    }

    @Test
    fun `a take request goes out over the Redis gateway and its answer reaches the planner, the WMS hears of the taken box`() {
        val requests = CopyOnWriteArrayList<JsonObject>()
        // the line: answers every take request it gets, ready at once
        listen("TakingRequest") { r ->
            requests.add(r)
            r.addProperty("success", true); r.addProperty("readyflag", true)
            publish("TakingRequestResult", r)
        }
        val got = CopyOnWriteArrayList<IORequestResultFlag>()
        // The caller line16 and server 1602 send the request by the jlj_line protocol over Redis,
        // not HTTP.
        EventBusService.raise(RequestTakingEvent(1600, cell(160031), box("C1607", 16071), task("line16"), server(1602)) { got.add(it) })
        assertEquals(listOf(IORequestResultFlag.SUCCEEDED), flags(20, 1, got))
        val r = requests.single()
        // The request names robot 1600, alias S16-1 of cell 160031, box C1607, its rgstaskid 16071
        // as wmstaskid, task 1600 as billId, and the jlj_line protocol.
        assertEquals(listOf("1600", "S16-1", "C1607", "16071", "1600", "jlj_line"), listOf(r["robotid"].asString, r["cell"].asJsonObject["cellalias"].asString,
            r["box"].asJsonObject["boxcode"].asString, r["box"].asJsonObject["wmstaskid"].asString, r["box"].asJsonObject["billId"].asString,
            r["server"].asJsonObject["proto"].asString))

        val wms = CopyOnWriteArrayList<String>()
        // Both listeners are registered before the event is raised, so neither notice can be
        // missed.
        listen("BoxTakenNotify") { wms.add("taken ${it["box"].asJsonObject["boxcode"].asString} ${it["cell"].asJsonObject["cellalias"].asString}") }
        listen("BoxStatusNotify") { wms.add("status ${it["box"].asJsonObject["boxcode"].asString} ${it["status"].asString}") }
        EventBusService.raise(AfterTakingBoxEvent(RobotLsmService[1600]!!, task("wms16"), box("C1612", 16121), cell(160031)))
        // The taken notice must come before the EXECUTING status notice.
        assertEquals(listOf("taken C1612 S16-1", "status C1612 EXECUTING"), flags(10, 2, wms))
    }

    @Test
    fun `a safe door asking to open over the gateway pauses the scene, is told it stopped, and the scene resumes after it`() {
        val db = RunningProgram.jdbc()
        val stopped = CopyOnWriteArrayList<JsonObject>()
        // Only notices for scene 16 are kept, because the topic is shared.
        listen("SafedoorSceneStoppedNotify") { if (it["sceneid"].asLong == 16L) stopped.add(it) }
        // The open request is published again on every poll until the stopped notice arrives, so a
        // message sent before the gateway listens is not lost.
        RunningProgram.waitUntil(20) {
            publish("SafedoorRequestOpenNotify", JsonObject().also { it.addProperty("doorno", 16); it.addProperty("sceneid", 16) })
            stopped.isNotEmpty()
        }
        assertEquals(true, stopped.first()["stoppedflag"].asBoolean)
        // The scene must be paused as soon as the door has been told it stopped.
        assertEquals(1, db.queryForObject("select pause_flag from map_scene where scene_id=16", Int::class.java))
        // The scene must resume within 30 s; the door row sets safeseconds to 2.
        RunningProgram.waitUntil(30) { db.queryForObject("select pause_flag from map_scene where scene_id=16", Int::class.java) == 0 }
    }

    @Test
    @Order(1)
    fun `a robot's route through an auto gate waits until the gate, asked over the gateway, is open, and a lift's state comes back over it`() {
        val db = RunningProgram.jdbc()
        // The gate row inserted by scene() must be loaded before the robot's route is planned.
        RunningProgram.waitUntil(40) { AutogateService.allgates().any { it.gateno == 16 } }
        val actions = CopyOnWriteArrayList<Pair<Int, Double>>()
        // Each gate action is recorded with the robot's x at that moment, to tell where the robot
        // stood when the gate was asked.
        listen("AutogateActionNotify") { if (it["gateno"].asInt == 16) actions.add(it["action"].asInt to RobotLsmService[1600]!!.robotstate().posX) }
        // the gate: reports its status twice a second, closed until it is asked to open
        val gate = AtomicBoolean(true)
        thread {
            while (gate.get()) {
                publish("AutogateStatusResult", JsonObject().also { g -> g.addProperty("gateno", 16); g.addProperty("time", System.currentTimeMillis())
                    // The gate reports status 1 once any action 111 has been heard, and 2 until
                    // then.
                    g.addProperty("status", if (actions.any { it.first == 111 }) 1 else 2) })
                Thread.sleep(500)
            }
        }
        try {
            // Binding must be on, or the navigate task would not be carried out.
            billflag(true)
            // Sends the robot from x 1 to point 160003 at x 7, through the gate at x 4.
            val taskId = SimScene.task("manual-navigate", 16, 160003)
            RunningProgram.waitUntil(60) { SimScene.status(taskId) == 4 }
            assertEquals(7.0, RobotLsmService[1600]!!.robotstate().posX, 0.1)
            // asked to open while the robot waited before it, let close once the robot was through
            assertEquals(111, actions.first().first)
            // The robot was still short of the gate at x 4 when the first action, 111, was sent.
            assertTrue(actions.first().second < 4.0)
            // The last action turns to 110 once the robot is through.
            RunningProgram.waitUntil(10) { actions.last().first == 110 }
        } finally {
            // Stops the gate thread, removes gate 16 and turns binding off, whatever the outcome,
            // so later tests meet neither the gate nor bound tasks.
            gate.set(false)
            db.update("delete from autogate where gateno=16")
            billflag(false)
        }

        // Lift 16 answers each call with the floor it was asked for and the front door OPENED.
        listen("LiftCallNotify") { if (it["lift"].asInt == 16) publish("LiftCallNotifyResult", JsonObject().also { r -> r.addProperty("lift", 16)
            r.addProperty("floor", it["floor"].asInt); r.add("doors", JsonParser.parseString("[{\"name\": \"front\", \"status\": \"OPENED\"}]")) }) }
        // The call is retried until an answer arrives with floor 2, because the listener may not
        // be subscribed at the first call.
        RunningProgram.waitUntil(10) { DefaultLiftCallService.call(16, 2, LiftDoors.FRONT, LiftActions.OPEN)?.floorNo == 2 }
        assertEquals("[front=OPENED]", DefaultLiftCallService.call(16, 2, LiftDoors.FRONT, LiftActions.STATUS)!!.doors.toString())
    }

    @Test
    fun `a continuing order fetched from the RGS becomes a new IO-swap order from the box's new cell`() {
        val db = RunningProgram.jdbc()
        // This static setting stays at 1 s for the rest of the run.
        ContinuingOrderRebuildService.BATCH_TIMEOUT_SECONDS = 1
        // The origin order is an RGS order (caller rgs16) in status 4.
        db.update("insert into task_queue(model_code,scene_id,status_id,robot_id,priority,caller,create_time,update_time) values('ioswap',16,4,0,5,'rgs16',now(),now())")
        val origin = db.queryForObject("select max(task_id) from task_queue where scene_id=16", Long::class.java)
        // Box C1605 was ordered from S16-1 to S16-2 under RGS task 16051.
        db.update("insert into ioswap_box(taskid,srccellid,srcshelfid,srcheight,srcalias,dstcellid,dstshelfid,dstheight,dstalias,boxcode,itemno,rgstaskid) values(?,160031,160012,0.4,'S16-1',160032,160012,0.8,'S16-2','C1605',1,16051)", origin)
        // The RGS now reports C1605 at S16-3 for task 16051.
        peer(RGS, "/__state", "{\"transfers\": [{\"containerCode\": \"C1605\", \"locationCode\": \"S16-3\", \"taskId\": 16051}]}")
        // The rebuilt order is found by its remark prefix and joined to its box.
        fun made() = db.queryForList("select q.task_id, q.status_id, q.caller, b.srccellid, b.srcalias, b.dstcellid, b.boxcode, b.rgstaskid from task_queue q join ioswap_box b on b.taskid=q.task_id where q.scene_id=16 and q.remark like '接续运单%'")
        RunningProgram.waitUntil(60) { made().isNotEmpty() }
        val row = made().single()
        // The new order waits (status 1) for rgs16. Its source is now cell 160033, S16-3 as the
        // RGS reported, and its destination, box and RGS task are kept.
        assertEquals(listOf("1", "rgs16", "160033", "S16-3", "160032", "C1605", "16051"),
            listOf("status_id", "caller", "srccellid", "srcalias", "dstcellid", "boxcode", "rgstaskid").map { row[it].toString() })
        // The transfer locations were fetched with a GET answered 200.
        val fetch = RunningProgram.received(RGS, "GetTransferLocations").last()
        assertEquals(listOf("GET", 200), listOf(fetch["method"].asString, fetch["status"].asInt))
        db.update("update task_queue set status_id=6 where task_id=?", row["task_id"])
    }

    @Test
    fun `a bind the RGS refuses is kept in the notify log as failed`() {
        val db = RunningProgram.jdbc()
        // S16-3 is already bound to C1699, so binding C1608 there is refused.
        peer(RGS, "/__state", "{\"bindings\": {\"S16-3\": \"C1699\"}}")
        EventBusService.raise(AfterPuttingBoxEvent(RobotLsmService[1600]!!, task("rgs16"), box("C1608", 16081), cell(160033)))
        fun logs() = db.queryForList("select boxcode, cellcode, opflag, succflag, statuscode, statusmsg from rgs_notify_log where boxcode='C1608'")
            .map { it.values.map { v -> v?.toString() } }
        RunningProgram.waitUntil(20) { logs().isNotEmpty() }
        // One failed bind entry (opflag 1) is stored with statuscode 200 and the RGS's refusal
        // text.
        assertEquals(listOf(listOf("C1608", "S16-3", "1", "false", "200", "Location S16-3 holds container C1699")), logs())
    }

    @Test
    @Order(2)
    fun `a box an IO-swap order has a simulated robot take and put is unbound from its RGS location and bound to the new one`() {
        val db = RunningProgram.jdbc()
        // C1620 starts bound to S16-1.
        peer(RGS, "/__state", "{\"bindings\": {\"S16-1\": \"C1620\"}}")
        try {
            billflag(true)
            // Zone 1600 and caller rgs16 make this an RGS IO-swap order that waits for robot 1600.
            db.update("insert into task_queue(model_code,scene_id,status_id,robot_id,priority,zoneid,completeflag,caller,create_time,update_time) values('ioswap',16,1,0,5,1600,1,'rgs16',now(),now())")
            val task = db.queryForObject("select max(task_id) from task_queue where scene_id=16", Long::class.java)
            // C1620 moves from S16-1 (160031, 0.4 m) to S16-2 (160032, 0.8 m) under RGS task
            // 16201.
            db.update("insert into ioswap_box(taskid,boxcode,srccellid,srcshelfid,srczoneid,srcheight,srcalias,dstcellid,dstshelfid,dstzoneid,dstheight,dstalias,rgstaskid) " +
                "values(?,'C1620',160031,160012,1600,0.4,'S16-1',160032,160012,1600,0.8,'S16-2',16201)", task)
            RunningProgram.waitUntil(240) { SimScene.status(task) == 4 }
            // Binding is sent after the order completes, so the test waits separately for the
            // request with C1620.
            RunningProgram.waitUntil(20) { RunningProgram.received(RGS, "BindContainer2Location").any { it["body"].asJsonObject["ContainerCode"].asString == "C1620" } }
            // Only S16-2 to C1620 is left, so the binding to S16-1 was removed.
            assertEquals(mapOf("S16-2" to "C1620"), JsonParser.parseString(peer(RGS, "/__state")).asJsonObject["bindings"].asJsonObject
                .entrySet().associate { it.key to it.value.asString })
            // The unbind names the box, its old cell alias, its RGS task and robot 1600 as
            // AgvCode.
            val unbind = RunningProgram.received(RGS, "RemoveContainer2Location").last()["body"].asJsonObject
            assertEquals(listOf("C1620", "S16-1", "16201", "1600"), listOf("ContainerCode", "LocationCode", "TaskId", "AgvCode").map { unbind[it].asString })
        } finally {
            billflag(false)
        }
    }

    @Test
    fun `the RGS hands each light-rack box an empty location`() {
        // The RGS will hand out LR16-1 and LR16-2, in that order.
        peer(RGS, "/__state", "{\"lightRackLocations\": [\"LR16-1\", \"LR16-2\"]}")
        val got = CopyOnWriteArrayList<Map<Long, String>>()
        // The item ids become the keys of the returned map.
        val boxes = listOf(box("C1609", 16091).also { it.itemid = 1 }, box("C1610", 16092).also { it.itemid = 2 })
        EventBusService.raise(IOSwapQueryVirtualCellEvent(RobotLsmService[1600]!!, task("rgs16"), boxes) { got.add(it) })
        // Each box's item id maps to one empty location, in box order: 1 to LR16-1 and 2 to
        // LR16-2.
        assertEquals(mapOf(1L to "LR16-1", 2L to "LR16-2"), flags(10, 1, got).single())
        // The request lists the boxes' RGS task ids in box order.
        assertEquals("[16091,16092]", RunningProgram.received(RGS, "GetLightRackEmptyLocations").last()["body"].asJsonObject["TaskIds"].toString())
    }

    @Test
    fun `an IBOX that cannot be reached fails the request and raises the robot's link alert`() {
        val db = RunningProgram.jdbc()
        // Copies server 1600 under id 1603 with port 1, where nothing is expected to listen.
        val down = server(1600).let { s -> ServerInfo().also { it.serverid = 1603; it.name = "ibox16down"; it.httphost = s.httphost; it.httpport = 1; it.proto = s.proto; it.remark = s.remark } }
        val got = CopyOnWriteArrayList<IORequestResultFlag>()
        EventBusService.raise(RequestTakingEvent(1600, cell(160021), box("C1611", 16111), task(""), down) { got.add(it) })
        assertEquals(listOf(IORequestResultFlag.ERROR), flags(10, 1, got))
        // Exactly one open alert 90303 for robot 1600 must exist, that is, one with no closetime.
        RunningProgram.waitUntil(10) { db.queryForObject("select count(*) from agv_alert_log where robotid=1600 and errcode=90303 and closetime is null", Int::class.java) == 1 }
    }
}
