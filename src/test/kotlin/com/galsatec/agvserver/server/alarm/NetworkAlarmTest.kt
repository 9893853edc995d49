/*
 * Two alarm paths, run against the live program. The first logs robot 2700 in as a real robot over
 * the websocket test client and stores a NetworkAlarmConfig. It expects no frame while checkip
 * answers, then a raise-alarm with the configured code and message once checkip points at a
 * blackholed address. The second adds a map rule with an area and a speaker and puts simulated
 * robot 2701 into error. It then checks the single speech request that a stub on port 18272
 * received. Both tests change shared state: sys_config, the host's routes, and map_rules.
 */
package com.galsatec.agvserver.server.alarm

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.simulation.SimulationRobotService
import com.galsatec.agvserver.server.sysconfig.ISysConfigDataService
import com.galsatec.agvserver.server.websocket.AgvWebSocketTest
import com.galsatec.agvserver.simulation.SimScene
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NetworkAlarmTest {
    @Test
    fun `the first online real robot gets the signed alarm once checkip stays unreachable, none while it answers`() {
        RunningProgram.start()
        val db = RunningProgram.jdbc()
        SimScene.insert(270, listOf(listOf(270001, 1, 1, 1)), listOf())
        // The model has no virtual flag, so robot 2700 counts as a real robot.
        db.update("insert into agv_model(model_id, model_name) values (2700, 'alarm-real')")
        db.update("insert into agv_robot(robot_id, robot_name, model_id, scene_id) values (2700, 'alarm-2700', 2700, 270)")
        // Frames that the program sends to the robot queue up in robot.frames.
        val robot = AgvWebSocketTest.Robot().apply { login(2700) }
        // the robot's state report, raised as the deployment's script raises it
        val report = { SimulationRobotService.raiseRobotStateMsg(RobotState().apply { robotId = 2700 }) }
        // One report brings robot 2700 online before the config exists.
        report()
        db.update("insert into sys_config(k, v) values ('NetworkAlarmConfig', ?)",
            """{"enabled":true,"checkip":"127.0.0.1","maxOfflineSeconds":10,"minRealarmSeconds":3600,"errcode":92701,"errmsg":"net down"}""")
        // 198.51.100.7 (RFC 5737, for documentation) routes nowhere; a blackhole route keeps its pings on this machine
        assertEquals(0, ProcessBuilder("ip", "route", "replace", "blackhole", "198.51.100.7/32").inheritIO().start().waitFor())
        // The finally block removes the config and the route even when an assertion fails, so
        // later tests and the host are left as before.
        try {
            // sys_config is read through a 30 s cache; real robots of other tests stay online 80 s after their last report
            RunningProgram.waitUntil(90) {
                // Only the lowest-id online real robot gets the alarm, so the wait lasts until
                // that robot is 2700.
                ISysConfigDataService.instance().loadall().any { it.key == "NetworkAlarmConfig" } &&
                    RobotLsmService.filter { it.isOnline() && !it.info.isVirtualRobot() }.minOfOrNull { it.robotId } == 2700L
            }
            assertNull(robot.frames.poll(12, TimeUnit.SECONDS))
            // A fresh report keeps 2700 online through the waits that follow.
            report()
            db.update("update sys_config set v=replace(v, '127.0.0.1', '198.51.100.7') where k='NetworkAlarmConfig'")
            // Waits for the cached config to show the new checkip.
            RunningProgram.waitUntil(60) { ISysConfigDataService.instance().loadall().any { it.value!!.contains("198.51.100.7") } }
            RunningProgram.waitUntil(30) { robot.frames.isNotEmpty() }
            val alarm = robot.command("/raise-alarm", 2700)
            // The code and message must be those from the config row.
            assertEquals(listOf(92701, "net down"), listOf(alarm["ErrCode"].asInt, alarm["ErrMsg"].asString))
        } finally {
            db.update("delete from sys_config where k='NetworkAlarmConfig'")
            // The route removal's exit code is not checked.
            ProcessBuilder("ip", "route", "del", "blackhole", "198.51.100.7/32").start().waitFor()
        }
    }

    @Test
    fun `a robot that stays in error inside a configured area makes the program post the speech request to the speaker`() {
        RunningProgram.start()
        // The stub keeps every request it gets, for received() to read back.
        RunningProgram.startStub("post_target_stub.py", 18272)
        SimScene.insert(271, listOf(listOf(271001, 1, 1, 1)), listOf(2701))
        // The rule's area, 0..5 on both axes, contains point (1,1) where robot 2701 stands. The
        // speaker URL points at the stub.
        RunningProgram.jdbc().update("insert into map_rules(ruleid, rulename, ruleno, sceneid, content) values (2710, 'speaker', 'rule77', 271, ?)",
            """{"items":[{"filter_seconds":4,"filter_times":2,"areas":[{"name":"A区","area":{"x0":0,"y0":0,"x1":5,"y1":5}}],
               "speakers":[{"url":"http://127.0.0.1:18272/v1/speech","vcn":"xiaofeng"}]}]}""")
        // The robot must be known and online before its state is forced.
        RunningProgram.waitUntil(60) { RobotLsmService[2701L] != null && RobotStateWatchService.isOnline(2701) }
        SimulationRobotService.forcerobotstate(2701, mapOf("chasStateFlag" to ChasStateFlag.error.code))
        // map_rules are reloaded up to 45 s after a change (a 30 s cache, checked every 15 s)
        RunningProgram.waitUntil(60) { RunningProgram.received(18272, "speech").isNotEmpty() }
        // single() also checks that exactly one speech request was posted.
        val speech = RunningProgram.received(18272, "speech").single()["body"].asJsonObject
        // The text names robot 2701 and area A区; vcn is taken from the rule's speaker entry.
        assertEquals(listOf("2701号车在A区发生故障", "xiaofeng"), listOf(speech["text"].asString, speech["vcn"].asString))
    }
}
