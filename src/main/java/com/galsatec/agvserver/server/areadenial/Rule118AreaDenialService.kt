/*
 * Keeps non-waiting, exclusive locks on rule118 zones in Redis, one JSON AreaDenialLog per scene
 * and zone with a TTL, and adds the currently locked zones as denial areas to outgoing
 * outer-planning and V1/V2 parkable requests. Apply, release and force release first check their
 * input. They then run their read-check-write steps inside in-process monitors keyed by scene and
 * zone, so that requests on the same zone in this process run one at a time. Each successful
 * change clears a one-second per-scene cache of denial areas, and the event hooks read from that
 * cache. Storage and robot poses can be swapped through AreaDenialStore and the pose lambda.
 */
package com.galsatec.agvserver.server.areadenial

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeOuterParkableRequestEvent
import com.galsatec.agvserver.server.event.BeforeOuterParkableV2RequestEvent
import com.galsatec.agvserver.server.event.BeforeOuterPlanningRequestEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.outerplanner.DenialAreaPayload
import com.galsatec.agvserver.server.outerplanner.PointXYBox
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.server.staticrules.rules.Rect2D
import com.galsatec.agvserver.server.staticrules.rules.Rule118AreaDenial
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * rule118 不等待式分区互斥锁。
 *
 * - 锁对象 = 某 sceneid 下一个 zoneid，持有者为 applicant（任意非空字符串）。
 * - 申请：zoneid ∈ Rule118 配置的分区 且 无 AGV 位于/前往/途经该分区 且 未被他人锁定 → 加锁（SETEX，带 TTL）。
 * - 申请失败**不等待**，直接返回 409。
 * - 释放：仅持有者可释放（forceRelease 不校验持有者）；TTL 到期未续约则自动释放。
 * - 切换 zone 时先锁新区、再释放旧区。
 */
object Rule118AreaDenialService : Runnable {

    /** AGV 位姿快照：当前位置 + 目标点 + 规划路径段。 */
    data class RobotPose(
        val robotId: Long,
        val x: Double,
        val y: Double,
        /** 目标点 x（无目标点为 null）。 */
        val destX: Double? = null,
        val destY: Double? = null,
        val segments: List<PathSegment> = emptyList()
    )

    /** 规划路径段（src→dst 直线段）。 */
    data class PathSegment(val x0: Double, val y0: Double, val x1: Double, val y1: Double)

    /**
     * Puts this object into MagicHelper.beans under its simple class name. The cast assumes that
     * the map is mutable at runtime.
     */
    fun afterRunThen_100_registerBean() {
        @Suppress("UNCHECKED_CAST")
        (MagicHelper.beans as MutableMap<String, Any>)[javaClass.simpleName] = this
    }

    /**
     * Runs each of the three injection handlers on the bus before the matching outbound request is
     * sent.
     */
    fun afterRunThen_110_hookOuterPlanner() {
        EventBusService.hook(BeforeOuterPlanningRequestEvent::class) { e ->
            onBeforeOuterPlanning(e)
        }
        EventBusService.hook(BeforeOuterParkableRequestEvent::class) { e ->
            onBeforeOuterParkable(e)
        }
        EventBusService.hook(BeforeOuterParkableV2RequestEvent::class) { e ->
            onBeforeOuterParkableV2(e)
        }
    }

    /** 状态注入：把当前 rule118 锁定分区追加到发给外部规划平台的 denial_area_list。 */
    fun onBeforeOuterPlanning(e: BeforeOuterPlanningRequestEvent) {
        // Returns before any Redis read when the scene has no enabled rule118 configuration.
        if (!enabledInScene(e.sceneId)) return
        val areas = cachedDenialAreas(e.sceneId)
        val payloads = payloadsOf(areas)
        // With no current locks the request is left exactly as it was, and a null list stays null.
        if (payloads.isEmpty()) return
        // Appends instead of replacing, so denial areas added elsewhere are kept. A null list is
        // treated as empty.
        e.request.denialAreaList = (e.request.denialAreaList ?: emptyList()) +
            payloads

        // 目标点落在禁区内时发告警（每车 5 秒限频）
        alertIfGoalBlocked(e.robot, areas)
    }

