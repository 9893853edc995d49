/*
 * Three end-to-end tests run against the one program that RunningProgram starts. Each inserts a
 * small scene with one simulated robot, creates a task, waits until the task status is 4, then
 * checks the robot's position and the task's effects. Those effects are Modbus writes that a
 * Python stub on port 9090 received, cell rows in task_counting_cells, or the robot's stack list.
 * Scene, point, location and robot ids differ per test, because all tests share one database.
 */
package com.galsatec.agvserver.server

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.simulation.SimScene
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Task models beside manual-navigate and ioswap, each carried out by a simulated robot on its own small scene. */
class MoreTaskModelsTest {
    /**
     * A getter, so the JdbcTemplate is fetched from the Spring context at each use, after start()
     * has run; an initializer would run when JUnit builds the instance, before any test body.
     */
    private val db get() = RunningProgram.jdbc()

    /** Writes of [value] the Modbus gateway replacement received (it may serve other runs too). */
    private fun writes(value: Int) = RunningProgram.received(9090, "api/v1/modbus/write").filter { it["body"].asJsonObject["values"].toString() == "[$value]" }

    @Test
    fun `a pipeline task moves the robot, writes the Modbus signal through the gateway and ends`() {
        RunningProgram.start()
        // Returns at once if something already listens on 9090.
        RunningProgram.startStub("modbus_stub.py", 9090)
        // Scene 14 has points at x=1, 4 and 7 on y=1, and robot 1400; point 140003 at x=7 is the
        // template's target.
        SimScene.insert(14, listOf(listOf(140001, 1, 1, 1), listOf(140002, 4, 1, 0), listOf(140003, 7, 1, 0)), listOf(1400))
        // at the target and stopped there
        val atTarget = "#CONFIG.atPoint('target', #RobotState.position) and #RobotState.state.chasidle()"
        // The steps are guarded by the task variable 'written'. They declare it when it is absent,
        // move while the robot is not at the target, write Modbus and increment while it is 0 at
        // the target, and end the task once it is above 0. The registers' values come from the
        // task param 'door'.
        val template = """{"templateCode":"T140","version":1,"taskModel":"pipeline",
            "config":[{"code":"target","children":[{"code":"point-id","type":"long","value":140003}]},
                      {"code":"plc","children":[{"code":"port","type":"long","value":1502}]}],
            "steps":[
              {"id":"declare","conditions":[{"script":"!#VARS.exists('written')"}],
               "action":{"predefined":"var-declare","params":[{"code":"name","value":"written"},{"code":"dataType","value":"INT"}]}},
              {"id":"go","conditions":[{"predefined":"is-chas-idle"},{"not":{"script":"#CONFIG.atPoint('target', #RobotState.position)"}}],
               "action":{"predefined":"move","params":[{"code":"dst","script":"#CONFIG.asPoint('target')"}]}},
              {"id":"signal","conditions":[{"script":"$atTarget"},{"script":"#VARS.getInt('written') == 0"}],
               "action":{"predefined":"modbus-write","params":[{"code":"cfgPath","value":"plc"},{"code":"host","script":"#PARAMS['plcHost']"},
                 {"code":"functionCode","value":6},{"code":"address","value":100},{"code":"values","script":"{#PARAMS['door']}"}]}},
              {"id":"count","conditions":[{"script":"$atTarget"},{"script":"#VARS.getInt('written') == 0"}],
               "action":{"predefined":"var-inc","params":[{"code":"name","value":"written"}]}},
              {"id":"end","conditions":[{"script":"$atTarget"},{"script":"#VARS.getInt('written') > 0"}],
               "action":{"predefined":"end-task"}}]}"""
        // task variables live in Redis by robot and task id; task ids start again with each fresh database
        RedisService.instance()!!.let { redis -> redis.keys("pipeline:var:1400:*").forEach { redis.del(it) } }
        // Version 1 of T140 is the one the task's jsonext names through templateCode.
        db.update("insert into pipeline_template_version(template_id,`version`,content) values('T140',1,?)", template)
        // A random value marks this run's write among those the shared gateway stub already holds.
        val door = (1..65535).random()
        // The jsonext params supply #PARAMS['plcHost'] and #PARAMS['door'] to the template
        // scripts.
        val taskId = SimScene.task("pipeline", 14, robot = 1400, jsonext = """{"templateCode":"T140","params":{"plcHost":"127.0.0.1","door":$door}}""")

        // Waits up to 120 s for task status 4.
        RunningProgram.waitUntil(120) { SimScene.status(taskId) == 4 }
        // The robot must have stopped on the target point's x=7, within 0.1.
        assertEquals(7.0, RobotLsmService[1400]!!.robotstate().posX, 0.1)
        // the write is sent asynchronously: it may reach the gateway just after the task ended
        RunningProgram.waitUntil(10) { writes(door).isNotEmpty() }
        // The extra second gives any repeated write time to arrive before the count below.
        Thread.sleep(1000)
        val writes = writes(door)
        // A single write shows that the 'written' guard kept the signal step from running again.
        assertEquals(1, writes.size)
        // The port 1502 comes from the template's 'plc' config; unitId 1 is not given in the
        // template.
        assertEquals("""{"host":"127.0.0.1","port":1502,"unitId":1,"functionCode":6,"address":100,"values":[$door]}""", writes[0]["body"].toString())
        // The status is the stub's recorded reply to the program's request.
        assertEquals(200, writes[0]["status"].asInt)
    }

