/*
 * Builds the Z scene of the class comment for each partner rule, then checks what the robot did
 * and what the partner stub recorded. zOf writes the rule row and waits until the rule list has
 * it. It then inserts the scene with one robot, forces that robot to A and returns a navigation
 * task to D. Stub state is set and read through /__state, and replies lists the result status of
 * each recorded call.
 */
package com.galsatec.agvserver.server.rules

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.outbound.OutboundPeersTest
import com.galsatec.agvserver.server.simulation.SimulationRobotService
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.rules.Rule115ControlledZone
import com.galsatec.agvserver.server.staticrules.rules.Rule73MobileShelvingRoadList
import com.galsatec.agvserver.simulation.SimScene
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The rules that ask a partner before a robot moves: a simulated robot drives the Z of points
 * A (1,1), B (5,1), C (5,5), D (9,5) of its scene from A to D, turning at each point. The rule's
 * area holds B alone, so the move A-B enters it and the move C-D (the first to start outside,
 * after the move from B) leaves it.
 */
class PartnerRulesTest {
    private val db get() = RunningProgram.jdbc()

    /**
     * Posts [json] as the stub's state, or, given none, returns the state as text.
     */
    private fun state(port: Int, json: String? = null) = OutboundPeersTest.peer(port, "/__state", json)

    /** The rule row, then (once the program has it) scene [id] with robot [robot] put at A; returns the task from A to D. */
    private fun zOf(id: Long, robot: Long, ruleno: String, content: String, rules: CachedRuleList<*>): Long {
        RunningProgram.start()
        // ruleid is id*10, ruleno also serves as rulename, and enableflag is 1.
        db.update("insert into map_rules(ruleid, rulename, ruleno, sceneid, enableflag, content) values (?, ?, ?, ?, 1, ?)", id * 10, ruleno, ruleno, id, content)
        RunningProgram.waitUntil(60) { rules.bysceneid(id).isNotEmpty() }
        // Point ids are id*1000 plus 1..4: for scene 260, A is 260001 and D is 260004.
        SimScene.insert(id, listOf(listOf(1, 1, 1), listOf(2, 5, 1), listOf(3, 5, 5), listOf(4, 9, 5)).map { listOf(id * 1000 + it[0], it[1], it[2], 1) }, listOf(robot))
        SimScene.ready(robot)
        SimulationRobotService.forcerobotstate(robot, mapOf("posX" to 1, "posY" to 1))
        RunningProgram.waitUntil(10) { SimScene.at(robot, 1, 1) }
        return SimScene.task("manual-navigate", id, id * 1000 + 4, robot)
    }

    /**
     * The result.status string of each reply the stub gave on [api].
     */
    private fun replies(port: Int, api: String) = RunningProgram.received(port, api).map { it["reply"].asJsonObject["result"].asJsonObject["status"].asString }

    @Test
    fun `rule115 a robot stands before a zone the partner refuses, enters once granted and asks to leave it`() {
        val partner = 18261
        RunningProgram.startStub("zone_partner_stub.py", partner)
        // Z260 starts out held under 2649, so the stub refuses enter requests.
        state(partner, """{"zones": {"Z260": 2649}}""")
        val task = zOf(260, 2600, "rule115", """{"partner": {"host": "127.0.0.1", "port": $partner, "enterapi": "/zone/enter", "leaveapi": "/zone/leave"},
            "zones": [{"zoneId": "Z260", "area": [{"x0": 4, "y0": 0, "x1": 6, "y1": 2}], "leavePolicy": "BLOCK"}]}""", Rule115ControlledZone.cachedlist)
        RunningProgram.waitUntil(60) { RunningProgram.received(partner, "enter").isNotEmpty() }
        // Six seconds of refusals must leave the robot still at A.
        Thread.sleep(6000)
        assertEquals(true, SimScene.at(2600, 1, 1))
        assertEquals(setOf("denied"), replies(partner, "enter").toSet())
        // With no zones held, the next enter is granted.
        state(partner, """{"zones": {}}""")
        RunningProgram.waitUntil(90) { SimScene.status(task) == 4 }
        assertEquals(true, SimScene.at(2600, 9, 5))
        assertEquals("granted", replies(partner, "enter").last())
        assertEquals(listOf("granted"), replies(partner, "leave"))
        // The leave request names the robot, the zone and the action.
        assertEquals("""{"robotId":2600,"zoneId":"Z260","action":"leave"}""", RunningProgram.received(partner, "leave")[0]["body"].toString())
        // Z260 is no longer held once the robot has left it.
        assertEquals("""{"zones":{}}""", state(partner).replace(" ", ""))
    }

    @Test
    fun `rule73 a robot has the WMS open a road before it drives in and close it after it left`() {
        val wms = 18262
        RunningProgram.startStub("shelving_wms_stub.py", wms)
        RunningProgram.start()
        // insert ignore keeps an appcode that is already set, so the value is read back rather
        // than assumed to be AC261.
        db.update("insert ignore into sys_config(k, v) values ('appcode', 'AC261')")
        val appcode = db.queryForObject("select v from sys_config where k='appcode'", String::class.java)
        val task = zOf(261, 2610, "rule73", """{"wms": {"wmshost": "127.0.0.1", "wmsport": $wms, "wmsapi": "/shelving/road", "closeshelfapi": "/shelving/close",
            "usingcloseapi": true, "regionid": 3}, "roadlist": [{"roadno": 7, "area": {"x0": 4, "y0": 0, "x1": 6, "y1": 2}}]}""", Rule73MobileShelvingRoadList.cachedlist)
        RunningProgram.waitUntil(120) { SimScene.status(task) == 4 }
        assertEquals(true, SimScene.at(2610, 9, 5))
        // Exactly one open request and one close request over the whole drive.
        val (open, close) = listOf("road", "close").map { RunningProgram.received(wms, it).single() }
        assertEquals(listOf(appcode, appcode), listOf(open, close).map { it["headers"].asJsonObject["appcode"].asString })
        // The robot id and the road number from roadlist go to the WMS as query parameters.
        assertEquals("""{"robotid":"2610","road":"7","action":"enter"}""", open["query"].toString())
        assertEquals(listOf("opened"), replies(wms, "road"))
        assertEquals("road 7 (region 3) closed", close["reply"].asJsonObject["message"].asString)
        // No road is left open after the drive.
        assertEquals("""{"open":{}}""", state(wms).replace(" ", ""))
    }
}