    /** 目标点在禁区 → 限频发告警。 */
    private fun alertIfGoalBlocked(robot: SmartAgv2403, areas: List<DenialArea>) {
        // With no business goal, or an empty one, there is nothing to test.
        val goal = robot.bizgoal()
        if (goal == null || goal.isEmpty()) return
        // Only the first covering area is reported: if zones A and B both cover the goal, the
        // message names A.
        val hit = areas.firstOrNull { area -> area.area.any { it.covers(goal.x, goal.y) } } ?: return
        val now = System.currentTimeMillis()
        // A robot with no entry counts as last alerted at time 0, so its first hit always alerts.
        val last = alertGates[robot.robotId] ?: 0L
        // Rate limit per robot: after an alert at 10000 ms, a hit at 13000 is dropped (3000 <
        // 5000) and a hit at 15000 alerts again.
        if (now - last < 5000L) return
        alertGates[robot.robotId] = now
        val msg = "${robot.robotId}号车 目标点(${goal.pointId})在驱离区内 zone=${hit.zoneid}，已限制通行"
        // The live alert carries the robot's scene and expires after 15 seconds.
        EventBusService.raise(
            LiveAlertMsg(javaClass.simpleName, 0xA0, msg, robot.robotId, robot.info.sceneId,
                expireSeconds = 15L)
        )
    }

    /** DenialArea → 外部 API 载荷。 */
    fun payloadsOf(areas: List<DenialArea>): List<DenialAreaPayload> = areas.map { da ->
        DenialAreaPayload(
            da.zoneid,
            da.area.map { PointXYBox(it.x0, it.y0, it.x1, it.y1) }
        )
    }

    /** V1 驿站可用性查询：追加 denial_area_list。 */
    fun onBeforeOuterParkable(e: BeforeOuterParkableRequestEvent) {
        if (!enabledInScene(e.sceneId)) return
        val payloads = payloadsOf(cachedDenialAreas(e.sceneId))
        if (payloads.isEmpty()) return
        // The V1 list is non-nullable, so it is concatenated directly.
        e.request.denial_area_list = e.request.denial_area_list + payloads
    }

    /** V2 驿站可用性查询：追加 denialAreaList。 */
    fun onBeforeOuterParkableV2(e: BeforeOuterParkableV2RequestEvent) {
        if (!enabledInScene(e.sceneId)) return
        val payloads = payloadsOf(cachedDenialAreas(e.sceneId))
        if (payloads.isEmpty()) return
        e.request.denialAreaList = (e.request.denialAreaList ?: emptyList()) +
            payloads
    }

    /**
     * 申请加锁（不等待）。
     * - 已被他人持有 → 409；非本 applicant 续约且区域有车 → 409；分区不存在 → 404。
     * - 同 applicant 重入 → 续约（renew）：不再判车，TTL 重置、owner 不变、renewed=true。
     * - zoneid 变化则先锁新区，再释放旧区（释放失败残留由 TTL 兜底）。
     */
    fun apply(sceneid: Long, zoneid: String, applicant: String?, ttlSeconds: Long?, prevZoneid: String): AreaDenialResponse {
        // Resolves the zone through the rule configuration and takes its default TTL from the
        // rule. If no configuration has the zone, the result is null and applyCore answers 404.
        val resolved = Rule118AreaDenial.find(sceneid, zoneid)?.let { (rule, zone) ->
            ResolvedZone(zone.zoneid, zone.area, rule.defaultTtlSeconds)
        }
        // A null applicant becomes an empty string, which applyCore rejects with 400. Poses are
        // loaded lazily, only when a new lock needs the occupancy check.
        val resp = applyCore(sceneid, zoneid, applicant ?: "", ttlSeconds, prevZoneid, resolved, RedisAreaDenialStore, { loadPoses(sceneid) })
        // Only success clears the scene's area cache, so the next planning request sees the new
        // lock.
        if (resp.code == 0) invalidate(sceneid)   // 锁变更 → 失效本场景分区快照，避让即时生效
        log("apply", "area-denial apply scene=$sceneid zone=$zoneid applicant=$applicant code=${resp.code} ${resp.message}")
        return resp
    }

