package com.galsatec.agvserver.simulation

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.dutystate.DutyStateHelper
import com.galsatec.agvserver.server.livealert.LiveAlertMsgService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.magic.InfluxDBHelper
import com.galsatec.agvserver.server.simulation.SimulationRobotService
import com.galsatec.agvserver.server.rcs.inbound.CancelTaskRequest
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A scene and virtual robots in the running program's database; other task tests reuse it. */
object SimScene {
    /**
     * Points [id, x, y, rotate] joined by two-way paths [a, b] (by default in a row) that robots
     * drive head first, and also tail first when [reverse] is 1; one virtual robot per id in
     * [robots]. The simulation places a robot on a random point, preferring those where it can
     * rotate: marking only the start point so fixes where a single robot starts.
     * Speeds are in mm/s: a robot's max_speed of 0 leaves no speed to move at. [flags] are further
     * map_scene columns, e.g. ", parkflag=1".
     */
    fun insert(sceneId: Long, points: List<List<Number>>, robots: List<Long>,
               paths: List<Pair<Number, Number>> = points.zipWithNext { a, b -> a[0] to b[0] }, reverse: Int = 0, flags: String = "") {
        val db = RunningProgram.jdbc()
        points.forEach { db.update("insert into map_point(point_id,point_name,scene_id,pos_x,pos_y,rotate_flag) values(?,?,?,?,?,?)", it[0], "p${it[0]}", sceneId, it[1], it[2], it[3]) }
        paths.forEach {
            db.update("insert into map_path(scene_id,src_id,dst_id,head_forward_flag,back_forward_flag,head_backward_flag,back_backward_flag,head_speed,back_speed) values(?,?,?,1,1,?,?,1000,1000)",
                sceneId, it.first, it.second, reverse, reverse)
        }
        // the scene row last: the program loads a scene when its row appears or changes
        db.update("insert into map_scene set scene_id=?, scene_name=?, width=20, height=20, billflag=1$flags", sceneId, "sim$sceneId")
        robots.forEach {
            db.update("insert into agv_model(model_id,model_name,virtual_flag) values(?,?,1)", it, "sim$it")
            db.update("insert into agv_robot(robot_id,robot_name,model_id,scene_id,max_speed) values(?,?,?,?,1500)", it, "sim$it", it, sceneId)
        }
    }

    /** A waiting task, bound beforehand to [robot] unless it is 0; returns its id. */
    fun task(model: String, sceneId: Long, dst: Long = 0, robot: Long = 0, jsonext: String? = null): Long {
        val db = RunningProgram.jdbc()
        db.update("insert into task_queue(model_code,scene_id,status_id,robot_id,priority,dstlocid,jsonext,create_time,update_time) values(?,?,1,?,5,?,?,now(),now())", model, sceneId, robot, dst, jsonext)
        return db.queryForObject("select max(task_id) from task_queue where scene_id=?", Long::class.java, sceneId)!!
    }

    fun status(taskId: Long) = RunningProgram.jdbc().queryForObject("select status_id from task_queue where task_id=?", Int::class.java, taskId)

    /** Waits until [robot] is in service and idle. */
    fun ready(robot: Long) = RunningProgram.waitUntil(60) { RobotLsmService[robot]?.dutyflag == RobotDutyFlag.UTILIZED && RobotLsmService[robot]!!.robotstate().idle() }

    /** Whether [robot] stands at (x, y). */
    fun at(robot: Long, x: Int, y: Int) = RobotLsmService[robot]!!.robotstate().let { Math.hypot(it.posX - x, it.posY - y) < 0.1 }
}

/** Scene 17, shared by the tests that need it. */
internal object OwnScenes {
    /**
     * Scene 17: an L 170001 (1,1) .. 170004 (10,1) .. 170007 (10,10), driven both ways head or tail
     * first, turning only at its rotatable points 170001, 170004 and 170007 (where virtual robot 1700
     * starts); 170009 that no path reaches; 170010 apart for a real robot. Waits for 1700 free.
     */
    @Synchronized
    fun scene17() {
        val db = RunningProgram.jdbc()
        if (db.queryForObject("select count(*) from map_scene where scene_id=17", Int::class.java) == 0) {
            val l = listOf(listOf(170001, 1, 1, 1), listOf(170002, 4, 1, 0), listOf(170003, 7, 1, 0), listOf(170004, 10, 1, 1),
                listOf(170005, 10, 4, 0), listOf(170006, 10, 7, 0), listOf(170007, 10, 10, 1))
            SimScene.insert(17, l + listOf(listOf(170009, 4, 8, 0), listOf(170010, 16, 16, 0)), listOf(1700), (170001L until 170007L).map { it to it + 1 }, reverse = 1)
        }
        SimScene.ready(1700)
    }
}

