/*
 * Blocks until Redis, MySQL and InfluxDB each accept a TCP connection, in that order, and only
 * then starts Spring. If a service's host or port setting is missing or unusable, main returns
 * without starting Spring. A service that is configured but unreachable is retried every second
 * with no limit. BootTiming events are sent before the waits, around the Spring run, and once for
 * each wait's outcome.
 */
@file:JvmName("AGVServerApplicationKt")

package com.galsatec.agvserver

import com.galsatec.agvserver.server.boot.BootTiming
import com.galsatec.common.net.TCPHelper
import java.net.URL
import org.springframework.boot.runApplication

fun main(args: Array<String>) {
    BootTiming.emit(BootTiming.enterBody(BootTiming.wallNow()))
    if (!wait_redis()) return
    if (!wait_mysql()) return
    if (!wait_influxdb()) return
    BootTiming.emit("开始Spring")
    runApplication<AGVServerApplication>(*args)
    BootTiming.emit("Spring返回")
    println("(♥◠‿◠)ﾉﾞ  agv server startup ready  ლ(´ڡ`ლ)ﾞ \n")
}

private fun wait_redis(): Boolean {
    return waittcpup("redis", "REDIS_HOST", "REDIS_PORT")
}

private fun wait_mysql(): Boolean {
    return waittcpup("mysql", "MYSQL_HOST", "MYSQL_PORT")
}

private fun wait_influxdb(): Boolean {
    // Only the host and port are taken from this URL. A spec with no explicit port makes URL.port
    // return -1, so port 80 is used, and a malformed spec throws from the URL constructor.
    val urlspec = System.getenv("INFLUXDB_URL") ?:"http://172.17.0.1:8086"
    val url = URL(urlspec)
    val host = url.host
    val port = url.port.let {
        if (it <= 0) 80 else it
    }
    return waittcpup("influxdb", host, port)
}

private fun waittcpup(servicename: String, hostenv: String, portenv: String): Boolean {
    val host = System.getenv(hostenv)
    if (host.isNullOrBlank()) {
        val err = "$hostenv not set"
        println(err)
        // 启动计时埋点：配置缺失，提前退出
        BootTiming.emit(BootTiming.waitBody(servicename, false, 0L, 0))
        return false
    }
    // A missing, non-numeric or non-positive port fails the wait; for example, "abc" gives null,
    // then 0, and startup stops.
    val port = (System.getenv(portenv))?.toIntOrNull() ?: 0
    if (0 >= port) {
        val err = "$portenv not set"
        println(err)
        // 启动计时埋点：配置缺失，提前退出
        BootTiming.emit(BootTiming.waitBody(servicename, false, 0L, 0))
        return false
    }
    return waittcpup(servicename, host, port)
}

private fun waittcpup(servicename: String, host: String, port: Int): Boolean {
    // 启动计时埋点：以挂钟记录从开始轮询到就绪耗费的毫秒数与轮询次数
    val beganWallMs = System.currentTimeMillis()
    var polls = 0
    // polls counts the attempts, so success on the third try reports 3 polls and roughly two
    // seconds elapsed.
    do {
        polls++
        if (TCPHelper.connectable(host, port)) {
            BootTiming.emit(
                BootTiming.waitBody(
                    servicename,
                    true,
                    System.currentTimeMillis() - beganWallMs,
                    polls
                )
            )
            return true
        }
        println("WARNING: waiting $servicename up at $host:$port")
        Thread.sleep(1000)
    } while (true)
}