    /** 申请核心：参数校验后在进程内分区锁下执行；store / poseSource 可注入。 */
    fun applyCore(sceneid: Long, zoneid: String, applicant: String, ttlSeconds: Long?, prevZoneid: String,
                  zone: ResolvedZone?, store: AreaDenialStore, poseSource: () -> List<RobotPose>,
                  nowMillis: Long = System.currentTimeMillis()): AreaDenialResponse {
        // The input check runs before any lookup, so bad input always gets 400, even for a zone
        // that does not exist.
        if (sceneid <= 0 || applicant.isBlank() || zoneid.isBlank()) {
            return fail(400, "sceneid、zoneid 与 applicant 必填")
        }
        val z = zone ?: return fail(404, "场景未启用 rule118 或分区不存在")
        // When the zone changes, the monitors of both the new and the previous zone are held. This
        // way, releasing the old zone cannot interleave with another request on it.
        val lockZones = if (!prevZoneid.isNullOrBlank() && prevZoneid != zoneid) {
            listOf(zoneid, prevZoneid)
        } else {
            listOf(zoneid)
        }
        return withZoneLocks(sceneid, lockZones) { applyToZone(sceneid, zoneid, applicant, ttlSeconds, prevZoneid, z, store, poseSource, nowMillis) }
    }

    /**
     * The order is: read the existing lock, reject a foreign owner, check robots for new locks
     * only, write with a TTL, then release the previous zone.
     */
    private fun applyToZone(sceneid: Long, zoneid: String, applicant: String, ttlSeconds: Long?, prevZoneid: String,
                            z: ResolvedZone, store: AreaDenialStore, poseSource: () -> List<RobotPose>,
                            nowMillis: Long): AreaDenialResponse {
        val key = lockKey(sceneid, zoneid)
        val read = store.get(key)
        // A failed read returns 500 instead of treating the zone as free.
        if (!read.ok) return fail(500, "Redis 不可用")
        val existing = read.json?.let { parseLog(it) }
        // A stored value that cannot be parsed is not overwritten. The caller gets 500 until the
        // key expires or is force-released.
        if (read.json != null && existing == null) {
            return fail(500, "锁数据无法解析")
        }
        // A renewal needs the stored applicant to match exactly. Any other holder is a conflict.
        val isRenewal = existing != null && existing.applicant == applicant
        if (existing != null && !isRenewal) {
            return fail(409, "已被 ${existing.applicant} 锁定")
        }
        // 新申请（非本人续约）才判占用；续约时车在区内是正常业务不应拒
        if (!isRenewal) {
            // The pose source is only called here, so renewals never load robot poses.
            blockingRobot(z.area, poseSource())?.let {
                return fail(409, "AGV ${it.robotId} 位于/前往/途经分区")
            }
        }
        // TTL precedence is request, then rule default, then 600. For example, null with default 0
        // gives 600, 30 gives 30, and -5 with default 120 gives 120.
        val ttl = ttlSeconds?.takeIf { it > 0 } ?: z.defaultTtlSeconds.takeIf { it > 0 } ?: 600L
        // A renewal keeps the original requestTime, applicant and stored area. Only renewTime and
        // ttlSeconds change.
        val saved = if (isRenewal && existing != null) {
            existing.also { it.renewTime = nowMillis; it.ttlSeconds = ttl }
        } else {
            AreaDenialLog().also {
                it.sceneid = sceneid
                it.zoneid = zoneid
                it.applicant = applicant
                it.area = z.area
                it.requestTime = nowMillis
                it.renewTime = nowMillis
                it.ttlSeconds = ttl
            }
        }
        // SETEX takes an int number of seconds, so the TTL is clamped to at least 1 and at most
        // Int.MAX_VALUE. For example, 600 passes unchanged.
        if (!store.setex(key, GsonLib.toJson(saved), ttl.coerceAtMost(Int.MAX_VALUE.toLong()).toInt().coerceAtLeast(1))) {
            return fail(500, "Redis 不可用")
        }
        // The old zone is released only if this applicant holds it. A foreign or missing old lock
        // is left alone. A Redis failure here is only logged, the apply still succeeds, and the
        // TTL clears the leftover lock.
        if (!prevZoneid.isNullOrBlank() && prevZoneid != zoneid && releaseOwned(sceneid, prevZoneid, applicant, store) == ReleaseOwned.RedisFail)
            log("applyCore", "area-denial redis fail release prev scene=$sceneid zone=$prevZoneid")
        return ok().also {
            it.zoneid = zoneid
            // For example, now = 1,000,000 ms and ttl = 600 give lockedUntil = 1,600,000.
            it.lockedUntil = nowMillis + ttl * 1000
            it.renewed = isRenewal   // true=续约 / false=新申请
        }
    }

