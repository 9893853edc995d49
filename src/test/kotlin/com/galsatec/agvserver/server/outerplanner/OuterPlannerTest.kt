/*
 * Drives a simulated robot on scene 250 along plans from the planner stub on port 18251, and
 * checks that it stays put while zone Z25 over its goal is locked. The test gives the stub the
 * scene's point coordinates. It adds a rule103 row pointing the program at the stub and a rule118
 * row defining Z25, then waits for the rules before placing robot 2500. It locks Z25 through the
 * program's REST port and starts a navigation task to 250004. Only after several WAIT replies does
 * it release the lock and expect the robot to arrive.
 */
package com.galsatec.agvserver.server.outerplanner

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.areadenial.AreaDenialResponse
import com.galsatec.agvserver.server.outbound.OutboundPeersTest.Companion.peer
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.staticrules.rules.Rule118AreaDenial
import com.galsatec.agvserver.simulation.SimScene
import com.galsatec.common.json.GsonLib
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Scene 250 plans through the planning server stand-in (stubs/outer_planner_stub.py) on 18251. */
class OuterPlannerTest {
    @Test
    fun `a robot goes along the outer planner's plan, held while a zone over its goal is locked`() {
        RunningProgram.start()
        RunningProgram.startStub("outer_planner_stub.py", 18251)
        // Each entry is point id, x, y and a fourth flag; 250004 at (10,1) lies inside Z25's
        // square of 9..11 by 0..2.
        val points = listOf(listOf(250001, 1, 1, 1), listOf(250002, 4, 1, 0), listOf(250003, 7, 1, 0), listOf(250004, 10, 1, 0))
        // The join yields "250001": [1, 1], "250002": [4, 1] and so on, so the stub knows each
        // point of scene 250 by its id.
        peer(18251, "/__state", """{"scenes": {"250": {${points.joinToString { "\"${it[0]}\": [${it[1]}, ${it[2]}]" }}}}}""")
        val db = RunningProgram.jdbc()
        db.update("insert into map_rules(ruleid, rulename, ruleno, sceneid, content) values (2500, 'planner', 'rule103', 250, ?)", """{"host":"127.0.0.1","port":18251}""")
        db.update("insert into map_rules(ruleid, rulename, ruleno, sceneid, content) values (2501, 'area', 'rule118', 250, ?)",
            """{"zones":[{"zoneid":"Z25","area":[{"x0":9,"y0":0,"x1":11,"y1":2}]}]}""")
        RunningProgram.waitUntil(60) { Rule118AreaDenial.find(250, "Z25") != null }   // the rules are read every 30 s
        SimScene.insert(250, points, listOf(2500))
        SimScene.ready(2500)
        val start = RobotLsmService[2500L]!!.robotstate().let { it.posX to it.posY }
        val lock = """{"sceneid":250,"zoneid":"Z25","applicant":"t25"}"""
        // A code of 0 from the apply call is taken as the lock being granted to applicant t25.
        assertEquals(0, peer(RunningProgram.port, "/v1/api/rest/rcs/area-denial/apply", lock).let { GsonLib.toObject(it, AreaDenialResponse::class.java).code })

        val taskId = SimScene.task("manual-navigate", 250, 250004)
        // Three WAIT replies show the program kept asking the planner while the lock held.
        RunningProgram.waitUntil(30) { RunningProgram.received(18251, "plan").count { it["reply"].toString().contains("WAIT") } >= 3 }
        assertEquals(start, RobotLsmService[2500L]!!.robotstate().let { it.posX to it.posY })
        assertEquals(3, SimScene.status(taskId))
        peer(RunningProgram.port, "/v1/api/rest/rcs/area-denial/release", lock)
        RunningProgram.waitUntil(90) { SimScene.status(taskId) == 4 }
        assertEquals(10.0 to 1.0, RobotLsmService[2500L]!!.robotstate().let { Math.round(it.posX).toDouble() to Math.round(it.posY).toDouble() })
        // WAIT replies carry no pointList and are dropped, so exactly one plan, straight from
        // start to goal, must have been given.
        assertEquals(listOf("[250001,250004]"), RunningProgram.received(18251, "plan").mapNotNull { it["reply"].asJsonObject["pointList"]?.toString() })
    }
}
