/*
 * Keeps one RGSTokenClient per configured server whose proto is "rgs", keyed by the ServerInfo's
 * toString(), and answers token and tenant lookups by server name. A 3-second timer raises
 * afterScanningTimerTicked. The scan method reconciles clientmap with loadall(): it starts clients
 * for new keys and drops keys that are no longer configured. Lookups read only clientmap, so they
 * return null or 0 until a scan has created the matching client.
 */
package com.galsatec.agvserver.server.rgs.shensi

import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** RGS Token service */
object RGSTokenService : ServiceBase() {

    /** 为每一个 rgs server 保存一个对应的 client. key=ServerInfo.toString */
    private val clientmap = ConcurrentHashMap<String, RGSTokenClient>()

    /**
     * Read from RCSEnv on every access.
     */
    val enableioserver: Boolean get() = RCSEnv.enableioserver

    private fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.rgs, -1, this.javaClass.simpleName, method, msg)

    /** 每隔3s调用 afterScanningTimerTicked */
    fun afterRunThen_100_toStartScanningTimer() {
        logToStartScanningTimer("begin")

        val busy = Mutable(false)
        TimerService.timer(Duration.ofSeconds(3).toMillis()) {
            Helpers.launchwhenidle(busy) {
                raise("afterScanningTimerTicked")
            }
            true // 一直循环扫描
        }
    }

    /** 扫描 rgs 服务器配置, 为新服务器创建 client, 移除已不存在的服务器 */
    fun afterScanningTimerTickedThen_100_toScanConfigList() {
        // Matching ignores case, and a server with a null proto is never included.
        val serverlist = IServerInfoDataService.instance().loadall().filter { it.proto?.equals("rgs", ignoreCase = true) == true }
        // Because the key is the whole toString(), an edit that changes any part of a server's
        // string form shows up as one removal plus one new client.
        val keyset = serverlist.map { it.toString() }.toSet()
        val newlist = serverlist.filter { clientmap.containsKey(it.toString()) == false }
        // A removed entry is only dropped from the map, and nothing else is called on its client
        // here.
        val dellist = clientmap.keys.filter { it !in keyset }
        for (it in dellist) {
            logToScanConfigList("removing server: $it")
            clientmap.remove(it)
        }

        for (it in newlist) {
            logToScanConfigList("new server: $it")
            val s = it.toString()
            val client = RGSTokenClient(it)
            // run() completes before the client is stored, so exists() and the lookups see it only
            // after that.
            client.run() // 主动建立 token client 连接
            clientmap[s] = client
        }
    }

    /** 返回 RGS 服务的 ServerInfo 或者空(若 enableioserver == false) */
    fun getRGSServerInfo(caller: String?): ServerInfo? {
        if (enableioserver) {
            // This reads the configuration directly rather than clientmap, so it can return a
            // server that has no client yet. A null caller matches no server.
            return IServerInfoDataService.instance().loadall().firstOrNull { it.proto?.equals("rgs", ignoreCase = true) == true && it.name?.equals(caller, ignoreCase = true) == true }
        }
        return null
    }

    /** 查询指定 RGS server 的 access token. 若不存在对应的 rgs service, 返回null
     * @param caller RGS server name */
    fun accesstoken(caller: String?): String? {
        // If two configured servers share a name ignoring case, which one answers depends on the
        // map's iteration order.
        return clientmap.values
            .firstOrNull { it.config.name?.equals(caller, ignoreCase = true) == true }
            ?.accesstoken()
    }

    /** 查询指定 RGS server 的 tenantid. 若不存在对应的 rgs service, 返回0
     * @param caller RGS server name */
    fun tenantid(caller: String?): Int {
        // 0 is returned both when no client matches and when the matching client returns null.
        return clientmap.values
            .firstOrNull { it.config.name?.equals(caller, ignoreCase = true) == true }
            ?.tenantid() ?: 0
    }

    /** 指定 RGS server 是否存在. */
    fun exists(config: ServerInfo) = clientmap.containsKey(config.toString())

    private fun logToStartScanningTimer(msg: Any?) = log("toStartScanningTimer", msg)
    private fun logToScanConfigList(msg: Any?) = log("toScanConfigList", msg)
}
