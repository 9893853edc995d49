/*
 * Checks the program's RGS client against the stub on port 18882, which is started to accept user
 * rcs8 with password pw8. In the first test two les_server_info rows point at the stub, one with
 * that login and one with a wrong password. The program logs in for each. A task-aborted event
 * whose caller names rgs8 must then reach the stub as UpdateTaskStatus, carrying the bearer token
 * from rgs8's login. The second test raises the event before its server row exists, then adds the
 * row and raises the event again.
 */
package com.galsatec.agvserver.server.rgs

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.rcs.event.AfterTaskAbortedEvent
import com.galsatec.agvserver.server.rgs.shensi.RGSTokenService
import com.galsatec.agvserver.simulation.SimScene
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RgsTokenTest {
    private val stub = 18882

    /**
     * The stub's recorded Authenticate requests whose body logs in as [user].
     */
    private fun logins(user: String) = RunningProgram.received(stub, "Authenticate").filter { it["body"].asJsonObject["UserNameOrEmailAddress"].asString == user }

    @Test
    fun `the program logs in to RGS, sends the task status with its token and tries a refused login again`() {
        RunningProgram.start()
        RunningProgram.startStub("rgs_stub.py", stub, "--user", "rcs8", "--password", "pw8")
        SimScene.insert(8, listOf(listOf(80001, 1, 1, 0), listOf(80002, 4, 1, 0)), emptyList())
        val db = RunningProgram.jdbc()
        listOf(80001, 80002).forEach { db.update("insert into map_location(location_id,model_id,scene_id,location_name) values(?,1,8,?)", it, "L$it") }
        db.update("insert into task_transfer(task_id,src_loc_id,dst_loc_id,shelf_code,wms_task_id) values(800001,80001,80002,'C8','8001')")
        // The remark sets RequestRetryIntervalSeconds to 1; id, name, port and credentials are
        // bound per row.
        val sql = "insert into les_server_info(server_id,name,http_host,http_port,proto,uid,pwd,remark) values(?,?,'127.0.0.1',?,'rgs',?,?,'{\"RequestRetryIntervalSeconds\":1}')"
        db.update(sql, 800, "rgs8", stub, "rcs8", "pw8")
        // Row 801 logs in as rcs8x with a password the stub refuses, giving the refused logins
        // checked at the end.
        db.update(sql, 801, "rgs8x", stub, "rcs8x", "wrong")

        // Waits both for a login as rcs8 and for the program to have scene 8's model loaded.
        RunningProgram.waitUntil(50) { logins("rcs8").isNotEmpty() && SceneModelService[8] != null }
        val token = logins("rcs8").last()["reply"].asJsonObject["result"].asJsonObject["accessToken"].asString
        // The caller rgs8 is the name of row 800; wms_task_id 8001 of task 800001 is what must
        // arrive as TaskId.
        EventBusService.raise(AfterTaskAbortedEvent(TaskInfo().also { it.taskId = 800001; it.modelCode = "transfer"; it.sceneId = 8; it.caller = "rgs8" }))
        RunningProgram.waitUntil(10) { RunningProgram.received(stub, "UpdateTaskStatus").isNotEmpty() }
        val status = RunningProgram.received(stub, "UpdateTaskStatus").first()
        // The aborted task is reported with Status CANCEL, and the stub answered 200 to the
        // request carrying rcs8's token.
        assertEquals(listOf("Bearer $token", 200, "8001", "CANCEL"), listOf(status["headers"].asJsonObject["authorization"].asString,
            status["status"].asInt, status["body"].asJsonObject["TaskId"].asString, status["body"].asJsonObject["Status"].asString))

        // a refused login (HTTP 500 "Login failed!") is asked again at the init timer's next tick
        RunningProgram.waitUntil(15) { logins("rcs8x").size >= 2 }
        // Every login as rcs8x, the first and each retry, got HTTP 500.
        assertEquals(listOf(500), logins("rcs8x").map { it["status"].asInt }.distinct())
    }

    @Test
    fun `a task status raised while its RGS server is not configured is sent when raised again after the server is added`() {
        RunningProgram.start()
        RunningProgram.startStub("rgs_stub.py", stub, "--user", "rcs8", "--password", "pw8")
        SimScene.insert(18, listOf(listOf(180001, 1, 1, 0), listOf(180002, 4, 1, 0)), emptyList())
        val db = RunningProgram.jdbc()
        listOf(180001, 180002).forEach { db.update("insert into map_location(location_id,model_id,scene_id,location_name) values(?,1,18,?)", it, "L$it") }
        db.update("insert into task_transfer(task_id,src_loc_id,dst_loc_id,shelf_code,wms_task_id) values(1800001,180001,180002,'C18','18001')")
        RunningProgram.waitUntil(50) { SceneModelService[18] != null }
        // No les_server_info row is named rgs18 yet, so the first raise has no server to send to.
        val aborted = AfterTaskAbortedEvent(TaskInfo().also { it.taskId = 1800001; it.modelCode = "transfer"; it.sceneId = 18; it.caller = "rgs18" })
        EventBusService.raise(aborted)
        // Gives the first raise time to be handled while the server is still missing.
        Thread.sleep(3000)
        db.update("insert into les_server_info(server_id,name,http_host,http_port,proto,uid,pwd,remark) values(1800,'rgs18','127.0.0.1',?,'rgs','rcs8','pw8','{\"RequestRetryIntervalSeconds\":1}')", stub)
        // A token for rgs18 shows the new row was read and its login succeeded.
        RunningProgram.waitUntil(30) { RGSTokenService.accesstoken("rgs18") != null }
        // The same event raised again must now be sent, so the stub records TaskId 18001.
        EventBusService.raise(aborted)
        RunningProgram.waitUntil(10) { RunningProgram.received(stub, "UpdateTaskStatus").any { it["body"].asJsonObject["TaskId"].asString == "18001" } }
    }
}