    /**
     * 释放锁。仅持有者可释放；`all=true` 释放该 sceneid 下该 applicant 的全部锁。
     * 锁不存在视为已释放（幂等成功）。
     */
    fun release(sceneid: Long, zoneid: String, applicant: String?, all: Boolean): AreaDenialResponse {
        // A null applicant becomes an empty string and is rejected with 400.
        val resp = releaseCore(sceneid, zoneid, applicant ?: "", all, RedisAreaDenialStore)
        if (resp.code == 0) invalidate(sceneid)   // 锁释放 → 失效缓存（避让即时解除）
        log("release", "area-denial release scene=$sceneid zone=$zoneid applicant=$applicant all=$all code=${resp.code}")
        return resp
    }

    /**
     * 强制释放：不校验 applicant，直接删 redis 锁。
     * @param clientIp 调方 IP，仅用于审计日志。
     */
    fun forceRelease(sceneid: Long, zoneid: String, all: Boolean, operator: String?, clientIp: String? = null): AreaDenialResponse {
        // This wrapper writes no log of its own. The core logs each lock it deletes.
        val resp = forceReleaseCore(sceneid, zoneid, all, operator, RedisAreaDenialStore, clientIp)
        if (resp.code == 0) invalidate(sceneid)   // 锁释放 → 失效缓存（避让即时解除）
        return resp
    }

    /** 无 applicant 校验；operator/ip 仅写日志审计。 */
    fun forceReleaseCore(sceneid: Long, zoneid: String, all: Boolean, operator: String?, store: AreaDenialStore, clientIp: String? = null): AreaDenialResponse {
        if (sceneid <= 0) return fail(400, "sceneid 必填")
        // When all is false, a zone is required. When all is true, zoneid is ignored.
        if (!all && zoneid.isBlank()) return fail(400, "zoneid 必填，或用 all=true 释放全部")
        val listed = store.listJson(sceneid)
        if (!listed.ok) return fail(500, "Redis 不可用")
        var released = 0
        // Entries that cannot be parsed are skipped, so they are never force-deleted. Each
        // deletion holds only that zone's monitor.
        listed.jsons.mapNotNull { parseLog(it) }.filter { all || it.zoneid == zoneid }.forEach { lock ->
            val deleted = withZoneLocks(sceneid, listOf(lock.zoneid)) { store.del(lockKey(sceneid, lock.zoneid)) }
            // A failed delete returns 500 at once. Locks deleted before it stay deleted, and the
            // count is not returned.
            if (!deleted) return fail(500, "Redis 不可用")
            released++
            log("forceRelease", "area-denial force release scene=$sceneid zone=${lock.zoneid} applicant=${lock.applicant} operator=${operator ?: "-"} ip=${clientIp ?: "-"} ttl=${lock.ttlSeconds}")
        }
        // If nothing matched, the result is still a success, with released = 0.
        return ok().also { it.released = released }
    }

