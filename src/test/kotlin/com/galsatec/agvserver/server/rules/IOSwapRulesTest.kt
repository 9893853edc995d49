/*
 * Runs an IO-swap order on a small simulated scene for each of three rules that consult an outside
 * server. It checks both what the program asked the stub and what it recorded. The companion's
 * scene function builds the scene, its shelves and the rule row, then waits until the rule list
 * and the robot are loaded. Each test then starts its stub, sets the stub's state through
 * /__state, places an order through IOSwapOrderTest and waits for the task to reach status 4. The
 * assertions read the stub's recorded requests and the ioswap_box rows.
 */
package com.galsatec.agvserver.server.rules

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.appcode.AppcodeService
import com.galsatec.agvserver.server.ioswap.IOSwapOrderTest
import com.galsatec.agvserver.server.outbound.OutboundPeersTest
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.rules.Rule74DualDepthChecking
import com.galsatec.agvserver.server.staticrules.rules.rule116.Rule116TuskTrafficCtlArea
import com.galsatec.agvserver.server.staticrules.rules.rule98.Rule98ScanERPCode
import com.galsatec.agvserver.simulation.SimScene
import com.google.gson.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The scene rules that ask an outside server before a simulated robot takes or puts an IO-swap box:
 * rule116 the traffic-control area (stubs/post_target_stub.py), rule98 the WMS allocating a cell and
 * rule74 the WMS's dual-depth check (stubs/wms_stub.py).
 */
class IOSwapRulesTest {
    companion object {
        private const val TUSK = 18265
        private const val WMS = 18266
        /**
         * A getter, so each use calls RunningProgram.jdbc() again rather than holding one template
         * from class load.
         */
        private val db get() = RunningProgram.jdbc()

        /**
         * Scene [s] (265..267): points s001 (1,1) .. s004 (10,1), robot s*10 starting at s001, shelves s101
         * at (4,2) and s103 at (10,2) served from s002 and s004, what [more] adds, and rule [rule] of [content].
         */
        fun scene(s: Long, rule: String, content: String, rules: CachedRuleList<*>, more: () -> Unit = {}) {
            RunningProgram.start()
            // Ids are built from the scene: for s = 265, p is 265000, the points are
            // 265001..265004 and the shelves are 265101 and 265103.
            val p = s * 1000
            IOSwapOrderTest.shelf(s, p + 101, p + 2, 4, "S${p + 101}")
            IOSwapOrderTest.shelf(s, p + 103, p + 4, 10, "S${p + 103}")
            // Runs after the shelves exist and before the rule row and scene are inserted, so the
            // rule and robot load with its changes in place.
            more()
            db.update("insert into map_rules(ruleno, sceneid, content) values (?, ?, ?)", rule, s, content)
            SimScene.insert(s, listOf(listOf(p + 1, 1, 1, 1), listOf(p + 2, 4, 1, 0), listOf(p + 3, 7, 1, 0), listOf(p + 4, 10, 1, 0)), listOf(s * 10))
            // Both the cached rule for s and robot s*10 must be present before an order may be
            // placed.
            RunningProgram.waitUntil(60) { rules.bysceneid(s).isNotEmpty() && RobotLsmService[s * 10] != null }
        }

        /**
         * The string value of each of [keys] in the body of recorded request [r], in the order
         * given.
         */
        fun body(r: JsonObject, vararg keys: String) = keys.map { r["body"].asJsonObject[it].asString }
    }

    @Test
    fun `rule116 a take at a shelf inside a traffic-control area goes ahead once granted, and the area is released once the robot drives off`() {
        RunningProgram.startStub("post_target_stub.py", TUSK)
        scene(265, "rule116", """{"applyUrl":"http://127.0.0.1:$TUSK/tusk","user":"rcs265","items":[{"name":"A265","area":{"x0":3,"y0":1.5,"x1":5,"y1":2.5}}]}""",
            Rule116TuskTrafficCtlArea.cachedlist)
        // The box code, then the take ids (265201 with shelf 265101), then the put ids (265203
        // with shelf 265103).
        val task = IOSwapOrderTest.order(listOf("BX265", 265201, 265101, 265203, 265103), sceneId = 265)
        // Two requests reach /tusk: one before the take and one after the robot has moved off.
        RunningProgram.waitUntil(120) { RunningProgram.received(TUSK, "tusk").size == 2 }
        // taken at (4,2) from point (4,1), outside the area; released only once the robot left that point
        assertTrue(RobotLsmService[2650]!!.posx() > 4.4)
        // One ioswap_box row for BX265 has a take time.
        assertEquals(1, db.queryForObject("select count(*) from ioswap_box where boxcode='BX265' and taketime is not null", Int::class.java))
        // The requests, of type 1 and then type 2, both name area A265 and the user from the rule
        // content.
        assertEquals(listOf(listOf("1", "A265", "rcs265"), listOf("2", "A265", "rcs265")),
            RunningProgram.received(TUSK, "tusk").map { body(it, "type", "areaName", "user") })
        RunningProgram.waitUntil(120) { SimScene.status(task) == 4 }
        assertEquals(2, IOSwapOrderTest.boxStatus("BX265"))
    }