    @Test
    fun `a cellcounting task scans each cell at its shelf and saves the box codes it read`() {
        RunningProgram.start()
        // Scene 141 has the same three-point row, with robot 1401.
        SimScene.insert(141, listOf(listOf(141001, 1, 1, 1), listOf(141002, 4, 1, 0), listOf(141003, 7, 1, 0)), listOf(1401))
        db.update("insert into map_location(location_id,model_id,scene_id,location_name,pos_x,pos_y) values(141101,5,141,'S141',7,2)")
        // The shelf stands on point 141003 (x=7), which is where the robot ends.
        db.update("insert into map_shelf(location_id,point_id,direction) values(141101,141003,90)")
        // Creates stacks 141201 at height 0.4 and 141202 at height 0.8 (141200 + stack number).
        listOf(1 to 0.4, 2 to 0.8).forEach { (no, h) ->
            db.update("insert into map_shelf_stack(stack_id,location_id,stack_no,height) values(?,141101,?,?)", 141200 + no, no, h)
        }
        val taskId = SimScene.task("cellcounting", 141, robot = 1401)
        // The cell rows need the task id, so they are inserted only after the task exists.
        listOf(141201, 141202).forEach { db.update("insert into task_counting_cells(taskid,cellid) values(?,?)", taskId, it) }

        RunningProgram.waitUntil(120) { SimScene.status(taskId) == 4 }
        val cells = db.queryForList("select boxno,boxflag,scanflag from task_counting_cells where taskid=? order by cellid", taskId)
        // Both cells must be present, one row for each stack.
        assertEquals(2, cells.size)
        cells.forEach {
            // The simulated robot's box codes begin with its robot id.
            assertTrue((it["boxno"] as String).startsWith("1401-"), "box code read by robot 1401: $it")
            // Accepts true, 1 or 1L, so the check holds whatever type the driver returns for these
            // columns.
            assertEquals(listOf(true, true), listOf(it["boxflag"], it["scanflag"]).map { v -> v == true || v == 1 || v == 1L })
        }
        assertEquals(7.0, RobotLsmService[1401]!!.robotstate().posX, 0.1)
    }

    @Test
    fun `a batch-picking task takes the box from its source shelf and puts it on its destination shelf`() {
        RunningProgram.start()
        SimScene.insert(142, listOf(listOf(142001, 1, 1, 1), listOf(142002, 4, 1, 0), listOf(142003, 7, 1, 0)), listOf(1402))
        // source shelf at 142002, destination shelf at 142003, one cell each
        listOf(142101 to 4, 142102 to 7).forEachIndexed { i, (loc, x) ->
            db.update("insert into map_location(location_id,model_id,scene_id,location_name,pos_x,pos_y) values(?,5,142,?,?,2)", loc, "S$loc", x)
            // Location i goes on point 142002+i: source 142101 on x=4, destination 142102 on x=7.
            db.update("insert into map_shelf(location_id,point_id,direction) values(?,?,90)", loc, 142002 + i)
            // One stack per shelf, 142201 and 142202, at the height 0.5 that the picking row uses.
            db.update("insert into map_shelf_stack(stack_id,location_id,stack_no,height) values(?,?,1,0.5)", 142201 + i, loc)
        }
        val taskId = SimScene.task("batch-picking", 142, robot = 1402)
        // The picking row is added after the task, because it needs the task id.
        db.update("insert into task_batch_picking(task_id,src_loc_id,src_height,dst_loc_id,dst_height,box_code) values(?,142101,0.5,142102,0.5,'B142')", taskId)

        // The box is on the robot only between pick and drop, so it must be caught while polling,
        // not after the end.
        var taken = false
        RunningProgram.waitUntil(120) {
            // Safe calls, because the robot may not be registered yet during the first polls.
            taken = taken || RobotLsmService[1402]?.robotstate()?.stacklist()?.contains("B142") == true
            SimScene.status(taskId) == 4
        }
        val state = RobotLsmService[1402]!!.robotstate()
        assertTrue(taken, "the box was on the robot")
        // After the task ends, the box must be gone from the robot, having been put down.
        assertEquals(false, state.stacklist().contains("B142"))
        // The robot finishes at the destination shelf's point, x=7.
        assertEquals(7.0, state.posX, 0.1)
    }
}
