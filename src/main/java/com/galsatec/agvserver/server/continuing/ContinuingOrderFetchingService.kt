/*
 * Polls each server whose proto is rgs on a 10-second timer and turns a good transfer-location
 * reply into a ContinuingOrderEvent carrying box data. The stage strings passed to raise match the
 * prefixes of the method names below: check the enabled switch, start the timer, then poll on each
 * tick. Each poll screens the server, sends one authenticated GET, parses the JSON body and hands
 * it to handleFetchingResponse, which validates the containers and raises the event. Every outcome
 * is logged to the rgs Influx table under the method name.
 */
package com.galsatec.agvserver.server.continuing

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.RestfulHelper
import com.galsatec.agvserver.server.rgs.RGSApiConfig
import com.galsatec.agvserver.server.rgs.shensi.RGSTokenService
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import com.galsatec.common.net.NetHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.strings.isJson
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType

/**
 * Polls the RGS servers for transfer locations and raises [ContinuingOrderEvent] with the resulting boxes.
 */
object ContinuingOrderFetchingService : ServiceBase() {


    private const val POLLING_INVERVAL_SECONDS = 10L

    private fun info(method: String, msg: Any? = "begin")
    {
        InfluxLogger.log(InfluxTable.rgs, -1L, javaClass.simpleName, method, msg)
    }

    private fun afterrunthen_100_checkenabled_log(msg:Any? = "begin")
    {
        info("afterrunthen_100_checkenabled" ,msg)
    }
    fun afterrunthen_100_checkenabled()
    {
        // Global switch: when it is off the chain stops here, so no timer is started and nothing
        // is polled.
        if(!RCSEnv.WMS_ENABLE_GET_TRANSFER_LOCATIONS) {
            afterrunthen_100_checkenabled_log("return !RCSEnv.WMS_ENABLE_GET_TRANSFER_LOCATIONS")
            return
        }
        raise("afterenabled")
    }

    fun afterenabledthen_100_beginhttppoll()
    {
        // Created once and captured by every tick, so all ticks share this one busy flag passed to
        // launchwhenidle.
        val busy = Mutable(false)
        TimerService.timer( TimeUnit.SECONDS.toMillis( POLLING_INVERVAL_SECONDS)) {
             Helpers.launchwhenidle(busy) {
                 raise("afterPollingTimerTicked")
             }
            true
        }
    }

    fun afterPollingTimerTickedThen_100_doHttpPolling()
    {
        // Servers are polled one after another within the same tick; HTTP and parse failures are
        // caught inside doHttpPoll, so they do not stop later servers.
        toLoadRGSServerList().forEach {
            doHttpPoll(it)
        }


    }

    fun toLoadRGSServerList():List<ServerInfo>
    {
        val all = IServerInfoDataService.instance().loadall()

        return all.filter { it.proto.equals("rgs",true)}

    }


    private fun doHttpPoll_log(msg:Any? = "begin")
    {
        info("doHttpPoll" ,msg)
    }


    fun doHttpPoll(server:ServerInfo)
    {


        // Each check below logs a warning and returns, so this server is skipped for this tick and
        // tried again on the next one.
        if (server.httphost==null) {
            doHttpPoll_log("WARNING rgs.host null ${server.name}")
            return
        }



        val serverhost = server.httphost!!
        if(!NetHelper.reachable(serverhost)) {
            doHttpPoll_log("WARNING rgs.server(${server.name}) not reachable")
            return
        }

        val accesstoken = RGSTokenService.accesstoken(server.name) ?: run {
            doHttpPoll_log("return access token null")
            return
        }


        val config = RGSApiConfig.fromjson(server.remark)



        if(!config.getTransferLocationsEnabled) {
            doHttpPoll_log("return !rgs.GetTransferLocationsEnabled (${server.name})")
            return
        }




        val url = "${config.httpproto()}://${server.httphost}:${server.httpport}${config.getTransferLocations}"
        val headers = HttpHeaders().apply {
            set("Authorization","Bearer ${accesstoken}")
            set("Cookie", "Abp.TenantId=${RGSTokenService.tenantid(server.name)}")
            contentType = MediaType.APPLICATION_JSON
        }

        // Only header names are logged, so the bearer token and tenant cookie values stay out of
        // the log.
        doHttpPoll_log("url=${url} header=${headers.keys}")


        val request: HttpEntity<*> = HttpEntity<String>(null, headers)

        // runCatching is inline, so return inside it leaves doHttpPoll; exceptions from the
        // request, the JSON mapping or handleFetchingResponse reach onFailure and are only logged.
        runCatching {
            val response = RestfulHelper.restClient.exchange(url, HttpMethod.GET, request, String::class.java)
            when (response.statusCode) {
                HttpStatus.OK -> {
                    val body = response.body
                    if (body == null || body.isBlank()) {
                        doHttpPoll_log("WARNING: response.body is empty")
                        return
                    }
                    doHttpPoll_log("body=${body}")

                    if (!body.isJson()) {
                        doHttpPoll_log("WARNIGN: expecting json");
                        return
                    }
                    val rsp = GsonLib.toObject(body, FetchingResponse::class.java)
                    handleFetchingResponse(rsp)
                }

                else -> {
                    // Only exactly 200 is handled, so other 2xx codes such as 204 land here and
                    // are just logged.
                    doHttpPoll_log("WARNING: response.status=${response.statusCode}")

                }
            }
        }.onFailure {  e->
            doHttpPoll_log("return WARNING: ${e.message}")
        }




    }


    private fun handleFetchingResponse_log(msg:Any? = "begin")
    {
        info("handleFetchingResponse", msg)
    }

    fun handleFetchingResponse(response:FetchingResponse)
    {

        if (!response.success) {
            handleFetchingResponse_log("WARNING: response.success=false msg=${response.message} code=${response.code}")
            return
        }

        // A null result counts as empty, and an empty list passes the validity check below, so an
        // event with an empty box list is still raised.
        val list = response.result?: emptyList()
        // One invalid container rejects the whole batch, so no partial event is raised.
        if(list.any {it.validate().not()}) {
            handleFetchingResponse_log(  "WARNING: some container is not valid")
            return
        }

        val bl = list.map { it.toBoxInfo() }
        Helpers.launch {
            val event = ContinuingOrderEvent().apply {
                this.boxlist = bl

            }
            EventBusService.raise(event)
        }







    }









}
