/*
 * Holds an access token and tenant id for one RGS server, restoring them from
 * RGSTokenPersistService at construction and saving them again after each successful request.
 * Control moves through events raised with EventHelper. run raises "afterrun", which starts an
 * init timer whose ticks raise "aftertimerelapsed". That event triggers a tenant-id POST, whose
 * success raises "afterrefreshtenantid" for an authenticate POST, whose success raises
 * "aftergottoken" to clear initflag and start a 600-second refresh timer that re-enters the same
 * chain. The token, tenant id and initflag are volatile because timer callbacks write them while
 * other threads read the getters.
 */
package com.galsatec.agvserver.server.rgs.shensi

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rgs.RGSApi
import com.galsatec.agvserver.server.rgs.RGSApiConfig
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.net.NetHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class RGSTokenClient(
    val config: ServerInfo,
) : Runnable {

    /**
     * compareAndSet on this flag lets only the first run() call raise "afterrun"; later calls
     * return at once.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Set on the first "aftergottoken", so repeated token refreshes never start a second refresh
     * timer.
     */
    private var refreshflag = AtomicBoolean(false)

    @Volatile
    private var rgsaccesstoken: String? = null

    @Volatile
    private var tenantid: Int = 0

    /**
     * Stays true until a token is obtained, even when init restores a persisted token, so the
     * request chain still runs once after restart.
     */
    @Volatile
    private var initflag: Boolean = true

    init {
        // Falls back to the server id as text when name is null; persisttoken derives the same
        // key, so a later load finds what was saved.
        val name = config.name ?: config.serverid.toString()
        // Restored values are served by the getters before any request succeeds; with no record
        // the token stays null and the tenant id 0.
        RGSTokenPersistService.load(config.httphost, config.httpport, name)?.let {
            rgsaccesstoken = it.token
            tenantid       = it.tenantid
            log("init", "restored tenantid=${it.tenantid} token.len=${it.token?.length ?: 0} timestamp=${it.timestamp}")
        } ?: log("init", "no persisted record for host=${config.httphost} port=${config.httpport} name=$name")
    }

    private fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.rgs, -1L,
        this::class.java.simpleName, method, msg)

    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)

    /**
     * Called after the tenant request and again after the token request, so the first save pairs
     * the new tenant id with whatever token is current, possibly null or stale.
     */
    private fun persisttoken() {
        val info = TokenPersistInfo()
        info.host      = config.httphost
        info.port      = config.httpport
        info.token     = rgsaccesstoken
        info.tenantid  = tenantid
        info.timestamp = System.currentTimeMillis()
        val name = config.name ?: config.serverid.toString()
        RGSTokenPersistService.save(info, name)
    }


    // ThreadMain ------------------------------------------------------------------------------------------------------
    override fun run() {
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        raise("afterrun")
    }

    fun afterrunthen_100_startinittimer() {
        log("startinittimer", "begin")
        val busy = Mutable(false)
        // The first tick comes after 3 s, then one every 10 s. The callback returns false once
        // initflag is cleared or RGSTokenService no longer has this config, and returns initflag
        // otherwise.
        TimerService.timer(TimeUnit.SECONDS.toMillis(3), TimeUnit.SECONDS.toMillis(10)) {
            if (!initflag) {
                log("startinittimer", "return not initflag")
                return@timer false
            }
            if (!RGSTokenService.exists(config)) {
                log("startinittimer", "return not RGSTokenService.exists")
                return@timer false
            }
            // busy is created once per timer, so every tick of this timer shares the same Mutable
            // passed to Helpers.launchwhenidle.
            Helpers.launchwhenidle(busy, true) {
                raise("aftertimerelapsed")
            }
            return@timer initflag
        }
    }

    fun aftertimerelapsedthen_100_requesttenantid() {
        val server = config
        val serverhost = server.httphost
        if (serverhost == null) {
            log("requesttenantid", "WARNING rgs.host is null")
            return
        }
        if (!NetHelper.reachable(serverhost)) {
            log("requesttenantid", "WARNING rgs.server not reachable")
            return
        }
        // The api config is parsed from server.remark on every call, so a changed remark takes
        // effect on the next tick.
        val apiconfig = RGSApiConfig.fromjson(server.remark)
        val path = apiconfig[RGSApi.IsTenantAvailable]
        val url = apiconfig.httpproto() + "://" + server.httphost + ":" + server.httpport + path
        val datamap = mapOf<Any, Any>("tenancyName" to "Default")
        val data = MagicHelper.gson.toJson(datamap)
        val header = HttpHeaders()
        header.contentType = MediaType.parseMediaType("application/json;charset=UTF-8")
        log("requesttenantid", "url=$url data=$data headers=$header")
        // Early returns inside the block only log and end the attempt without raising the next
        // event, so the chain waits for the next timer tick; exceptions reach onFailure.
        RGSNotifyService.tryRunning (apiconfig.requestMaxRetry, apiconfig.requestRetryIntervalMillis) {
            val request = HttpEntity(data, header)
            val response = RGSNotifyService.getRestClient().exchange(url, HttpMethod.POST, request, String::class.java)
            val body = response.body
            log("requesttenantid", "response.code=${response.statusCode} body=$body headers=${response.headers}")
            if (body.isNullOrBlank()) {
                log("requesttenantid", "return response null")
                return@tryRunning
            }
            val result = MagicHelper.gson.fromJson(body, TenantRGSResult::class.java)
            log("requesttenantid", "result=$result")
            if (!result.success) {
                log("requesttenantid", "return failed getting tenant id")
                return@tryRunning
            }
            val tid = result.result?.tenantId
            // A missing tenantId is stored as 0, and the chain still continues to the token
            // request.
            tenantid = tid ?: 0
            log("requesttenantid", "tenantid=$tenantid")
            persisttoken()
            raise("afterrefreshtenantid")
        }
            .onFailure { log("requesttenantid", "WARNING failed: ${it.message}") }
    }

    fun afterrefreshtenantidthen_100_requesttoken() {
        val server = config
        val serverhost = server.httphost
        if (serverhost == null) {
            log("requesttoken", "WARNING rgs.host is null")
            return
        }
        if (!NetHelper.reachable(serverhost)) {
            log("requesttoken", "WARNING rgs server not reachable")
            return
        }
        val apiconfig = RGSApiConfig.fromjson(server.remark)
        val path = apiconfig[RGSApi.Authenticate]
        val url = apiconfig.httpproto() + "://" + server.httphost + ":" + server.httpport + path
        val datamap = mapOf(
            "UserNameOrEmailAddress" to server.uid,
            "Password" to server.pwd
        )
        val data = MagicHelper.gson.toJson(datamap)
        val headermap = mapOf(
            "Cookie" to "Abp.TenantId=" + tenantid
        )
        val header = HttpHeaders()
        for (it in headermap) {
            header[it.key] = it.value
        }
        header.contentType = MediaType.parseMediaType("application/json;charset=UTF-8")
        // the password is masked before logging
        val logdata = MagicHelper.gson.toJson(datamap + ("Password" to "***"))
        log("requesttoken", "url=$url data=$logdata header=$header")
        RGSNotifyService.tryRunning(apiconfig.requestMaxRetry, apiconfig.requestRetryIntervalMillis) {
            val request = HttpEntity(data, header)
            val response = RGSNotifyService.getRestClient().exchange(url, HttpMethod.POST, request, String::class.java)
            val body = response.body
            // Only the body length is logged on this line.
            log("requesttoken", "response.code=${response.statusCode} body.len=${body?.length ?: 0} headers=${response.headers}")
            if (body.isNullOrBlank()) {
                log("requesttoken", "return response null")
                return@tryRunning
            }
            val result = MagicHelper.gson.fromJson(body, AuthenticateRGSResult::class.java)
            log("requesttoken", "result=$result")
            val token = result.result?.accessToken
            // token?.isNotBlank() is null for a null token, so a null or blank token ends the
            // attempt without changing rgsaccesstoken.
            if (!Helpers.isTrue(token?.isNotBlank())) {
                log("requesttoken", "return failed getting token")
                return@tryRunning
            }
            rgsaccesstoken = token
            log("requesttoken", "token.len=${token?.length ?: 0}")
            persisttoken()
            raise("aftergottoken")
        }
            .onFailure { log("requesttoken", "WARNING failed: ${it.message}") }
    }

    fun aftergottokenthen_100_stopinittimer() {
        // The init timer sees false at its next tick and its callback returns false.
        initflag = false
    }

    fun aftergottokenthen_200_startrefreshtimer() {
        // "aftergottoken" is raised after every refresh as well, so this guard makes the refresh
        // timer start only once per instance.
        if (!refreshflag.compareAndSet(false, true)) {
            return
        }
        val busy = Mutable(false)
        // Each tick raises the same "aftertimerelapsed" as the init timer, rerunning the tenant
        // and token requests; busy is separate from the init timer's.
        TimerService.timer(TimeUnit.SECONDS.toMillis(600)) {
            if (!RGSTokenService.exists(config)) {
                log("startrefreshtimer", "return not RGSTokenService.exists")
                return@timer false
            }
            Helpers.launchwhenidle(busy, true) {
                raise("aftertimerelapsed")
            }
            return@timer true
        }
    }


    // ThreadMain Method -----------------------------------------------------------------------------------------------
    fun accesstoken(): String? = rgsaccesstoken

    /**
     * Returns 0 until a tenant id is restored or fetched.
     */
    fun tenantid(): Int = tenantid
}