class SimulatedTaskTest {
    @Test
    fun `a simulated robot carries out a manual-navigate task`() {
        RunningProgram.start()
        SimScene.insert(3, listOf(listOf(30001, 1, 1, 1), listOf(30002, 4, 1, 0), listOf(30003, 7, 1, 0), listOf(30004, 10, 1, 0)), listOf(300))
        val db = RunningProgram.jdbc()
        val taskId = SimScene.task("manual-navigate", 3, 30004)
        RunningProgram.waitUntil(120) { SimScene.status(taskId) == 4 }
        val state = RobotLsmService[300]!!.robotstate()
        assertEquals(10.0, state.posX, 0.1)
        assertEquals(1.0, state.posY, 0.1)
    }

    private val db get() = RunningProgram.jdbc()
    private fun pos(robot: Long) = RobotLsmService[robot]!!.robotstate().let { it.posX to it.posY }

    private fun task(sceneId: Long, dst: Long, robot: Long) = SimScene.task("manual-navigate", sceneId, dst, robot)

    @Test
    fun `two robots on crossing paths both arrive and never stand on the same point`() {
        RunningProgram.start()
        // a cross centred on 110003: west-east 110001..110005, south-north 110006..110009; robots start at the rotatable ends
        val points = listOf(listOf(110001, 1, 10, 1), listOf(110002, 4, 10, 0), listOf(110003, 7, 10, 0), listOf(110004, 10, 10, 0), listOf(110005, 13, 10, 0),
            listOf(110006, 7, 1, 1), listOf(110007, 7, 4, 0), listOf(110008, 7, 13, 0), listOf(110009, 7, 16, 0))
        SimScene.insert(11, points, listOf(1100, 1101), listOf(110001L to 110002L, 110002L to 110003L, 110003L to 110004L, 110004L to 110005L,
            110006L to 110007L, 110007L to 110003L, 110003L to 110008L, 110008L to 110009L))
        RunningProgram.waitUntil(60) { listOf(1100L, 1101L).all { RobotLsmService[it]?.dutyflag == RobotDutyFlag.UTILIZED } }
        val west = listOf(1100L, 1101L).first { pos(it).first < 2 }
        val south = listOf(1100L, 1101L).first { it != west }
        val tasks = listOf(task(11, 110005, west), task(11, 110009, south))
        fun pointOf(p: Pair<Double, Double>) = points.firstOrNull { Math.hypot(it[1].toDouble() - p.first, it[2].toDouble() - p.second) < 0.5 }?.get(0)
        RunningProgram.waitUntil(120) {
            val a = pointOf(pos(west)); val b = pointOf(pos(south))
            assertTrue(a == null || a != b, "both robots on point $a")
            tasks.all { SimScene.status(it) == 4 }
        }
        assertEquals(13.0 to 10.0, pos(west).let { Math.round(it.first).toDouble() to Math.round(it.second).toDouble() })
        assertEquals(7.0 to 16.0, pos(south).let { Math.round(it.first).toDouble() to Math.round(it.second).toDouble() })
    }


    /** The end of scene 17's L farther from robot 1700. */
    private fun farEnd() = if (pos(1700).second < 5 && pos(1700).first < 9) 170007L else 170001L

    /** Runs a task of robot 1700 to [dst] to its end. */
    private fun drive(dst: Long) = task(17, dst, 1700).let { id -> RunningProgram.waitUntil(90) { SimScene.status(id) == 4 } }

    /**
     * The code cancels waiting and paused tasks; a running one is paused first. Pausing sends the
     * robot nothing more: it ends the move it drives and stands.
     */
    @Test
    fun `a running task is paused, then cancelled by a CancelTaskRequest, and the robot stops at the end of its move, free`() {
        RunningProgram.start()
        OwnScenes.scene17()
        if (!SimScene.at(1700, 1, 1) && !SimScene.at(1700, 10, 10)) drive(170001)
        // from one end to the other: a straight move to the corner 170004 (10,1), a turn there, a straight move on
        val taskId = task(17, farEnd(), 1700)
        RunningProgram.waitUntil(60) { SimScene.status(taskId) == 3 && !SimScene.at(1700, 1, 1) && !SimScene.at(1700, 10, 10) }
        val direct = CancelTaskRequest(taskId).also { EventBusService.raise(it) }.result
        assertEquals(false, direct.ok)
        assertEquals("操作失败：只能取消待处理/已暂停的任务", direct.msg)
        assertTrue(DutyStateHelper.pausetask(taskId).ok)
        RunningProgram.waitUntil(30) { SimScene.status(taskId) == 7 && RobotLsmService[1700L]!!.robotstate().idle() }
        val cancel = CancelTaskRequest(taskId).also { EventBusService.raise(it) }.result
        assertTrue(cancel.ok, cancel.msg)
        RunningProgram.waitUntil(30) { SimScene.status(taskId) == 6 && RobotLsmService[1700L]!!.dutyflag == RobotDutyFlag.UTILIZED }
        assertTrue(LiveAlertMsgService.all().any { it.robotId == 1700L && it.message == "1700号小车 取消运单 $taskId" })
        val stopped = pos(1700)
        Thread.sleep(3000)
        assertEquals(stopped, pos(1700))
        assertTrue(SimScene.at(1700, 10, 1), "stopped at $stopped")
    }

