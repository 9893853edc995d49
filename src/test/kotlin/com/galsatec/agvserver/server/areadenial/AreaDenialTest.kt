/*
 * Checks the area-denial REST endpoints end to end. A rule118 map rule puts zone 700 on scene 7,
 * and the test waits until Rule118AreaDenial has loaded it before it calls force-release, apply,
 * release and status over HTTP. Every helper goes through call(), which sends JSON and parses the
 * reply into AreaDenialResponse.
 */
package com.galsatec.agvserver.server.areadenial

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.staticrules.rules.Rule118AreaDenial
import com.galsatec.common.json.GsonLib
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AreaDenialTest {
    private val base = "http://127.0.0.1:${RunningProgram.port}/v1/api/rest/rcs/area-denial"

    /**
     * A new HttpClient is built for each request, and the JSON Content-Type header is set even on
     * the status GET.
     */
    private fun call(req: HttpRequest.Builder): AreaDenialResponse = GsonLib.toObject(
        HttpClient.newHttpClient().send(req.header("Content-Type", "application/json").build(),
            HttpResponse.BodyHandlers.ofString()).body(), AreaDenialResponse::class.java)

    private fun post(path: String, body: String) =
        call(HttpRequest.newBuilder(URI("$base/$path")).POST(HttpRequest.BodyPublishers.ofString(body)))

    private fun status() = call(HttpRequest.newBuilder(URI("$base/status?sceneid=7")).GET())

    @Test
    fun `a zone locked for one applicant is refused to another until released`() {
        RunningProgram.start()
        RunningProgram.jdbc().update("insert into map_rules(ruleid, rulename, ruleno, sceneid, content) values (700, 'area', 'rule118', 7, ?)",
            """{"defaultTtlSeconds":60,"zones":[{"zoneid":"700","area":[{"x0":0,"y0":0,"x1":5,"y1":5}]}]}""")
        // Until the rule is loaded, apply has no zone 700 to lock, so the test polls for up to 60
        // s.
        RunningProgram.waitUntil(60) { Rule118AreaDenial.find(7, "700") != null }
        post("force-release", """{"sceneid":7,"all":true,"operator":"test"}""")   // a lock left in Redis by an earlier run

        val applied = post("apply", """{"sceneid":7,"zoneid":"700","applicant":"a700"}""")
        // Both fields go into one list so a failure shows both: the first apply by a700 gives code
        // 0 and renewed false.
        assertEquals(listOf(0, false), listOf(applied.code, applied.renewed))
        // While a700 holds zone 700, a second applicant gets code 409 instead of a lock.
        assertEquals(409, post("apply", """{"sceneid":7,"zoneid":"700","applicant":"b700"}""").code)
        assertEquals(listOf("700" to "a700"), status().locks!!.map { it.zoneid to it.applicant })
        assertEquals(0, post("release", """{"sceneid":7,"zoneid":"700","applicant":"a700"}""").code)
        // After the holder's release, status lists no locks for scene 7.
        assertEquals(0, status().locks!!.size)
    }
}
