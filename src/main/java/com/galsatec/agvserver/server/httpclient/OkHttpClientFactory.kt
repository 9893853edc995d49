/*
 * Builds OkHttp clients with one shared tuning: capped concurrent calls, a pool of reusable idle
 * connections, short connect and longer read and write timeouts, and HTTP/2 preferred with
 * HTTP/1.1 as fallback.
 */
package com.galsatec.agvserver.server.httpclient

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Protocol

object OkHttpClientFactory {
    const val MAX_IDLE_CONNECTIONS = 64
    const val KEEP_ALIVE_DURATION = 5L
    const val CONNECT_TIMEOUT = 3L
    const val READ_TIMEOUT = 30L
    const val WRITE_TIMEOUT = 30L
    const val MAX_REQUESTS_PER_HOST = 64
    const val MAX_TOTAL_REQUESTS = 256

    /**
     * Each call creates its own dispatcher and pool, so clients from separate calls share no
     * connections or request limits.
     */
    fun newOkHttpClient(): OkHttpClient {
        val dispatcher = Dispatcher().apply {
            maxRequestsPerHost = MAX_REQUESTS_PER_HOST
            maxRequests = MAX_TOTAL_REQUESTS
        }

        // Keeps up to 64 idle connections, each dropped after 5 minutes unused.
        val connectionPool = ConnectionPool(
            MAX_IDLE_CONNECTIONS, KEEP_ALIVE_DURATION, TimeUnit.MINUTES
        )

        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectionPool(connectionPool)
            .dispatcher(dispatcher)
            .build()
    }

}
