/*
 * Tests two of the running program's periodic writers. The first calls SysLogsService.addLog
 * directly with a path that is logged and one that is not, then waits for the 30 s flush to write
 * sys_logs. The second builds scene 17 with a non-virtual, VDA-enabled model and robot 1750. It
 * then plays that robot on the local MQTT broker from a daemon thread, publishing ONLINE and an
 * idle state every 300 ms until agv_daily_status holds its row. The finally block always
 * interrupts the reporter and disconnects the client, even when an assertion fails.
 */
package com.galsatec.agvserver.server.dailystat

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.logging.sys.SysLogsService
import com.galsatec.agvserver.simulation.OwnScenes
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SysLogsAndDailyStatusTest {
    @Test
    fun `an operation on a known path becomes a sys_logs row at the next 30 s flush, an unknown path none`() {
        RunningProgram.start()
        val db = RunningProgram.jdbc()
        SysLogsService.addLog(1701, "op1701", "/api/rcs/cancel-task")
        SysLogsService.addLog(1701, "op1701", "/api/rcs/not-a-logged-action")
        // A 40 s bound covers one 30 s flush plus slack; waiting only for the first row lets the
        // next assertion check the exact rows.
        RunningProgram.waitUntil(40) { db.queryForObject("select count(*) from sys_logs where user_id=1701", Int::class.java) > 0 }
        // Exactly one row for user 1701 also shows that the second, unlisted path wrote nothing.
        assertEquals(listOf(mapOf("user_name" to "op1701", "module" to "场景监控", "action" to "取消运单")),
            db.queryForList("select user_name, module, action from sys_logs where user_id=1701"))
    }

    /** A real robot (VDA5050 serial VDA1750) reporting idle over the local broker, at 170010 of scene 17. */
    @Test
    fun `a real robot's idle samples are flushed to agv_daily_status, virtual robots are not sampled`() {
        RunningProgram.start()
        OwnScenes.scene17()
        val db = RunningProgram.jdbc()
        // The model's vda_manufacturer and vda_version, together with the robot's serial VDA1750,
        // make up the topic prefix used below: VDA/V2.0.0/HikRobot/VDA1750.
        db.update("insert into agv_model(model_id,model_name,virtual_flag,vda_enabled,vda_manufacturer,vda_version) values(1750,'vda-hik-1750',0,1,'HikRobot','V2.0.0')")
        db.update("insert into agv_robot(robot_id,robot_sn,robot_name,model_id,scene_id,charging_threshold,max_speed) values(1750,'VDA1750','vda1750',1750,17,0,1500)")
        val topic = "VDA/V2.0.0/HikRobot/VDA1750"
        // The client id carries MYSQL_DB, so runs against different databases do not share an id
        // on the broker. Under MQTT a second connection with the same id drops the first.
        val robot = MqttClient("tcp://127.0.0.1:1883", "vda1750-test-${System.getenv("MYSQL_DB")}", MemoryPersistence())
        robot.connect()
        val send = { type: String, body: String -> robot.publish("$topic/$type", MqttMessage(body.toByteArray())) }
        // The state is not driving, not charging, not paused, with no errors and a position
        // initialized at (16,16), so every sample of it should count as idle.
        val state = """{"headerId":1,"orderId":"","lastNodeId":"","agvPosition":{"x":16,"y":16,"theta":0,"mapId":"m17","positionInitialized":true},
            "velocity":{"vx":0,"vy":0,"omega":0},"batteryState":{"batteryCharge":90,"batteryVoltage":48,"charging":false},
            "driving":false,"paused":false,"operatingMode":"AUTOMATIC","actionStates":[],"errors":[],"loads":[],"nodeStates":[],"edgeStates":[]}"""
        val reporter = Thread {
            while (!Thread.currentThread().isInterrupted) {
                // A failed publish is swallowed and the loop goes on. Only an
                // InterruptedException, from the sleep or the publish, ends the thread.
                runCatching { send("connection", """{"connectionState":"ONLINE"}"""); send("state", state); Thread.sleep(300) }
                    .onFailure { if (it is InterruptedException) return@Thread }
            }
        }.apply { isDaemon = true; start() }
        try {
            // sampled every 30 s, flushed every 60 s (RCS_DAILY_STAT_* in pom.xml)
            RunningProgram.waitUntil(95) { db.queryForObject("select count(*) from agv_daily_status where robot_id=1750", Int::class.java) == 1 }
            val row = db.queryForMap("select sample_seconds, idle_count, sample_count, run_count + fault_count + charge_count + offline_count as others from agv_daily_status where robot_id=1750")
            assertEquals(30, (row["sample_seconds"] as Number).toInt())
            // Every sample was counted as idle. Both counts are compared as strings because the
            // JDBC value types may differ.
            assertEquals(row["sample_count"].toString(), row["idle_count"].toString())
            assertEquals("0", row["others"].toString())
            // No row may belong to a robot whose model has virtual_flag 1, since virtual robots
            // are never sampled.
            assertEquals(0, db.queryForObject("select count(*) from agv_daily_status d join agv_robot r on r.robot_id=d.robot_id join agv_model m on m.model_id=r.model_id where m.virtual_flag=1", Int::class.java))
        } finally {
            reporter.interrupt()
            robot.disconnect()
        }
    }
}