    /** 列出该场景全部锁。 */
    fun status(sceneid: Long): AreaDenialResponse {
        // Reads straight from Redis, without the area cache, so status is always current.
        val listed = RedisAreaDenialStore.listJson(sceneid)
        if (!listed.ok) {
            log("status", "area-denial redis fail scene=$sceneid")
            return fail(500, "Redis 不可用")
        }
        return ok().also {
            it.locks = listed.jsons.mapNotNull { parseLog(it) }
            // serverTime lets callers compare lock times against the server clock instead of their
            // own.
            it.serverTime = System.currentTimeMillis()
        }
    }

    /** 释放核心：`all=true` 遍历释放该 applicant 的全部锁；否则释放单个 zone（须为持有者）。 */
    fun releaseCore(sceneid: Long, zoneid: String, applicant: String, all: Boolean, store: AreaDenialStore): AreaDenialResponse {
        // Both release modes need a scene and an applicant, and return 400 before any Redis
        // access.
        if (sceneid <= 0 || applicant.isBlank()) return fail(400, "sceneid 与 applicant 必填")
        if (all) {
            val listed = store.listJson(sceneid)
            if (!listed.ok) return fail(500, "Redis 不可用")
            // Only this applicant's locks are released. Each one is checked again under its zone
            // monitor, since the listing was taken without locks.
            listed.jsons.mapNotNull { parseLog(it) }.filter { it.applicant == applicant }.forEach {
                val owned = withZoneLocks(sceneid, listOf(it.zoneid)) { releaseOwned(sceneid, it.zoneid, applicant, store) }
                // Missing and Forbidden results are ignored here. Only a Redis failure stops the
                // loop, and earlier releases stay done.
                if (owned == ReleaseOwned.RedisFail) return fail(500, "Redis 不可用")
            }
            return ok()
        }
        if (zoneid.isBlank()) return fail(400, "zoneid 必填")
        return withZoneLocks(sceneid, listOf(zoneid)) {
            // A missing lock counts as released, so repeating a release always succeeds.
            when (val owned = releaseOwned(sceneid, zoneid, applicant, store)) {
                ReleaseOwned.Missing, ReleaseOwned.Deleted -> ok()
                ReleaseOwned.RedisFail -> fail(500, "Redis 不可用")
                is ReleaseOwned.Forbidden -> fail(403, "已被 ${owned.owner} 锁定")
            }
        }
    }

    /** 冲突 AGV = 位于区内 或 目标点落区 或 规划路径有段穿区。 */
    fun blockingRobot(area: List<Rect2D>, poses: List<RobotPose>): RobotPose? =
        poses.firstOrNull { p ->
            area.any { it.covers(p.x, p.y) } ||
            (p.destX != null && p.destY != null && area.any { it.covers(p.destX, p.destY) }) ||
            p.segments.any { s -> area.any { it.covers(s.x0, s.y0, s.x1, s.y1) } }
        }

    /** 位姿快照：某 sceneid 下车辆的 当前位置(x,y) + 目标点(destX,destY) + 规划路径段(segments)。 */
    fun loadPoses(sceneid: Long): List<RobotPose> =
        RobotLsmService.filter { it.info.sceneId == sceneid }.map { r ->
            val d = r.destPoint()
            // An empty destPoint becomes a null destination, which blockingRobot skips.
            RobotPose(r.robotId, r.posx(), r.posy(),
                if (d.isEmpty()) null else d.x, if (d.isEmpty()) null else d.y,
                r.plannedPathList().map { PathSegment(it.src.x, it.src.y, it.dst.x, it.dst.y) })
        }

