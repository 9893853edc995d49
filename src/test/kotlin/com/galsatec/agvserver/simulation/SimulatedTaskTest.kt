package com.galsatec.agvserver.simulation

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** A scene and virtual robots in the running program's database; other task tests reuse it. */
object SimScene {
    /**
     * Points [id, x, y, rotate] joined in a row by two-way paths; one virtual robot per id in
     * [robots]. The simulation places a robot on a random point, preferring those where it can
     * rotate: marking only the start point so fixes where a single robot starts.
     * Speeds are in mm/s: a robot's max_speed of 0 leaves no speed to move at.
     */
    fun insert(sceneId: Long, points: List<List<Number>>, robots: List<Long>) {
        val db = RunningProgram.jdbc()
        points.forEach { db.update("insert into map_point(point_id,point_name,scene_id,pos_x,pos_y,rotate_flag) values(?,?,?,?,?,?)", it[0], "p${it[0]}", sceneId, it[1], it[2], it[3]) }
        points.zipWithNext { a, b ->
            db.update("insert into map_path(scene_id,src_id,dst_id,head_forward_flag,back_forward_flag,head_speed,back_speed) values(?,?,?,1,1,1000,1000)", sceneId, a[0], b[0])
        }
        // the scene row last: the program loads a scene when its row appears or changes
        db.update("insert into map_scene(scene_id,scene_name,width,height,billflag) values(?,?,20,20,1)", sceneId, "sim$sceneId")
        robots.forEach {
            db.update("insert into agv_model(model_id,model_name,virtual_flag) values(?,?,1)", it, "sim$it")
            db.update("insert into agv_robot(robot_id,robot_name,model_id,scene_id,max_speed) values(?,?,?,?,1500)", it, "sim$it", it, sceneId)
        }
    }

    /** A waiting task; returns its id. */
    fun task(model: String, sceneId: Long, dst: Long): Long {
        val db = RunningProgram.jdbc()
        db.update("insert into task_queue(model_code,scene_id,status_id,robot_id,priority,dstlocid,create_time,update_time) values(?,?,1,0,5,?,now(),now())", model, sceneId, dst)
        return db.queryForObject("select max(task_id) from task_queue where scene_id=?", Long::class.java, sceneId)!!
    }
}

class SimulatedTaskTest {
    @Test
    fun `a simulated robot carries out a manual-navigate task`() {
        RunningProgram.start()
        SimScene.insert(3, listOf(listOf(30001, 1, 1, 1), listOf(30002, 4, 1, 0), listOf(30003, 7, 1, 0), listOf(30004, 10, 1, 0)), listOf(300))
        val db = RunningProgram.jdbc()
        val taskId = SimScene.task("manual-navigate", 3, 30004)
        RunningProgram.waitUntil(120) { db.queryForObject("select status_id from task_queue where task_id=?", Int::class.java, taskId) == 4 }
        val state = RobotLsmService[300]!!.robotstate()
        assertEquals(10.0, state.posX, 0.1)
        assertEquals(1.0, state.posY, 0.1)
    }
}
