/*
 * Each mark method builds an event, appends it to a bounded in-memory history and logs it;
 * markActiveChanged also stores the nanoTime start that markApplyHaDone subtracts. Only
 * markActiveChanged sets that start, so applyHaDone elapsed values are measured from the latest
 * change whatever its epoch. record and recentEvents use the same lock, so a snapshot never sees a
 * half-finished eviction.
 */
package com.galsatec.agvserver.server.ha

import org.slf4j.LoggerFactory
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque

/**
 * HA 切换耗时打点：以 HA activeChanged 为起点，记录 applyHaDone 相对耗时。
 * 耗时统一使用单调时钟，wallTime 使用系统本地时区。
 */
object HaFailoverTiming {

    private val logger = LoggerFactory.getLogger(HaFailoverTiming::class.java)

    private val wallFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault())

    private const val MAX_EVENTS = 32

    private val lock = Any()
    /**
     * Oldest events sit at the head; guarded by lock and capped at MAX_EVENTS.
     */
    private val recent = ArrayDeque<HaFailoverEvent>(MAX_EVENTS)
    /**
     * Volatile because it is written and read outside lock by whichever threads call the mark
     * methods.
     */
    @Volatile
    private var lastActiveChangeNanos: Long = 0L

    fun markActiveChanged(epoch: Int, fromActive: Boolean, toActive: Boolean, owner: String, reason: String) {
        val wallMs = System.currentTimeMillis()
        val nowNanos = System.nanoTime()
        lastActiveChangeNanos = nowNanos
        val event = HaFailoverEvent(
            wallTime = wallFmt.format(Instant.ofEpochMilli(wallMs)),
            wallEpochMs = wallMs,
            stage = "activeChanged",
            epoch = epoch,
            fromActive = fromActive,
            toActive = toActive,
            owner = owner,
            reason = reason,
            elapsedFromActiveChangeMs = 0L,
        )
        record(event)
        logger.info(
            "热备耗时 epoch={} from={} to={} stage=activeChanged elapsedMs=0 owner={} reason={} wall={}",
            epoch, fromActive, toActive, owner, reason, event.wallTime
        )
    }

    fun markApplyHaDone(epoch: Int, active: Boolean, owner: String, reason: String) {
        val wallMs = System.currentTimeMillis()
        val startedAt = lastActiveChangeNanos
        // Zero means no change recorded yet, giving 0; otherwise 2,500,000,000 ns elapsed becomes
        // 2500 ms by integer division.
        val elapsedMs = if (startedAt == 0L) 0L else (System.nanoTime() - startedAt) / 1_000_000L
        val event = HaFailoverEvent(
            wallTime = wallFmt.format(Instant.ofEpochMilli(wallMs)),
            wallEpochMs = wallMs,
            stage = "applyHaDone",
            epoch = epoch,
            fromActive = !active,
            toActive = active,
            owner = owner,
            reason = reason,
            elapsedFromActiveChangeMs = elapsedMs,
        )
        record(event)
        logger.info(
            "热备耗时 epoch={} from={} to={} stage=applyHaDone elapsedMs={} owner={} reason={} wall={}",
            epoch, !active, active, elapsedMs, owner, reason, event.wallTime
        )
        // Strictly above 10,000 ms; exactly 10 seconds logs no alert.
        if (elapsedMs > 10_000L) {
            logger.error(
                "热备耗时告警 applyHaDone 相对 activeChanged 超过10秒 epoch={} elapsedMs={}",
                epoch, elapsedMs
            )
        }
    }

    fun markOwnerSeen(epoch: Int, active: Boolean, owner: String, reason: String) {
        val wallMs = System.currentTimeMillis()
        val event = HaFailoverEvent(
            wallTime = wallFmt.format(Instant.ofEpochMilli(wallMs)),
            wallEpochMs = wallMs,
            stage = "ownerSeen",
            epoch = epoch,
            fromActive = active,
            toActive = active,
            owner = owner,
            reason = reason,
            elapsedFromActiveChangeMs = 0L,
        )
        record(event)
        logger.info(
            "热备耗时 epoch={} from={} to={} stage=ownerSeen elapsedMs=0 owner={} reason={} wall={}",
            epoch, active, active, owner, reason, event.wallTime
        )
    }

    fun recentEvents(limit: Int = 16): List<HaFailoverEvent> = synchronized(lock) {
        // A limit of 0 becomes 1 and 100 becomes 32; the newest that many events are returned in
        // oldest-first order.
        recent.toList().takeLast(limit.coerceIn(1, MAX_EVENTS))
    }

    private fun record(event: HaFailoverEvent) {
        synchronized(lock) {
            // Evicts from the head until there is room, so the newest MAX_EVENTS events remain.
            while (recent.size >= MAX_EVENTS) {
                recent.removeFirst()
            }
            recent.addLast(event)
        }
    }
}