    /**
     * Any parse exception becomes null. Apply turns null into 500, listings skip the entry, and
     * releaseOwned treats it as missing.
     */
    fun parseLog(json: String): AreaDenialLog? = runCatching { GsonLib.toObject(json, AreaDenialLog::class.java) }.getOrNull()

    /**
     * These are the outcomes of an owner-checked delete, which each caller maps to its own status
     * code.
     */
    private sealed class ReleaseOwned {
        object Missing : ReleaseOwned()
        object Deleted : ReleaseOwned()
        object RedisFail : ReleaseOwned()
        class Forbidden(val owner: String) : ReleaseOwned()
    }

    /** 释放前校验持有者。 */
    private fun releaseOwned(sceneid: Long, zoneid: String, applicant: String, store: AreaDenialStore): ReleaseOwned {
        val read = store.get(lockKey(sceneid, zoneid))
        if (!read.ok) return ReleaseOwned.RedisFail
        // An absent key and an unparseable value both count as Missing, so that value is not
        // deleted.
        val lock = read.json?.let { parseLog(it) } ?: return ReleaseOwned.Missing
        // A foreign owner is returned with its name so the caller can report who holds the zone.
        if (lock.applicant != applicant) return ReleaseOwned.Forbidden(lock.applicant)
        // Deletion happens only after the owner matched. A failed delete is reported as a Redis
        // failure.
        return if (store.del(lockKey(sceneid, zoneid))) ReleaseOwned.Deleted else ReleaseOwned.RedisFail
    }

    // === worker ===
    private val runflag = AtomicBoolean(false)
    override fun run() {
        // The compare-and-set makes only the first call raise afterRun. Later calls return at
        // once.
        if (!runflag.compareAndSet(false, true)) return
        EventHelper.raise(this, "afterRun")
    }

    /** Redis 锁键：agv:rule118:lock:{sceneid}:{zoneid}。 */
    fun lockKey(sceneid: Long, zoneid: String) = "agv:rule118:lock:$sceneid:$zoneid"

    // ===== 内部实现 =====

    data class StoreRead(val ok: Boolean, val json: String?)
    /**
     * ok separates a Redis failure from an empty result, so callers can answer 500 instead of "no
     * locks".
     */
    data class StoreList(val ok: Boolean, val jsons: List<String>)

    /**
     * Each operation succeeds only if the with_redis lambda ran and returned true. Any other
     * result counts as a failure.
     */
    private object RedisAreaDenialStore : AreaDenialStore {
        override fun get(key: String): StoreRead {
            var json: String? = null
            // The value is captured through a closure, because the lambda's return value only
            // signals success.
            val ok = RedisService.with_redis { redis -> json = redis.get(key); true } == true
            return StoreRead(ok, json)
        }

        override fun setex(key: String, json: String, ttlSeconds: Int): Boolean =
            RedisService.with_redis { redis -> redis.setex(key, json, ttlSeconds); true } == true

        override fun del(key: String): Boolean =
            RedisService.with_redis { redis -> redis.del(key); true } == true

        override fun listJson(sceneid: Long): StoreList {
            var jsons: List<String> = emptyList()
            val ok = RedisService.with_redis { redis ->
                val keys = redis.keys("agv:rule118:lock:$sceneid:*") ?: return@with_redis false
                // An empty key set returns early, since MGET needs at least one key.
                if (keys.isEmpty()) { jsons = emptyList(); return@with_redis true }
                val values = redis.mget(keys) ?: return@with_redis false
                // Nulls are dropped for keys that expired between KEYS and MGET.
                jsons = values.filterNotNull()
                true
            } == true
            return StoreList(ok, jsons)
        }
    }

