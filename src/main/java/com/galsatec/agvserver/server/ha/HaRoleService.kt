/*
 * Decides whether this node may exercise outward control in a hot-standby pair by polling a quorum
 * URL over HTTP. run() arms one timer-driven poll loop when the HA gate is on; when the gate is
 * off, it publishes an active decision and does not poll. Each poll fetches the quorum body and
 * asks the peer's status endpoint only when the quorum gives no answer. Both results go to
 * HaRoleDecision.applyRecord under stateLock. publish() stores the decision in volatile fields
 * that sideEffectAllowed() and status() read, and notifies HaFailoverTiming and BootService when
 * the active flag or owner changes.
 */
package com.galsatec.agvserver.server.ha

import com.galsatec.agvserver.server.boot.BootService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.common.timer.TimerService
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

object HaRoleService : Runnable {

    private val logger = LoggerFactory.getLogger(HaRoleService::class.java)
    /**
     * Set while the poll loop is armed; cleared on the closed-gate path so a later run() checks
     * the gate again.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Keeps timer ticks and refresh() from polling at the same time; a call that finds a poll in
     * progress returns without doing anything.
     */
    private val polling = AtomicBoolean(false)
    /**
     * Serializes the read-compare-write of the role fields in pollOnce and publishConfigError.
     */
    private val stateLock = Any()
    /**
     * One client serves both quorum and peer requests; connect and per-request timeouts are both
     * 800 ms.
     */
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(800L))
        .build()

    @Volatile private var active = false
    @Volatile private var consecutiveFailures = 0
    @Volatile private var lastOwner = ""
    @Volatile private var reason = "未启动"
    @Volatile private var recordEpoch = 0                                  // 缓存的裁决记录 epoch
    @Volatile private var recordOwner = ""                                 // 缓存的裁决记录 owner
    /**
     * Not volatile; only fetchPeerRecord touches it, and that runs inside the polling guard.
     */
    private var peerWarned = false                                         // peer 未配置只提示一次

    override fun run() {
        // Guarded by compareAndSet, so only one call arms the timer; later calls to run() or
        // refresh() cannot start a second poll loop.
        if (!runflag.compareAndSet(false, true)) return
        if (!RCSEnv.RCS_HA_GATE) {
            // 门闩关闭 → 放行且不启动轮询，本机按单机对外控场
            publish(HaRoleDecision.Poll(true, 0, "", "门闩关闭，本机按单机对外控场"))
            logger.info("热备门闩关闭，不询问仲裁机")
            // With the gate closed, the published decision is active=true, so the first run()
            // flips active from its initial false and notifies BootService with epoch 0.
            runflag.set(false)
            return
        }
        // Side effects stay refused from this point until a poll result says otherwise.
        publish(HaRoleDecision.Poll(false, 0, "", "热备已开启，等待仲裁点名后再对外控场"))
        logger.info(
            "热备门闩打开 nodeIp={} url={} intervalMs={} fails={}",
            RCSEnv.RCS_HA_NODE_IP,
            RCSEnv.RCS_HA_QUORUM_URL,
            RCSEnv.RCS_HA_QUORUM_INTERVAL_MILLIS,
            RCSEnv.RCS_HA_QUORUM_FAILS
        )
        // Polls once right away instead of waiting one full interval for the first decision.
        pollOnce()
        TimerService.timer(RCSEnv.RCS_HA_QUORUM_INTERVAL_MILLIS) {
            pollOnce()
            true
        }
    }

    /**
     * When the gate is open, this returns the last published decision, which starts as false.
     */
    fun sideEffectAllowed(): Boolean {
        if (!RCSEnv.RCS_HA_GATE) return true
        return active
    }

    fun refresh() {
        if (!RCSEnv.RCS_HA_GATE) return
        // run() already polls once, so the first refresh() on an idle service runs two polls back
        // to back.
        if (!runflag.get()) this.run()
        pollOnce()
    }

    fun status(): HaRoleStatus {
        return HaRoleStatus(
            enabled = RCSEnv.RCS_HA_GATE,
            active = if (RCSEnv.RCS_HA_GATE) active else true,
            sideEffectAllowed = sideEffectAllowed(),
            nodeIp = RCSEnv.RCS_HA_NODE_IP,
            quorumUrl = RCSEnv.RCS_HA_QUORUM_URL,
            lastOwner = lastOwner,
            consecutiveFailures = consecutiveFailures,
            reason = reason,
            epoch = recordEpoch,
            recordOwner = recordOwner,
            recentFailover = if (RCSEnv.RCS_HA_GATE) HaFailoverTiming.recentEvents() else emptyList()
        )
    }

    private fun pollOnce() {
        // 仅热备门闩内轮询仲裁机；门闩关闭不发请求
        if (!RCSEnv.RCS_HA_GATE) return
        // This check runs on every tick, so the node stays inactive and sends no request until
        // both values are set.
        if (RCSEnv.RCS_HA_NODE_IP.isEmpty() || RCSEnv.RCS_HA_QUORUM_URL.isEmpty()) {
            // 门闩开但未配本机/仲裁点 → 配置错误，严格失败：本机不允许对外控场
            publishConfigError("热备已开启，缺少 RCS_HA_NODE_IP 或 RCS_HA_QUORUM_URL，本机不允许对外控场")
            return
        }
        if (!polling.compareAndSet(false, true)) return
        try {
            val body = fetchOwner()
            // 仅在问不到仲裁机时才耗 peer 请求去核对编号；仲裁机正常时不拉取
            val peerInfo = if (body == null) fetchPeerRecord() else null
            synchronized(stateLock) {
                val next = HaRoleDecision.applyRecord(
                    prevActive = active,
                    prevFailures = consecutiveFailures,
                    prevEpoch = recordEpoch,
                    prevOwner = recordOwner,
                    failLimit = RCSEnv.RCS_HA_QUORUM_FAILS,
                    nodeIp = RCSEnv.RCS_HA_NODE_IP,
                    body = body,
                    peerReached = peerInfo != null,
                    peerEpoch = peerInfo?.first ?: -1,
                    peerOwner = peerInfo?.second ?: ""
                )
                publish(next)
                recordEpoch = next.epoch
                recordOwner = next.recordOwner
            }
        } finally {
            // Releases the guard even if applyRecord or publish throws, so the next tick can poll.
            polling.set(false)
        }
    }

    private fun fetchOwner(): String? {
        return try {
            val request = HttpRequest.newBuilder(URI.create(RCSEnv.RCS_HA_QUORUM_URL))
                .timeout(Duration.ofMillis(800L))
                .GET()
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            // A non-2xx status is handled like a network failure: applyRecord receives a null
            // body.
            if (response.statusCode() !in 200..299) {
                logger.warn("仲裁返回 HTTP {}", response.statusCode())
                null
            } else {
                response.body()
            }
        } catch (ex: Exception) {
            // Also catches the IllegalArgumentException that URI.create throws for a malformed
            // URL, and request timeouts.
            logger.warn("询问仲裁失败: {}", ex.message)
            null
        }
    }

    private fun fetchPeerRecord(): Pair<Int, String>? {
        val peer = RCSEnv.RCS_HA_PEER_IP
        if (peer.isEmpty()) {
            if (!peerWarned) {
                peerWarned = true
                logger.error("问不到仲裁机，且未配置 RCS_HA_PEER_IP，不能核对编号")
            }
            return null
        }
        // The peer is queried on this server's own port at the HA status path.
        val url = "http://$peer:${RCSEnv.RCS_SERVER_PORT}/v1/api/rest/rcs/ha/status"
        val body = fetchText(url) ?: return null
        // Fields are read with regexes, not a JSON parser: {"epoch": 7, "recordOwner": "nodeB"}
        // gives 7 to "nodeB". An epoch too large for Int gives null.
        val epoch = Regex("\"epoch\"\\s*:\\s*(\\d+)").find(body)
            ?.groupValues?.get(1)?.toIntOrNull() ?: return null
        val owner = Regex("\"recordOwner\"\\s*:\\s*\"([^\"]*)\"").find(body)
            ?.groupValues?.get(1) ?: return null
        // An empty owner is treated the same as an unreachable peer.
        if (owner.isEmpty()) return null
        return epoch to owner
    }

    private fun fetchText(url: String): String? {
        return try {
            val request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(800L))
                .GET()
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            // Unlike fetchOwner, this does not log failures.
            if (response.statusCode() !in 200..299) null else response.body()
        } catch (_: Exception) {
            null
        }
    }

    // 门闩开但配置缺失：严格失败，拒绝对外控场
    private fun publishConfigError(reason: String) {
        // Writes the fields directly instead of going through publish. The cached epoch and record
        // owner are kept, and notification fires only on an active-to-inactive edge.
        synchronized(stateLock) {
            val wasActive = active
            val changed = active || this.reason != reason
            active = false
            consecutiveFailures = 0
            lastOwner = ""
            this.reason = reason
            // Logs only on a change, so a missing setting that persists does not log on every
            // tick.
            if (changed) logger.error(reason)
            if (wasActive) {
                HaFailoverTiming.markActiveChanged(recordEpoch, true, false, recordOwner, reason)
                BootService.onHaActiveChanged(false, recordEpoch, recordOwner, reason)
            }
        }
    }

    /**
     * Captures the previous values before overwriting them; the log line and notifications below
     * compare against these values.
     */
    private fun publish(next: HaRoleDecision.Poll) {
        val prevActive = active
        val prevEpoch = recordEpoch
        val prevOwner = recordOwner
        val activeChanged = next.active != prevActive
        // epoch、记录 owner 或仲裁点名 owner 任一变化
        val epochChanged = next.epoch != prevEpoch || next.recordOwner != prevOwner || next.lastOwner != lastOwner
        // A decision identical to the current state produces no log line.
        val changed = activeChanged || next.reason != reason || epochChanged
        active = next.active
        consecutiveFailures = next.consecutiveFailures
        lastOwner = next.lastOwner
        reason = next.reason
        recordEpoch = next.epoch
        recordOwner = next.recordOwner
        if (changed) logger.info("热备角色 active={} owner={} failures={} reason={}", active, lastOwner, consecutiveFailures, reason)
        // owner/编号变化而 active 不变时记录所见 owner
        if (RCSEnv.RCS_HA_GATE && epochChanged && !activeChanged) {
            // Uses the quorum-named owner and falls back to the record owner when the quorum named
            // none.
            val owner = if (next.lastOwner.isEmpty()) next.recordOwner else next.lastOwner
            HaFailoverTiming.markOwnerSeen(next.epoch, next.active, owner, next.reason)
        }
        if (activeChanged) {
            // 门闩打开时记录 active 切换计时事件
            if (RCSEnv.RCS_HA_GATE) {
                HaFailoverTiming.markActiveChanged(
                    next.epoch, prevActive, next.active,
                    if (next.lastOwner.isEmpty()) next.recordOwner else next.lastOwner, next.reason
                )
            }
            // active 翻转时通知启动服务
            val owner = if (next.lastOwner.isEmpty()) next.recordOwner else next.lastOwner
            BootService.onHaActiveChanged(next.active, next.epoch, owner, next.reason)
        }
    }
}
