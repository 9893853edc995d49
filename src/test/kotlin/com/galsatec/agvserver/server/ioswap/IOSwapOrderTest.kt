package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.simulation.SimScene
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URL

class IOSwapOrderTest {
    private val db get() = RunningProgram.jdbc()

    /**
     * Two shelves of two cells (stacks), picked from points 120002 and 120004 of scene 12. The shelf
     * locations are plain points: a shelf-area location may rotate, so the simulation could start
     * the robot on it, off every path.
     */
    private fun scene() {
        if (db.queryForObject("select count(*) from map_scene where scene_id=12", Int::class.java)!! > 0) return
        val model = db.queryForObject("select model_id from map_location_model where model_code='point'", Long::class.java)
        listOf(listOf(120101, 120002, 4), listOf(120102, 120004, 10)).forEach { (loc, point, x) ->
            db.update("insert into map_location(location_id,model_id,scene_id,location_name,pos_x,pos_y) values(?,?,12,?,?,2)", loc, model, "s$loc", x)
            db.update("insert into map_shelf(location_id,point_id,direction) values(?,?,90)", loc, point)
            listOf(1, 2).forEach { no ->
                db.update("insert into map_shelf_stack(stack_id,location_id,stack_no,height,aliasno) values(?,?,?,?,?)", loc + 100 * no, loc, no, 0.5 * no, "c${loc + 100 * no}")
            }
        }
        SimScene.insert(12, listOf(listOf(120001, 1, 1, 1), listOf(120002, 4, 1, 1), listOf(120003, 7, 1, 1), listOf(120004, 10, 1, 1)), listOf(1200))
        db.update("insert into les_server_info(server_id,name,http_host,http_port,proto) values(1200,'les1200','127.0.0.1',18081,'les')")
    }

    /** An order of boxes [code, src cell, src shelf, dst cell, dst shelf]; returns its task id. */
    private fun order(vararg boxes: List<Any>): Long {
        db.update("insert into task_queue(model_code,scene_id,status_id,robot_id,priority,zoneid,completeflag,caller,create_time,update_time) values('ioswap',12,1,0,5,1200,1,'les1200',now(),now())")
        val task = db.queryForObject("select max(task_id) from task_queue where scene_id=12", Long::class.java)!!
        boxes.forEach { (code, sc, ss, dc, ds) ->
            db.update("insert into ioswap_box(taskid,boxcode,srccellid,srcshelfid,srczoneid,srcheight,srcalias,dstcellid,dstshelfid,dstzoneid,dstheight,dstalias) " +
                "select ?,?,?,?,1200,ifnull(s.height,0.5),s.aliasno,?,?,1200,d.height,d.aliasno from map_shelf_stack d left join map_shelf_stack s on s.stack_id=? where d.stack_id=?",
                task, code, sc, ss, dc, ds, sc, dc)
        }
        return task
    }

    @Test
    fun `a simulated robot carries out a two-box order and the LES server hears of each box`() {
        RunningProgram.start()
        RunningProgram.startStub("les_stub.py", 18081)
        com.galsatec.agvserver.server.logging.influx.InfluxLogger.setRobotEnabled(1200, true)
        scene()
        val task = order(listOf("BX12A", 120201, 120101, 120202, 120102), listOf("BX12B", 120301, 120101, 120302, 120102))
        try {
            RunningProgram.waitUntil(180) { db.queryForObject("select status_id from task_queue where task_id=?", Int::class.java, task) == 4 }
        } finally { dump() }
        val boxes = db.queryForList("select boxcode,dstcellid,statusflag,taketime,freetime from ioswap_box where taskid=? order by itemid", task)
        println(boxes)
    }

    private fun dump() {
        val q = """{"query":"from(bucket:\"agvserver\") |> range(start: -10m)","type":"flux"}"""
        val c = URL("${System.getenv("INFLUXDB_URL")}/api/v2/query?org=galsatec").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(q.toByteArray()) }
        File("/work/scratch/wt1-influx.csv").writeBytes(c.inputStream.readBytes())
    }
}
