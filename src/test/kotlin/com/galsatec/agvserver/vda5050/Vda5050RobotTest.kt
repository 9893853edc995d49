/*
 * Plays a VDA5050 robot over a local MQTT broker against the running program and checks that it
 * goes online, receives orders and finishes tasks. play registers the robot's model and robot
 * rows, connects a Paho client to the robot's order and instantActions topics, and answers each
 * message by building a new state: an order moves the robot at once to the coordinates of its last
 * node, and a turn action rotates it, with every action of either marked FINISHED. A daemon thread
 * republishes the current state every 300 ms, so the program sees each change within about that
 * time. The handlers also feed the orders queue that the tests poll. Each test body runs only
 * after the robot is UTILIZED, and the reporter and client are stopped in finally even when an
 * assertion fails.
 */
package com.galsatec.agvserver.vda5050

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.simulation.SimScene
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sign
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** VDA5050 robots played over the local Mosquitto: a HikRobot (serial VDA600) on scene 6, a SEER robot (SEER2401) on scene 241. */
class Vda5050RobotTest {
    @Volatile private var state = JsonObject()
    /**
     * Every order received, in arrival order; a test polls it with a timeout to wait for the
     * program's next order.
     */
    private val orders = LinkedBlockingQueue<JsonObject>()
    private val db get() = RunningProgram.jdbc()
    /**
     * Wall-clock time of the last turn action handled; it stays 0 until the first turn, which the
     * SEER test waits for.
     */
    @Volatile private var turnFinishedMs = 0L

    /**
     * Plays robot [id] of [vendor] with serial [sn] on [scene], standing at (1,1) facing +x: it reports its state every 300 ms,
     * ends each order at once on its last node and each instant action too, a turn turning it by its angle. Runs [test] once
     * the program has taken the robot into service.
     */
    private fun play(id: Long, vendor: String, sn: String, scene: Long, test: () -> Unit) {
        // virtual_flag 0 with vda_enabled 1 makes the program reach this robot over VDA5050 with
        // the given manufacturer and protocol version, not through the simulation.
        db.update("insert into agv_model(model_id,model_name,virtual_flag,vda_enabled,vda_manufacturer,vda_version) values(?,?,0,1,?,'V2.0.0')", id, "vda-$id", vendor)
        db.update("insert into agv_robot(robot_id,robot_sn,robot_name,model_id,scene_id,charging_threshold,max_speed) values(?,?,?,?,?,0,1500)", id, sn, "vda$id", id, scene)
        // The VDA5050 topic prefix of interface, version, manufacturer and serial; the subtopics
        // order, instantActions, state and connection are appended to it.
        val topic = "VDA/V2.0.0/$vendor/$sn"
        val robot = MqttClient("tcp://127.0.0.1:1883", "vda$id-test", MemoryPersistence())
        robot.connect()
        // Appends one FINISHED entry per action to the state's actionStates, copying actionId and
        // actionType; it changes s in place, so it is only given copies.
        val finish = { s: JsonObject, actions: List<JsonObject> ->
            val all = s.getAsJsonArray("actionStates")
            actions.forEach { a -> all.add(JsonObject().apply { listOf("actionId", "actionType").forEach { add(it, a[it]) }; addProperty("actionStatus", "FINISHED") }) }
        }
        // The order is answered before it is queued, so when a test takes the order the next state
        // report already shows the robot at the end of it.
        robot.subscribe("$topic/order", 1) { _, m ->
            val order = JsonParser.parseString(String(m.payload)).asJsonObject
            val nodes = order.getAsJsonArray("nodes").map { it.asJsonObject }
            // Node ids are matched to map_point point_name. For the order V1, V2 this finds point
            // 60002 at (3,1), and that becomes the reported position.
            val at = db.queryForMap("select pos_x x, pos_y y from map_point where scene_id=? and point_name=?", scene, nodes.last()["nodeId"].asString)
            val s = state.deepCopy()
            s.add("orderId", order["orderId"])
            s.addProperty("orderUpdateId", order["orderUpdateId"]?.asLong ?: 0)
            s.add("lastNodeId", nodes.last()["nodeId"])
            s.addProperty("lastNodeSequenceId", nodes.last()["sequenceId"]?.asLong ?: 0)
            s.getAsJsonObject("agvPosition").apply { addProperty("x", (at["x"] as Number).toDouble()); addProperty("y", (at["y"] as Number).toDouble()) }
            // Collects the actions of nodes and edges alike, treating a missing actions array as
            // empty, so the program sees all of them finished at once.
            finish(s, (nodes + order.getAsJsonArray("edges").map { it.asJsonObject }).flatMap { (it.getAsJsonArray("actions") ?: JsonArray()).map { a -> a.asJsonObject } })
            state = s
            orders.add(order)
        }
        // Every instant action is reported FINISHED. A turn also adds angle times the sign of vw
        // to theta: with theta 0, angle 1.57 and vw -0.5 the result is -1.57, and a vw of 0 leaves
        // theta unchanged.
        robot.subscribe("$topic/instantActions", 1) { _, m ->
            val actions = JsonParser.parseString(String(m.payload)).asJsonObject.getAsJsonArray("actions").map { it.asJsonObject }
            val s = state.deepCopy()
            actions.filter { it["actionType"].asString == "turn" }.forEach { a ->
                val p = a.getAsJsonArray("actionParameters").associate { it.asJsonObject["key"].asString to it.asJsonObject["value"].asDouble }
                s.getAsJsonObject("agvPosition").apply { addProperty("theta", get("theta").asDouble + p["angle"]!! * sign(p["vw"]!!)) }
                turnFinishedMs = System.currentTimeMillis()
            }
            finish(s, actions)
            state = s
        }
        val send = { type: String, body: String -> robot.publish("$topic/$type", MqttMessage(body.toByteArray())) }
        // the server subscribes within its 2 s sync once it has loaded the robot
        RunningProgram.waitUntil(60) {
            // ONLINE is sent again on every poll because it may arrive before the server
            // subscribes; the loop ends once a robot_session row exists for the robot.
            send("connection", """{"connectionState":"ONLINE"}""")
            db.queryForObject("select count(*) from robot_session where robot_id=?", Int::class.java, id) == 1
        }
        // a frame that is not JSON is dropped by VDAStateService; the valid frames after it still count
        send("state", "not json")
        // Starts the robot at (1,1) with theta 0, which faces +x, on map m plus the scene id, with
        // its battery at 90 and not driving.
        state = JsonParser.parseString(
            """{"headerId":1,"orderId":"","lastNodeId":"","agvPosition":{"x":1,"y":1,"theta":0,"mapId":"m$scene","positionInitialized":true},
               "velocity":{"vx":0,"vy":0,"omega":0},"batteryState":{"batteryCharge":90,"batteryVoltage":48,"charging":false},
               "driving":false,"paused":false,"operatingMode":"AUTOMATIC","actionStates":[],"errors":[],"loads":[],"nodeStates":[],"edgeStates":[]}""").asJsonObject
        // An interrupt during the sleep raises InterruptedException, which ends the thread; any
        // other failure is ignored and the loop continues.
        val reporter = Thread {
            while (!Thread.currentThread().isInterrupted) {
                runCatching { send("state", state.toString()); Thread.sleep(300) }.onFailure { if (it is InterruptedException) return@Thread }
            }
        }.apply { isDaemon = true; start() }
        try {
            // a real robot is taken into service (UTILIZED) once it reports idle and online
            RunningProgram.waitUntil(60) { RobotLsmService[id]?.dutyflag == RobotDutyFlag.UTILIZED }
            test()
        } finally {
            reporter.interrupt()
            robot.disconnect()
        }
    }

