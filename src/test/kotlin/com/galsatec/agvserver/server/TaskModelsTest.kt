package com.galsatec.agvserver.server

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.simulation.SimulationRobotService
import com.galsatec.agvserver.simulation.SimScene
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The task models beside manual-navigate, each on its own small scene, most with one virtual robot:
 * points 1..3 in a row at y=1 and work-area locations going on from the last point (only the
 * first point lets a robot turn, so the robot starts there and all runs in one straight line).
 */
class TaskModelsTest {
    private val db get() = RunningProgram.jdbc()

    /** Scene [sceneId] with points id+1..id+3 (x=1,4,7), locations [code, id, x, y] going on from id+3, robot [robotId];
     * [flags] are further map_scene columns, e.g. ", parkflag=1". */
    private fun scene(sceneId: Long, base: Long, robotId: Long, locations: List<List<Any>>, flags: String = "") {
        RunningProgram.start()
        // The model comes from map_location_model by code; an unknown code inserts no row and
        // raises no error.
        locations.forEach { (code, id, x, y) ->
            db.update("insert into map_location(location_id,model_id,scene_id,location_name,pos_x,pos_y,rotateflag) select ?,model_id,?,?,?,?,0 from map_location_model where model_code=?", id, sceneId, "l$id", x, y, code)
        }
        // E.g. base 130000 gives points 130001..130003 at x=1, 4, 7, only the first with the last
        // field 1.
        val points = listOf(1, 4, 7).mapIndexed { i, x -> listOf(base + i + 1, x, 1, if (i == 0) 1 else 0) }
        // Links each point and location to the next in order, e.g. 130001-130002-130003-130101.
        val chain = points.map { it[0] } + locations.map { it[1] as Number }
        SimScene.insert(sceneId, points, listOf(robotId), chain.zipWithNext { a, b -> a to b }, flags = flags)
        // The robot must be online with a position before a test forces its state.
        RunningProgram.waitUntil(60) { RobotLsmService[robotId]?.let { it.isOnline() && it.pos() != null } == true }
    }

    private fun tasks(sceneId: Long, model: String) =
        db.queryForList("select task_id,status_id,robot_id,dstlocid from task_queue where scene_id=? and model_code=?", sceneId, model)

    private fun at(robotId: Long, x: Double, y: Double) =
        RobotLsmService[robotId]!!.robotstate().let { Math.abs(it.posX - x) < 0.1 && Math.abs(it.posY - y) < 0.1 }

    @Test
    fun `a robot at its charging threshold gets a charging task at once, charges on the pole and stops when full`() {
        scene(13, 130000, 1300, listOf(listOf("charging-area", 130101L, 10, 1)), ", charflag=1, charge_flag='ch', autochargingseconds=600")
        SimulationRobotService.forcerobotstate(1300, mapOf("power" to 20))
        RunningProgram.waitUntil(60) { tasks(13, "charging").any { it["status_id"] == 4 } }
        // single() also asserts that exactly one charging task was made.
        val task = tasks(13, "charging").single()
        assertEquals(1300L, (task["robot_id"] as Number).toLong())
        assertEquals(130101L, (task["dstlocid"] as Number).toLong())
        assertTrue(at(1300, 10.0, 1.0))
        // charging raises the power; once full, the program ends the charge
        RunningProgram.waitUntil(60) { RobotLsmService[1300]!!.robotstate().let { it.power >= 100 && !it.charging() } }
    }

    @Test
    fun `a robot idle past the scene's autochargingseconds below its charging end threshold goes charging`() {
        scene(134, 134000, 1304, listOf(listOf("charging-area", 134101L, 10, 1)), ", charflag=1, charge_flag='ch', autochargingseconds=3")
        // above the charging threshold (30), at or below the charging end threshold (80)
        SimulationRobotService.forcerobotstate(1304, mapOf("power" to 60))
        RunningProgram.waitUntil(60) { tasks(134, "charging").any { it["status_id"] == 4 } }
        assertTrue(at(1304, 10.0, 1.0))
    }

    @Test
    fun `an idle robot is given a parking task to a free parking place and ends it there`() {
        scene(131, 131000, 1301, listOf(listOf("parking-area", 131101L, 10, 1)), ", parkflag=1, autoparkingseconds=2")
        RunningProgram.waitUntil(60) { tasks(131, "parking").any { it["status_id"] == 4 } }
        assertEquals(131101L, (tasks(131, "parking").first()["dstlocid"] as Number).toLong())
        assertTrue(at(1301, 10.0, 1.0))
    }

    @Test
    fun `two robots idle together with one free parking place get one parking task there, which ends, and none cancelled`() {
        RunningProgram.start()
        // The parking place at x=7 lies between points 135002 (x=4) and 135003 (x=10).
        db.update("insert into map_location(location_id,model_id,scene_id,location_name,pos_x,pos_y,rotateflag) select 135101,model_id,135,'l135101',7,1,0 from map_location_model where model_code='parking-area'")
        // the robots start on the two rotatable ends, the place between them
        val points = listOf(listOf(135001, 1, 1, 1), listOf(135002, 4, 1, 0), listOf(135003, 10, 1, 0), listOf(135004, 13, 1, 1))
        SimScene.insert(135, points, listOf(1305, 1306), listOf(135001 to 135002, 135002 to 135101, 135101 to 135003, 135003 to 135004), flags = ", parkflag=1, autoparkingseconds=2")
        RunningProgram.waitUntil(60) { tasks(135, "parking").any { it["status_id"] == 4 } }
        // Exactly one task, and it ended: none in any other status.
        assertEquals(listOf(4), tasks(135, "parking").map { it["status_id"] })
    }

    @Test
    fun `a robot at its threshold on a battery-replacing scene has its battery replaced on the replacing place`() {
        scene(132, 132000, 1302, listOf(listOf("replacing-area", 132101L, 10, 1)), ", charge_flag='cb'")
        SimulationRobotService.forcerobotstate(1302, mapOf("power" to 20))
        RunningProgram.waitUntil(60) { tasks(132, "batteryreplacing").any { it["status_id"] == 4 } }
        assertEquals(132101L, (tasks(132, "batteryreplacing").single()["dstlocid"] as Number).toLong())
        assertTrue(at(1302, 10.0, 1.0))
    }

    @Test
    fun `a transfer task carries a shelf from its place to another`() {
        scene(133, 133000, 1303, listOf(listOf("shelf-area", 133101L, 10, 1), listOf("shelf-area", 133102L, 13, 1)))
        // the task waits (status 1) only once its task_transfer row is there
        db.update("insert into task_queue(model_code,scene_id,status_id,robot_id,priority,dstlocid,create_time,update_time) values('transfer',133,0,0,5,133102,now(),now())")
        // max(task_id) is the row just inserted, provided nothing else writes scene 133 meanwhile.
        val taskId = db.queryForObject("select max(task_id) from task_queue where scene_id=133", Long::class.java)!!
        db.update("insert into task_transfer(task_id,src_loc_id,dst_loc_id,shelf_code,src_scene_id,dst_scene_id) values(?,133101,133102,'S1303',133,133)", taskId)
        db.update("update task_queue set status_id=1, update_time=now() where task_id=?", taskId)
        RunningProgram.waitUntil(90) { tasks(133, "transfer").single()["status_id"] == 4 }
        assertTrue(at(1303, 13.0, 1.0))
        // No non-blank entry is left on the robot, so the shelf was put down.
        assertTrue(RobotLsmService[1303]!!.robotstate().stacklist().none { it.isNotBlank() })
    }
}
