/*
 * Checks alert logging in the running program. Simulated robot 900 raises error 9901 and then
 * clears it, which must open and then close one agv_alert_log row. Real robot 901 never reports,
 * so once it counts as offline it must get exactly one errcode 90310 row and a matching live
 * alert.
 */
package com.galsatec.agvserver.server.alertcenter

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.livealert.LiveAlertMsgService
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.simulation.SimulationRobotService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RobotErrorAlertTest {
    @Test
    fun `a robot's error opens an alert row that its clearing closes, and a robot with no state goes offline`() {
        RunningProgram.start()
        val db = RunningProgram.jdbc()
        db.update("insert into map_scene(scene_id, scene_name) values (9, 'alert')")
        db.update("insert into map_point(point_id, scene_id, pos_x, pos_y) values (90001, 9, 1, 1)")
        // virtual_flag 1 makes 900 a simulated robot that reports state; model 901 has no flag, so
        // robot 901 is real.
        db.update("insert into agv_model(model_id, model_name, virtual_flag) values (900, 'alert-sim', 1)")
        db.update("insert into agv_robot(robot_id, robot_name, model_id, scene_id) values (900, 'alert-900', 900, 9)")
        db.update("insert into agv_model(model_id, model_name) values (901, 'alert-real')")
        db.update("insert into agv_robot(robot_id, robot_name, model_id, scene_id) values (901, 'alert-901', 901, 9)")
        RunningProgram.waitUntil(60) { RobotLsmService[900] != null && RobotStateWatchService.isOnline(900) }

        // 'open' is 1 while closetime is null. Every column is compared as a string, whatever type
        // the driver returns.
        fun alerts() = db.queryForList("select sceneid, errcode, closetime is null as open from agv_alert_log where robotid=900 and errcode=9901")
            .map { listOf(it["sceneid"].toString(), it["errcode"].toString(), it["open"].toString()) }
        SimulationRobotService.forcerobotstate(900, mapOf("errorList" to "9901"))
        RunningProgram.waitUntil(20) { alerts().isNotEmpty() }
        // Exactly one row: scene 9, code 9901, still open.
        assertEquals(listOf(listOf("9", "9901", "1")), alerts())
        SimulationRobotService.forcerobotstate(900, mapOf("errorList" to ""))
        // The same single row is now closed, and no new row was added.
        RunningProgram.waitUntil(20) { alerts() == listOf(listOf("9", "9901", "0")) }

        // a real robot that never reports is offline once its 30 s start-up grace is over
        RunningProgram.waitUntil(60) { db.queryForObject("select count(*) from agv_alert_log where robotid=901 and errcode=90310", Int::class.java) == 1 }
        // The in-memory live alerts must also hold 901's offline message.
        assertTrue(LiveAlertMsgService.all().any { it.robotId == 901L && it.message == "901号车 异常掉线" })
    }
}
