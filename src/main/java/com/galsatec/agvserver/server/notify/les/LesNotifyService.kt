/*
 * Keeps a map of pending LES notifications and posts them one at a time to the LES server over
 * HTTP. The map is keyed by message key. run raises afterRun once.
 * afterRunThen_100_StartNotifyLoop starts a background loop that raises afterLoop about every 200
 * ms. afterLoopThen_100_TrimExpiredMsg drops expired messages, and
 * afterLoopThen_200_NotifyLesServer posts the oldest one. Other services enqueue messages through
 * append.
 */
package com.galsatec.agvserver.server.notify.les

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.HttpHelper
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.isJson
import com.alibaba.druid.util.DaemonThreadFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object LesNotifyService : Runnable {

    /**
     * Set by the first run call, so any later call returns before raising afterRun again.
     */
    private var bRunFlag = false
    /**
     * Single worker thread, so loop passes never overlap and each pass sees the map from one
     * thread at a time.
     */
    private val mBackWorker = Executors.newSingleThreadExecutor(DaemonThreadFactory(this::class.java.simpleName))
    /**
     * One entry per message key; send order comes from createTime, not from the map.
     */
    private val mMsgQueue = ConcurrentHashMap<String, LesNotifyMsg>()

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.les, 0L, this::class.java.simpleName, method, msg)
    }

    private fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)

    /**
     * 不停的生产发送
     */
    override fun run() {
        if (bRunFlag) return
        bRunFlag = true
        raise("afterRun")
    }

    fun afterRunThen_100_StartNotifyLoop() {
        //无限流半休眠生产发送服务
        mBackWorker.submit {
            foreverLoop()
        }
    }

    private fun foreverLoop() {
        while (true) {
            val t0 = Helpers.now()
            // Failures are logged and swallowed so one bad pass does not end the loop.
            runCatching { raise("afterLoop") }.onFailure { info("foreverLoop", it.stackTraceToString()) }
            // Keeps a pass near 200 ms: a 50 ms pass sleeps 150 ms, and a 250 ms pass gives -50,
            // which is raised to the 10 ms floor.
            val timeToSleep = 200L.minus(Helpers.now().minus(t0)).coerceAtLeast(10)
            Thread.sleep(timeToSleep)
        }
    }

    fun afterLoopThen_100_TrimExpiredMsg() {
        // Copies the expired entries into a list first, then removes them by key.
        mMsgQueue.values.filter { it.expired() }.forEach { msg -> mMsgQueue.remove(msg.key) }
    }

    /**
     * Picks the first stored server whose proto is "les", ignoring case, or null if none matches.
     */
    private fun getlesserverinfo() : ServerInfo? =
        IServerInfoDataService.instance().loadall().find { "les".equals(it.proto, true) }

    /**
     * 发送队列中最早的一条消息
     */
    fun afterLoopThen_200_NotifyLesServer() {
        if (mMsgQueue.isEmpty()) return
        // Only the oldest message is sent per pass, so at most about five are posted per second.
        val msg = mMsgQueue.values.sortedBy { it.createTime }.firstOrNull() ?: return
        // notifyLog returns Unit, so this logs and ends the pass; the message stays queued.
        val lesserverinfo = getlesserverinfo() ?: return notifyLog("no les server")
        //优先使用配置的接口路径,否则启用默认值
        val apipath = if(Helpers.isTrue(lesserverinfo.remark?.isJson())) MagicHelper.gson.fromJson(lesserverinfo.remark, LesServerConfig::class.java).reportTask else DEFAULT_LES_APIPATH
        val url = "http://${lesserverinfo.httphost}:${lesserverinfo.httpport}${apipath}"
        notifyLog("post url=$url content=${msg.content}")
        // A null response takes the failure path below.
        val responseBytes = HttpHelper.postjson(url, msg.content)

        if(responseBytes != null){
            val response = String(responseBytes!!, Charsets.UTF_8).trim()
            if (response.isJson()) {
                val respMsg = MagicHelper.gson.fromJson(response, LesResponseMsg::class.java)
                // Only a JSON reply with success true removes the message; any other reply counts
                // as a failure.
                if (respMsg.success) {
                    mMsgQueue.remove(msg.key)
                    notifyLog("done, url=${url}, request=${msg.content}, response=${response}")
                    return
                }
            }
        }

        // With maxRetry 3, the third failure removes the message. Until then it stays the oldest,
        // so the next pass retries it before any newer message.
        msg.retryCount++
        if (msg.retryCount >= msg.maxRetry) {
            mMsgQueue.remove(msg.key)
            notifyLog("failed retry ${msg.key}")
        }
        notifyLog("failed, url=${url}, request=${msg.content}")

    }

    fun append(msg: LesNotifyMsg) {
        // A duplicate key is ignored, and the first message queued under that key is kept.
        if (!mMsgQueue.containsKey(msg.key)) {
            mMsgQueue[msg.key] = msg
            info("append", msg)
        }
    }

    private fun notifyLog(msg: Any?) = info("NotifyLesServer", msg)

    /**
     * Also used as the default value of LesServerConfig.reportTask.
     */
    const val DEFAULT_LES_APIPATH = "/les-boot/reportTask/noLogin/reportTask"
}