    @Test
    fun `rule98 a box bound for an UNKNOWN cell is put in the cell the WMS allocates for its box and ERP codes`() {
        RunningProgram.startStub("wms_stub.py", WMS)
        // insert ignore keeps an appcode that is already set, which the assertion then reads back
        // through AppcodeService.
        db.update("insert ignore into sys_config(k,v) values('appcode','APP266')")
        scene(266, "rule98", """{"wmsHost":"127.0.0.1","wmsPort":$WMS,"wmsUrl":"/alloc-location"}""", Rule98ScanERPCode.getCachelist()) {
            // Stack 266303, the put target of the order, gets alias UNKNOWN266 so that the rule
            // asks the WMS for a cell.
            db.update("update map_shelf_stack set aliasno='UNKNOWN266' where stack_id=266303")
        }
        // The stub's state lists cell c266203 as empty.
        OutboundPeersTest.peer(WMS, "/__state", """{"cells":{"c266203":null}}""")
        RunningProgram.waitUntil(40) { AppcodeService.appcode() != null }
        // The box code joins the box and ERP codes with ';', and the WMS must receive them as
        // separate fields.
        val task = IOSwapOrderTest.order(listOf("BOX266;ERP266", 266201, 266101, 266303, 266103), sceneId = 266)
        RunningProgram.waitUntil(240) { SimScene.status(task) == 4 }
        // Exactly one allocation request was made for the order.
        val asked = RunningProgram.received(WMS, "alloc-location").single()
        assertEquals(listOf("BOX266", "ERP266", AppcodeService.appcode()), body(asked, "boxCode", "erpCode") + asked["headers"].asJsonObject["appcode"].asString)
        // released at the allocated cell 1 (0.5 m) of shelf (10,2), not at the UNKNOWN cell 2, and the row names it
        val cmd = IOSwapOrderTest.released.single { it.boxId == "BOX266;ERP266" }
        assertEquals(listOf(10.0, 2.0, 0.5), listOf(cmd.shelvePositionX, cmd.shelvePositionY, cmd.shelvePositionZ))
        // The row records the allocated alias and stack 266203 in place of 266303.
        assertEquals(listOf("c266203", "266203", "2"), db.queryForList("select dstalias, dstcellid, statusflag from ioswap_box where taskid=?", task).single().values.map { it.toString() })
    }

    @Test
    fun `rule74 an inner cell's take waits while the WMS finds a container in the outer cell, which the robot first moves into the inner cell and reports`() {
        RunningProgram.startStub("wms_stub.py", WMS)
        scene(267, "rule74", """{"wmsname":"wms267","wmsapi":"/outer-box","mode":"backfillDeep","relocateapi":"/relocate"}""", Rule74DualDepthChecking.cachedlist) {
            // the inner shelf behind s101, served from the same point
            IOSwapOrderTest.shelf(267, 267102, 267002, 4, "S267102", y = 3, depth = 2)
            // Named wms267 to match wmsname in the rule content, so that the rule finds this
            // server.
            db.update("insert into les_server_info(server_id,name,http_host,http_port,proto) values(2670,'wms267','127.0.0.1',?,'wms')", WMS)
        }
        // c267201 holds BX267O and c267202 holds BX267I, and c267201 is the outer cell of c267202.
        OutboundPeersTest.peer(WMS, "/__state", """{"cells":{"c267201":"BX267O","c267202":"BX267I"},"outer":{"c267202":"c267201"}}""")
        // The rule looks the server up by name, so the row must be loaded before the order is
        // placed.
        RunningProgram.waitUntil(40) { IServerInfoDataService.instance().loadall().any { it.name == "wms267" } }
        // Takes BX267I from inner cell 267202 and puts it at 267203.
        val task = IOSwapOrderTest.order(listOf("BX267I", 267202, 267102, 267203, 267103), sceneId = 267)
        RunningProgram.waitUntil(300) { SimScene.status(task) == 4 }
        assertEquals(listOf("c267202"), body(RunningProgram.received(WMS, "outer-box").first(), "LocationCode"))
        // the outer container taken first and put into the emptied inner cell, both done
        assertEquals(listOf(listOf("BX267O", "c267201", "c267202", "2"), listOf("BX267I", "c267202", "c267203", "2")),
            db.queryForList("select boxcode, srcalias, dstalias, statusflag from ioswap_box where taskid=? order by taketime", task).map { it.values.map { v -> v.toString() } })
        // The relocation report may arrive after the task shows status 4, so the test waits for
        // it.
        RunningProgram.waitUntil(10) { RunningProgram.received(WMS, "relocate").isNotEmpty() }
        val relocate = RunningProgram.received(WMS, "relocate").single()
        assertEquals(listOf("BX267O", "c267201", "c267202", "DualDepthBackfill"), body(relocate, "ContainerCode", "FromLocationCode", "ToLocationCode", "RelocateType"))
        // The stub answered the report with Success true.
        assertEquals(true, relocate["reply"].asJsonObject["Success"].asBoolean)
    }
}