    /**
     * All messages go to the root Influx table under this object's name and the given method.
     */
    private fun log(method: String, msg: Any) {
        InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    }

    /** 按排序后的 zoneid 依次进入进程内分区锁，统一加锁顺序避免死锁。 */
    private fun <T> withZoneLocks(sceneid: Long, zoneIds: Collection<String>, block: () -> T): T {
        // Blank and duplicate ids are dropped and the rest sorted. For example, zones "B","A" are
        // locked as A, then B. The monitor objects are created once and stay in the map.
        val gates = zoneIds
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .map { zoneid -> zoneGates.computeIfAbsent("$sceneid:$zoneid") { Any() } }
        return enter(gates, 0, block)
    }

    /**
     * Each recursion step nests one more synchronized block, so the block runs while every monitor
     * is held. The monitors are released in reverse order.
     */
    private fun <T> enter(gates: List<Any>, index: Int, block: () -> T): T {
        if (index >= gates.size) return block()
        return synchronized(gates[index]) { enter(gates, index + 1, block) }
    }

    // ===== 内部数据 =====

    data class ResolvedZone(
        val zoneid: String,
        val area: List<Rect2D>,
        val defaultTtlSeconds: Long
    )

    /**
     * The core methods take this interface, so their logic can run without Redis.
     */
    interface AreaDenialStore {
        fun get(key: String): StoreRead
        fun setex(key: String, json: String, ttlSeconds: Int): Boolean
        fun del(key: String): Boolean
        fun listJson(sceneid: Long): StoreList
    }

    /** 进程内按 sceneid:zoneid 串行拿锁。 */
    private val zoneGates = ConcurrentHashMap<String, Any>()
    /** 告警限频：robotId → 上次告警 ms。 */
    private val alertGates = ConcurrentHashMap<Long, Long>()
    /** 分区快照缓存：1s 过期；apply/release/forceRelease 成功即失效，锁变更即时生效。 */
    private val areaCache: Cache<Long, List<DenialArea>> =
        CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.SECONDS).build()

    /** 该场景下 rule118 是否有启用配置（钩子快速短路）。 */
    fun enabledInScene(sceneid: Long): Boolean =
        Rule118AreaDenial.cachedlist.bysceneid(sceneid).any { it.enabled }

    /** 该场景当前全部禁区（带 1s 缓存）。 */
    fun cachedDenialAreas(sceneid: Long): List<DenialArea> {
        // A non-positive scene never reaches the cache or Redis.
        if (sceneid <= 0) return emptyList()
        areaCache.getIfPresent(sceneid)?.let { return it }
        val rows = listDenialAreas(sceneid)
        // An empty result is cached too. After a Redis failure, the hooks add no denial areas for
        // up to one second.
        areaCache.put(sceneid, rows)
        return rows
    }

    /** 锁变更（apply/release/forceRelease 成功）→ 失效本场景缓存，避让即时生效。 */
    fun invalidate(sceneid: Long) {
        // Cached entries are cleared for this scene only; other scenes keep theirs.
        areaCache.invalidate(sceneid)
    }

    /** 读某场景当前所有锁（zoneid → area）。 */
    fun listDenialAreas(sceneid: Long, store: AreaDenialStore = RedisAreaDenialStore): List<DenialArea> {
        if (sceneid <= 0) return emptyList()
        val listed = store.listJson(sceneid)
        if (!listed.ok) {
            log("listDenialAreas", "area-denial redis fail scene=$sceneid")
            // A Redis failure is logged and treated as having no locks, so planning continues
            // without denial areas.
            return emptyList()
        }
        return listed.jsons.mapNotNull { parseLog(it) }.map { DenialArea(it.zoneid, it.area) }
    }

    /**
     * Each area is a list of rectangles. A point, or a segment, is blocked if any of its
     * rectangles covers it.
     */
    data class DenialArea(val zoneid: String, val area: List<Rect2D>)
}
