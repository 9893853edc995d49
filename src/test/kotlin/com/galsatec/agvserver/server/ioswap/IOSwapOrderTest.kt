package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.simulation.SimScene
import com.google.gson.Gson
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** IO-swap orders on scene 12, carried out one after another by simulated robot 1200. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class IOSwapOrderTest {
    companion object {
        /** Box releases sent to simulated robots, as they receive them (hooked with the first shelf). */
        val released = ConcurrentLinkedQueue<ReleaseBoxCmd>()
        /**
         * Lazy, so the hook is registered once, on the first shelf call, and collects releases
         * across both tests.
         */
        private val hook = lazy { EventBusService.hook(RcsCmdMsg::class) { if (it.cmd is ReleaseBoxCmd) released.add(it.cmd as ReleaseBoxCmd) } }
        private val db get() = RunningProgram.jdbc()

        /**
         * Shelves INOUT120101 at (4,2) and INOUT120102 at (10,2), picked from points 120002 and 120004,
         * each with cells (stacks) 1 at 0.5 m and 2 at 1.0 m; cell names starting with INOUT are the
         * IO cells reported to the LES server. The shelf locations are plain points: a shelf-area
         * location may rotate, so the simulation could start the robot on it, off every path.
         */
        fun scene() {
            RunningProgram.start()
            RunningProgram.startStub("les_stub.py", 18081)
            // The scene is built once per program run; the second test finds scene 12 and reuses
            // it.
            if (db.queryForObject("select count(*) from map_scene where scene_id=12", Int::class.java)!! > 0) return
            shelf(12, 120101, 120002, 4, "INOUT120101")
            shelf(12, 120102, 120004, 10, "INOUT120102")
            // Points 120002 at x=4 and 120004 at x=10 sit under the two shelves, at y=1 beside
            // them at y=2.
            SimScene.insert(12, listOf(listOf(120001, 1, 1, 1), listOf(120002, 4, 1, 1), listOf(120003, 7, 1, 1), listOf(120004, 10, 1, 1)), listOf(1200))
            db.update("insert ignore into les_server_info(server_id,name,http_host,http_port,proto) values(1200,'les1200','127.0.0.1',18081,'les')")
        }

        /**
         * Shelf [loc] named [name] at (x, y) of scene [sceneId], facing 90 and served from [point], of
         * dual depth [depth] (1 outer, 2 inner), with cells loc+100 at 0.5 m and loc+200 at 1.0 m named c<cell id>.
         */
        fun shelf(sceneId: Long, loc: Long, point: Long, x: Number, name: String, y: Number = 2, depth: Int = 1) {
            // Forces the hook before any order can release a box.
            hook.value
            val model = db.queryForObject("select model_id from map_location_model where model_code='point'", Long::class.java)
            db.update("insert into map_location(location_id,model_id,scene_id,location_name,pos_x,pos_y) values(?,?,?,?,?,?)", loc, model, sceneId, name, x, y)
            db.update("insert into map_shelf(location_id,point_id,direction,depth) values(?,?,90,?)", loc, point, depth)
            listOf(1, 2).forEach { no ->
                db.update("insert into map_shelf_stack(stack_id,location_id,stack_no,height,aliasno) values(?,?,?,?,?)", loc + 100 * no, loc, no, 0.5 * no, "c${loc + 100 * no}")
            }
        }

        /**
         * A waiting, complete order of scene [sceneId] in IO zone <sceneId>00, from caller les<sceneId>00, of
         * boxes [code, src cell, src shelf, dst cell, dst shelf], each side of its shelf's depth.
         */
        fun order(vararg boxes: List<Any>, sceneId: Long = 12): Long {
            // Zone and caller derive from the scene: scene 12 gives zone 1200 and caller les1200.
            db.update("insert into task_queue(model_code,scene_id,status_id,robot_id,priority,zoneid,completeflag,caller,create_time,update_time) values('ioswap',?,1,0,5,?,1,?,now(),now())",
                sceneId, sceneId * 100, "les${sceneId * 100}")
            // max(task_id) takes the row just inserted; this assumes nothing else inserts into the
            // scene's queue meanwhile.
            val task = db.queryForObject("select max(task_id) from task_queue where scene_id=?", Long::class.java, sceneId)!!
            // Each box list must hold five entries, destructured as code, source cell, source
            // shelf, destination cell, destination shelf.
            boxes.forEach { (code, sc, ss, dc, ds) ->
                db.update("insert into ioswap_box(taskid,boxcode,srccellid,srcshelfid,srczoneid,srcheight,srcalias,dstcellid,dstshelfid,dstzoneid,dstheight,dstalias,srcdepth,dstdepth) " +
                    "select ?,?,?,?,?,ifnull(s.height,0.5),s.aliasno,?,?,?,d.height,d.aliasno,ifnull((select depth from map_shelf where location_id=?),1),(select depth from map_shelf where location_id=?) " +
                    "from map_shelf_stack d left join map_shelf_stack s on s.stack_id=? where d.stack_id=?",
                    task, code, sc, ss, sceneId * 100, dc, ds, sceneId * 100, ss, ds, sc, dc)
            }
            return task
        }

        fun boxStatus(code: String) = db.queryForObject("select statusflag from ioswap_box where boxcode=?", Int::class.java, code)

        /** The reports the LES replacement kept for [task], as [boxNumber, status, success of its reply]. */
        fun lesReports(task: Long): List<List<Any?>> {
            // Gson reads JSON numbers in an untyped map as Double, hence the Double casts here and
            // below.
            val all = Gson().fromJson(URL("http://127.0.0.1:18081/__received").readText(), List::class.java) as List<Map<String, Map<String, Any?>>>
            return all.filter { (it["body"]?.get("taskId") as? Double)?.toLong() == task }
                .map { listOf(it["body"]!!["boxNumber"], (it["body"]!!["status"] as Double).toInt(), it["reply"]!!["success"]) }
        }
    }

    @Test
    @Order(1)
    fun `a simulated robot carries out a two-box order and the LES server hears of each box taken and put`() {
        scene()
        val task = order(listOf("BX12A", 120201, 120101, 120202, 120102), listOf("BX12B", 120301, 120101, 120302, 120102))
        RunningProgram.waitUntil(240) { SimScene.status(task) == 4 }
        // each box released at its destination shelf (10,2) and cell height, its row put (2) with both times
        listOf("BX12A" to 0.5, "BX12B" to 1.0).forEach { (code, z) ->
            val cmd = released.single { it.boxId == code }
            assertEquals(listOf(10.0, 2.0, z), listOf(cmd.shelvePositionX, cmd.shelvePositionY, cmd.shelvePositionZ))
            assertEquals(2, boxStatus(code))
            // The query returns a row only when taketime is not after freetime.
            assertNotNull(db.queryForObject("select freetime from ioswap_box where boxcode=? and taketime<=freetime", String::class.java, code))
        }
        // taken (6) and put (8) of each box, each answered success
        RunningProgram.waitUntil(30) { lesReports(task).size >= 4 }
        assertEquals(setOf(listOf("BX12A", 6, true), listOf("BX12A", 8, true), listOf("BX12B", 6, true), listOf("BX12B", 8, true)), lesReports(task).toSet())
    }

    @Test
    @Order(2)
    fun `a box whose source cell does not exist stays undone with a cell-not-found alert while the box before it is put`() {
        scene()
        // Source cell 129999 does not exist, yet the left join still inserts BX12X.
        val task = order(listOf("BX12C", 120202, 120101, 120201, 120101), listOf("BX12X", 129999, 120101, 120301, 120101))
        RunningProgram.waitUntil(240) { boxStatus("BX12C") == 2 && db.queryForObject("select count(*) from agv_alert_log where robotid=1200 and errcode=90301", Int::class.java)!! > 0 }
        assertEquals(0, boxStatus("BX12X"))
        // The order stays at status 3 and never reaches the 4 that the first test waits for.
        assertEquals(3, SimScene.status(task))
    }
}
