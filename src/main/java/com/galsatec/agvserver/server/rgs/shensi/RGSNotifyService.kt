/*
 * Queue for RGS requests, polled every 500 ms, which shares one RestTemplate with configured
 * connect and read timeouts and RGSErrorHandler. tryRunning retries an action on the calling
 * thread, sleeping between failed tries.
 */
package com.galsatec.agvserver.server.rgs.shensi

import com.galsatec.agvserver.server.autoretry.RetryableRequestService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.web.client.RestTemplate
import java.time.Duration

object RGSNotifyService : RetryableRequestService() {
    override fun loggingtable(): InfluxTable = InfluxTable.rgs
    override fun pollingmillis(): Long {return 500L}

    fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.rgs, 0L, "RGSNotifyService", method, msg)
    }
    val mHttpClient: RestTemplate = RestTemplateBuilder()
            .setConnectTimeout(Duration.ofSeconds(RCSEnv.RCS_HTTP_CLIENT_CONN_TIMEOUT_SECONDS))
            .setReadTimeout(Duration.ofSeconds(RCSEnv.RCS_HTTP_CLIENT_READ_TIMEOUT_SECONDS))
            .build().also {
                it.errorHandler = RGSErrorHandler
            }

    /**
     * Returns the first success, or the last failure after maxtry failed tries. Example: maxtry 3
     * and 200 ms, failing twice, gives two log lines, 400 ms of sleep, then success.
     */
    fun <R>tryRunning(maxtry: Int, intervalmillis: Long, action: ()->R): Result<R> {
        for (i in 1..maxtry) {
            val r = runCatching { action() }
            if (r.isFailure.not()) {
                return r
            }

            tryRunningLog( "try $i of $maxtry failed: ${r.exceptionOrNull()?.message}")
            if (i<maxtry) {
                // Blocks the caller's thread; there is no sleep after the final try.
                Thread.sleep(intervalmillis)
            }
            else {
                return r
            }
        }
        // Only reached when maxtry is below 1, since the loop then never runs.
        return Result.failure(RuntimeException("failed ${maxtry} tries"))
    }

    private fun tryRunningLog(msg: Any?) {
        log("tryRunning", msg)
    }

    fun getRestClient(): RestTemplate = mHttpClient
}