    /**
     * The planner finds no path on every pass; the robot keeps the task and stands. A robot whose
     * heading matches no path leaving its point (set here, 45 degrees off) gets a heading alert
     * (planning error 90308) after three failures in 10 s, closed by its next successful plan.
     */
    @Test
    fun `a task to a point no path reaches stays running with no error code until paused and cancelled, and the robot then carries out the next task`() {
        RunningProgram.start()
        OwnScenes.scene17()
        val start = pos(1700)
        val lost = task(17, 170009, 1700)
        RunningProgram.waitUntil(30) { RobotLsmService[1700L]!!.taskid() == lost }
        Thread.sleep(5000)
        assertEquals(listOf("3", "0"), db.queryForMap("select status_id, err_code from task_queue where task_id=?", lost).values.map { it.toString() })
        assertEquals(start, pos(1700))
        assertEquals(0, alerts().size)

        val heading = RobotLsmService[1700L]!!.robotstate().chasOrientation
        SimulationRobotService.forcerobotstate(1700, mapOf("chasOrientation" to heading + 45))
        RunningProgram.waitUntil(30) { alerts().isNotEmpty() }
        assertEquals(listOf(listOf("17", "1")), alerts().map { listOf(it["sceneid"].toString(), it["open"].toString()) })
        SimulationRobotService.forcerobotstate(1700, mapOf("chasOrientation" to heading))

        assertTrue(DutyStateHelper.pausetask(lost).ok)
        RunningProgram.waitUntil(30) { SimScene.status(lost) == 7 }
        assertTrue(CancelTaskRequest(lost).also { EventBusService.raise(it) }.result.ok)
        RunningProgram.waitUntil(30) { SimScene.status(lost) == 6 }
        val next = task(17, farEnd(), 1700)
        RunningProgram.waitUntil(90) { SimScene.status(next) == 4 }
        RunningProgram.waitUntil(20) { alerts().map { it["open"].toString() } == listOf("0") }
    }

    // A task paused while the lift keeps reporting doing: lift tracking stops at its 30 s limit and polls no more.
    @Test
    fun `a task paused while the robot's lift stays busy ends its lift tracking after 30 s`() {
        RunningProgram.start()
        SimScene.insert(281, listOf(listOf(281001, 1, 1, 1), listOf(281002, 4, 1, 0), listOf(281003, 4, 8, 0)), listOf(2810), listOf(281001L to 281002L))
        SimScene.ready(2810)
        val lost = task(281, 281003, 2810)
        RunningProgram.waitUntil(30) { RobotLsmService[2810L]!!.taskid() == lost }
        // the robot's lines are sampled unless its logging is switched on
        InfluxLogger.setRobotEnabled(2810, true)
        SimulationRobotService.forcerobotstate(2810, mapOf("liftStateFlag" to "do"))
        RunningProgram.waitUntil(10) { RobotLsmService[2810L]!!.robotstate().liftStateFlag == "do" }
        assertTrue(DutyStateHelper.pausetask(lost).ok)
        val tracking = { InfluxDBHelper.query("robot", "-5m", null, listOf("doTrackLiftAndStack", "return "), 5000) }
        RunningProgram.waitUntil(40) { tracking().any { it.endsWith("return lift timeout") } }
        Thread.sleep(2000)
        val timeout = tracking().last { it.endsWith("return lift timeout") }
        val lines = tracking().filter { it.startsWith(timeout.substringBefore("] ") + "] ") }
        assertTrue(lines.any { it.endsWith("return waiting: lift busy") })
        assertEquals(timeout, lines.last())
    }

    private fun alerts() = db.queryForList("select sceneid, closetime is null as open from agv_alert_log where robotid=1700 and errcode=90308")
}