    @Test
    fun `a robot played over MQTT goes online, gets the order of a waiting task and finishes it`() {
        RunningProgram.start()
        // Scene 6 has two points, V1 at (1,1) where the played robot starts and V2 at (3,1), with
        // a path each way between them.
        db.update("insert into map_scene(scene_id,scene_name,billflag) values(6,'vda',1)")
        db.update("insert into map_point(point_id,point_name,scene_id,pos_x,pos_y) values(60001,'V1',6,1,1),(60002,'V2',6,3,1)")
        db.update("insert into map_path(path_id,scene_id,src_id,dst_id,head_forward_flag,back_forward_flag) values(60001,6,60001,60002,1,1),(60002,6,60002,60001,1,1)")
        play(600, "HikRobot", "VDA600", 6) {
            val task = SimScene.task("manual-navigate", 6, 60002, 600)
            val order = orders.poll(90, TimeUnit.SECONDS)
            assertNotNull(order, "no order published")
            // the order follows the planned path V1 -> V2
            assertEquals(listOf("V1", "V2"), order!!.getAsJsonArray("nodes").map { it.asJsonObject.get("nodeId").asString })
            RunningProgram.waitUntil(90) { SimScene.status(task) == 4 }
        }
    }

    @Test
    fun `a SEER robot moves on at once after the turn at a corner`() {
        RunningProgram.start()
        // an L: (1,1) -> (3,1), a turn at the rotatable corner, -> (3,3)
        SimScene.insert(241, listOf(listOf(2410001, 1, 1, 1), listOf(2410002, 3, 1, 1), listOf(2410003, 3, 3, 1)), listOf())
        play(2401, "SEER", "SEER2401", 241) {
            val task = SimScene.task("manual-navigate", 241, 2410003, 2401)
            assertNotNull(orders.poll(90, TimeUnit.SECONDS), "no order to the corner")
            RunningProgram.waitUntil(60) { turnFinishedMs > 0 }
            // The second order must lead from the corner to p2410003 and must be published less
            // than 8 s after the turn finished.
            val next = orders.poll(60, TimeUnit.SECONDS)
            assertTrue(next != null && next.getAsJsonArray("nodes").last().asJsonObject["nodeId"].asString == "p2410003", "no move after the turn")
            val waited = System.currentTimeMillis() - turnFinishedMs
            assertTrue(waited < 8000, "the move after the turn came $waited ms after it finished")
            RunningProgram.waitUntil(90) { SimScene.status(task) == 4 }
        }
    }
}
