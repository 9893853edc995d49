/*
 * Routes AGV websocket commands to magic-api scripts. A 10-second timer and one launch at startup
 * both run doSyncAPIPath. It reads the API list from the MagicAPIService bean, rebuilds each API's
 * full path from its chain of groups, and adds the paths under the local AGV REST prefix to
 * mPathList. accept checks an incoming command against that set, and handle runs the matching
 * script as a POST, wrapping the result or error in a MagicResponse. Syncs are skipped while the
 * newest API updateTime is unchanged.
 */
package com.galsatec.agvserver.server.api.agv.magic

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.message.common.ResponseBase
import com.galsatec.agvserver.server.api.ApiContext
import com.galsatec.agvserver.server.api.IApiHandler
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.RestfulPaths
import com.galsatec.agvserver.server.model.WebSocketPaths
import com.galsatec.agvserver.server.spring.ContextService
import com.galsatec.common.Helpers
import com.galsatec.common.timer.TimerService
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import org.ssssssss.magicapi.model.ApiInfo
import org.ssssssss.magicapi.model.Group
import org.ssssssss.magicapi.provider.MagicAPIService

object MagicHandler : IApiHandler {

    /**
     * Written by background sync coroutines and read by accept on request threads. The
     * copy-on-write set lets reads proceed while a sync adds paths. Paths are only ever added
     * here.
     */
    private val mPathList = CopyOnWriteArraySet<String>()
    private var _magicAPIService: MagicAPIService? = null
    /**
     * A one-element array that serves as both the lock and the storage for the newest updateTime
     * seen. It is 0 before the first successful sync.
     */
    private val _mLastUpdateTime = longArrayOf(0)
    private var mLastUpdateTime: Long
        get() = synchronized(_mLastUpdateTime) { _mLastUpdateTime[0] }
        set(value) = synchronized(_mLastUpdateTime) { _mLastUpdateTime[0] = value }

    init {
        // Every 10,000 ms a sync is launched asynchronously, so the timer callback never waits on
        // magic-api.
        TimerService.timer(TimeUnit.SECONDS.toMillis(10)) {
            Helpers.launch {
                doSyncAPIPath()
            }
            true
        }

        // Syncs once immediately rather than waiting for the first timer tick.
        Helpers.launch {
            doSyncAPIPath()
        }
    }

    private fun log(method: String, msg: Any?) =
        InfluxLogger.log(InfluxTable.root, 0, "MagicHandler", method, msg)

    /**
     * Lazily fetches the bean from the Spring context. If the lookup yields null, the next call
     * tries again.
     */
    fun getMagicAPIService(): MagicAPIService? {
        if (_magicAPIService == null)
            _magicAPIService = ContextService.getBean(MagicAPIService::class.java)
        return _magicAPIService
    }

    fun doSyncAPIPath() {
        fun doSyncAPIPathLog(msg: Any?) = log("doSyncAPIPath", msg)

        val result = runCatching {
            // A missing service or API list quietly ends this run.
            val srv = getMagicAPIService() ?: return@runCatching
            doSyncAPIPathLog("MagicAPIService ready")
            val apis = srv.apiList() ?: return@runCatching
            // An empty API list gives null here, and the run stops with "no update". That return
            // exits doSyncAPIPath itself.
            val info = apis.maxByOrNull { it.updateTime }
            val t = info?.updateTime ?: run {
                doSyncAPIPathLog("no update")
                return
            }
            // If the newest updateTime is, for example, 500 both now and on the last run, no API
            // has changed and the path rebuild is skipped.
            if (t == mLastUpdateTime) {
                doSyncAPIPathLog("no update")
                return
            }
            mLastUpdateTime = t
            val gm = groupMap()
            doSyncAPIPathLog("groupMap.size=${gm.size}")
            val paths = apis.mapNotNull { pathOf(it, gm) }
            val filtered = paths.filter {
                // Prefix match ignores case, so only APIs under the local AGV REST path become
                // routable.
                it.startsWith(RestfulPaths.v1.local_rest_agv.path, true)
            }
            mPathList.addAll(filtered)
            doSyncAPIPathLog("mPathList.size=${mPathList.size}")
        }
        if (result.isFailure) {
            doSyncAPIPathLog("WARNING ${result.exceptionOrNull()?.message}")
        }
    }

    /**
     * Builds a group id to Group map from groupList("1"). It is empty when no service is
     * available, and a null list throws, which doSyncAPIPath catches.
     */
    fun groupMap(): Map<String, Group> {
        val mapGroup = mutableMapOf<String, Group>()
        getMagicAPIService()?.let { srv ->
            srv.groupList("1")!!
                .forEach { mapGroup[it.id] = it }
        }
        return mapGroup
    }

    /**
     * Collects the API path and then each ancestor group path. It stops at an unknown id, a blank
     * path or a blank parent, then reverses the list so the root comes first. Example: group
     * "/agv" is the parent of group "/task/", and the API path is "/start". The joined text
     * "/agv/task//start" becomes "/agv/task/start".
     */
    private fun pathOf(apiInfo: ApiInfo, groups: Map<String, Group>): String {
        val lst = mutableListOf<String>()
        lst.add(apiInfo.path)
        var gid = apiInfo.groupId
        while (!gid.isNullOrBlank()) {
            val g = groups[gid] ?: break
            if (g.path.isNullOrBlank()) break
            lst.add(g.path)
            gid = g.parentId
        }
        return lst.reversed().joinToString("").replace("//", "/")
    }

    /**
     * A command "/x" is accepted only if the REST prefix plus "/x" was synced, so everything is
     * rejected before the first sync.
     */
    override fun accept(basePath: String, cmdPath: String): Boolean {
        if(basePath != WebSocketPaths.v1.agv_ws.path) return false
        val path = RestfulPaths.v1.local_rest_agv.path + cmdPath
        return mPathList.contains(path)
    }

    override fun handle(context: ApiContext): ResponseBase {
        val result = runCatching {
            val path = RestfulPaths.v1.local_rest_agv.path + context.header.path
            // A null service gives a successful result with null Content rather than an error.
            getMagicAPIService()?.execute<Any?>(
                "POST",
                path,
                mapOf("header" to context.header, "message" to context.message)
            )
        }
        val res = MagicResponse(
            Content = if (result.isFailure) null else result.getOrNull()
        ).apply {
            header = context.header.respond()
        }
        if (result.isFailure) {
            // On an exception the code becomes InternalServerError, and errMsg is set only when
            // the exception has a message.
            res.header?.withCode(ErrorCode.InternalServerError)
                ?.apply { result.exceptionOrNull()?.message?.let { errMsg = it } }
        }
        return res
    }
}
