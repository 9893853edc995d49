package com.galsatec.agvserver.vda5050

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.simulation.SimScene
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

/** A HikRobot VDA5050 robot (serial VDA600) played over the local Mosquitto on scene 6. */
class Vda5050RobotTest {
    private val topic = "VDA/V2.0.0/HikRobot/VDA600"

    @Volatile private var state = JsonObject()

    @Test
    fun `a robot played over MQTT goes online, gets the order of a waiting task and finishes it`() {
        RunningProgram.start()
        val db = RunningProgram.jdbc()
        db.update("insert into map_scene(scene_id,scene_name,billflag) values(6,'vda',1)")
        db.update("insert into map_point(point_id,point_name,scene_id,pos_x,pos_y) values(60001,'V1',6,1,1),(60002,'V2',6,3,1)")
        db.update("insert into map_path(path_id,scene_id,src_id,dst_id,head_forward_flag,back_forward_flag) values(60001,6,60001,60002,1,1),(60002,6,60002,60001,1,1)")
        db.update("insert into agv_model(model_id,model_name,virtual_flag,vda_enabled,vda_manufacturer,vda_version) values(600,'vda-hik',0,1,'HikRobot','V2.0.0')")
        db.update("insert into agv_robot(robot_id,robot_sn,robot_name,model_id,scene_id,charging_threshold,max_speed) values(600,'VDA600','vda600',600,6,0,1500)")

        val robot = MqttClient("tcp://127.0.0.1:1883", "vda600-test", MemoryPersistence())
        robot.connect()
        val orders = LinkedBlockingQueue<JsonObject>()
        robot.subscribe("$topic/order", 1) { _, m -> orders.add(JsonParser.parseString(String(m.payload)).asJsonObject) }
        val send = { type: String, body: String -> robot.publish("$topic/$type", MqttMessage(body.toByteArray())) }
        // the server subscribes within its 2 s sync once it has loaded the robot
        RunningProgram.waitUntil(60) {
            send("connection", """{"connectionState":"ONLINE"}""")
            db.queryForObject("select count(*) from robot_session where robot_id=600", Int::class.java) == 1
        }
        // a frame that is not JSON is dropped by VDAStateService; the valid frames after it still count
        send("state", "not json")
        state = JsonParser.parseString(
            """{"headerId":1,"orderId":"","lastNodeId":"","agvPosition":{"x":1,"y":1,"theta":0,"mapId":"m6","positionInitialized":true},
               "velocity":{"vx":0,"vy":0,"omega":0},"batteryState":{"batteryCharge":90,"batteryVoltage":48,"charging":false},
               "driving":false,"paused":false,"operatingMode":"AUTOMATIC","actionStates":[],"errors":[],"loads":[],"nodeStates":[],"edgeStates":[]}""").asJsonObject
        val reporter = Thread {
            while (!Thread.currentThread().isInterrupted) {
                runCatching { send("state", state.toString()); Thread.sleep(300) }.onFailure { if (it is InterruptedException) return@Thread }
            }
        }.apply { isDaemon = true; start() }
        try {
            // a real robot is taken into service (UTILIZED) once it reports idle and online
            RunningProgram.waitUntil(60) { RunningProgram.output().contains(Regex("\\| 600 +\\| vda600\\|[^\\n]*UTILIZED")) }
            db.update("insert into task_queue(model_code,scene_id,status_id,robot_id,priority,dstlocid,creator_id,updator_id,create_time,update_time) values('manual-navigate',6,1,600,5,60002,1,1,now(),now())")
            val task = db.queryForObject("select max(task_id) from task_queue where scene_id=6", Long::class.java)!!
            val order = orders.poll(90, TimeUnit.SECONDS)
            assertNotNull(order, "no order published")
            val nodes = order!!.getAsJsonArray("nodes")
            // the order follows the planned path V1 -> V2
            assertEquals(listOf("V1", "V2"), nodes.map { it.asJsonObject.get("nodeId").asString })
            val last = nodes.last().asJsonObject
            val done = state.deepCopy()
            done.addProperty("orderId", order.get("orderId").asString)
            done.addProperty("orderUpdateId", order.get("orderUpdateId")?.asLong ?: 0)
            done.addProperty("lastNodeId", last.get("nodeId").asString)
            done.addProperty("lastNodeSequenceId", last.get("sequenceId")?.asLong ?: 0)
            done.getAsJsonObject("agvPosition").addProperty("x", 3.0)
            val actions = com.google.gson.JsonArray()
            (nodes.flatMap { it.asJsonObject.getAsJsonArray("actions") ?: com.google.gson.JsonArray() } +
                order.getAsJsonArray("edges").flatMap { it.asJsonObject.getAsJsonArray("actions") ?: com.google.gson.JsonArray() })
                .forEach { a ->
                    actions.add(JsonObject().apply {
                        addProperty("actionId", a.asJsonObject.get("actionId").asString)
                        addProperty("actionType", a.asJsonObject.get("actionType").asString)
                        addProperty("actionStatus", "FINISHED")
                    })
                }
            done.add("actionStates", actions)
            state = done
            RunningProgram.waitUntil(90) {
                SimScene.status(task) == 4
            }
            assertEquals(4, SimScene.status(task))
        } finally {
            reporter.interrupt()
            robot.disconnect()
        }
    }
}
