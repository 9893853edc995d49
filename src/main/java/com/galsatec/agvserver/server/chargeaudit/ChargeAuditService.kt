/*
 * Gates a robot's entry into charging and its exit after parking behind a manual approval, decided
 * by the Rule109 rectangles of the robot's scene. A request is stored through IChargeAuditDAO. An
 * approval writes the DB time and then sets a per-robot Redis token whose TTL comes from the
 * matched rule. The explain…AndConsume checks delete the token when they find it, so each approval
 * lets one move through. "Pending" means the request time is later than the approval time and no
 * token is live. The display map reduces this to at most one pending flag.
 */
package com.galsatec.agvserver.server.chargeaudit

import com.galsatec.agvserver.server.autocharging.LowPowerDetectLog
import com.galsatec.agvserver.server.autoparking.AutoParkingHelper
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.server.staticrules.rules.Rect2D
import com.galsatec.agvserver.server.staticrules.rules.rule109.Rule109ChargeAudit
import com.galsatec.common.eventing.EventHelper

import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 充电前入库审批 / 停放后出库审批 — 业务逻辑收口
 *
 * - 充电：机器人在 Rule109 任一 [Rule109ChargeAudit.inside_areas] 内时需审批
 * - 出库：机器人在任一 [Rule109ChargeAudit.outside_areas] 内时需审批
 *
 * 多条 Rule109 对同一区域只展示一条（取 ruleinfo.ruleid 最小的一条）。
 *
 * Redis key：charge_audit:approve_charge:{robotId} / charge_audit:approve_back:{robotId}
 * value = sceneId 字符串；TTL = approval_ttl_seconds
 */
object ChargeAuditService : Runnable {

    /**
     * compareAndSet lets only the first run call raise afterRun, even when calls are concurrent.
     */
    private val runflag = AtomicBoolean(false)

    /** 同一 robotId 连续未审批只记一次过程日志 */
    private val chargeSkipLogged = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Each set holds a robot id while its skip message has been logged. The id is removed when a
     * new request is stored or approval is granted, so the next pending period logs again.
     */
    private val backSkipLogged = ConcurrentHashMap.newKeySet<Long>()
    /**
     * explain…AndConsume compares the skip reason against these constants to decide whether to
     * delete the token, so the returned value must stay this same constant.
     */
    const val SKIP_HAS_CHARGE_TOKEN = "has charge token"
    const val SKIP_HAS_BACK_TOKEN = "has back token"

    /**
     * Keys have the form sceneId:lane:sortedRuleIds. Nothing removes them, so each overlap
     * combination is warned about once for the life of the process.
     */
    private val overlapLogged = ConcurrentHashMap.newKeySet<String>()

    /**
     * Charge and back use separate keys, so approving one direction never unlocks the other.
     */
    private fun chargeTokenKey(robotId: Long) = "charge_audit:approve_charge:$robotId"
    private fun backTokenKey(robotId: Long) = "charge_audit:approve_back:$robotId"

    private fun robotLog(robotId: Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }

    /**
     * Forwards to EventHelper with this object as the event source.
     */
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    /**
     * Registers this object in MagicHelper.beans under its simple class name.
     */
    fun afterRunThen_100_registerBean() {
        MagicHelper.beans[javaClass.simpleName] = this
    }

    fun rulesOf(sceneId: Long): List<Rule109ChargeAudit> {
        return Rule109ChargeAudit.cachedlist.bysceneid(sceneId)
    }

    fun hasRule109(sceneId: Long): Boolean {
        return rulesOf(sceneId).isNotEmpty()
    }

    /**
     * A missing or non-positive ruleid maps to Long.MAX_VALUE, so such rules lose to any real id.
     * For example, ids 7 and null give 7.
     */
    private fun ruleIdOf(rule: Rule109ChargeAudit): Long {
        val id = rule.ruleinfo?.ruleid ?: 0L
        return if (id > 0L) id else Long.MAX_VALUE
    }

    /** 多条 rule 命中同一区域时取 ruleid 最小；有重叠时打本机 Influx WARNING（每场景×区域×规则组合只打一次） */
    private fun pickMatchedRule(
        robot: SmartAgv2403,
        lane: String,
        matched: List<Rule109ChargeAudit>,
    ): Rule109ChargeAudit? {
        // No rule covers the robot, so this lane needs no approval.
        if (matched.isEmpty()) return null
        if (matched.size > 1) {
            val sceneId = robot.info.sceneId
            // Sorting makes the key independent of list order. Scene 3, lane charge and rules 12
            // and 5 give "3:charge:5,12".
            val key = "${sceneId}:${lane}:${matched.map { ruleIdOf(it) }.sorted().joinToString(",")}"
            if (overlapLogged.add(key)) {
                val picked = matched.minBy { ruleIdOf(it) }
                robotLog(
                    robot.robotId, ::pickMatchedRule.name,
                    "WARNING overlap lane=$lane rules=${key} using ruleid=${ruleIdOf(picked)}"
                )
            }
        }
        // minBy keeps the first of equal values, so two rules without ids resolve by list order.
        return matched.minBy { ruleIdOf(it) }
    }

    /** 在 inside_areas 命中的 Rule109 中取 ruleid 最小的一条 */
    fun matchForCharge(robot: SmartAgv2403): Rule109ChargeAudit? {
        // The position is read once, so every rule is tested against the same point.
        val x = robot.posx()
        val y = robot.posy()
        // A rule with an empty inside_areas list can never match here.
        val matched = rulesOf(robot.info.sceneId).filter { rule ->
            rule.inside_areas.isNotEmpty() && isInside(x, y, rule.inside_areas)
        }
        return pickMatchedRule(robot, "charge", matched)
    }

    /** 在 outside_areas 命中的 Rule109 中取 ruleid 最小的一条 */
    fun matchForBack(robot: SmartAgv2403): Rule109ChargeAudit? {
        val x = robot.posx()
        val y = robot.posy()
        val matched = rulesOf(robot.info.sceneId).filter { rule ->
            rule.outside_areas.isNotEmpty() && isOutside(x, y, rule.outside_areas)
        }
        return pickMatchedRule(robot, "back", matched)
    }

    /**
     * A null rule or null field falls back to 300 s. The floor of 1 turns 0 or -5 into 1 s.
     */
    fun approvalTtlSeconds(rule: Rule109ChargeAudit?): Long {
        return (rule?.approval_ttl_seconds ?: 300L).coerceAtLeast(1L)
    }

    /**
     * isInside and isOutside have the same body. Both are true when any rectangle covers the
     * point, so "outside" means lying within one of the outside_areas.
     */
    fun isInside(x: Double, y: Double, areas: List<Rect2D>): Boolean =
        areas.any { it.covers(x, y) }

    fun isOutside(x: Double, y: Double, areas: List<Rect2D>): Boolean =
        areas.any { it.covers(x, y) }

    /** 充电审批放行中（Redis 未过期） */
    fun hasChargeToken(robotId: Long): Boolean =
        RedisService.with_redis { it.get(chargeTokenKey(robotId)) } != null

    /** 出库审批放行中（Redis 未过期） */
    fun hasBackToken(robotId: Long): Boolean =
        RedisService.with_redis { it.get(backTokenKey(robotId)) } != null

    /**
     * The TTL is clamped to the Int range for setex, and the stored value is the rule's sceneid or
     * 0. ok is true only when the block itself returned true; any other result from with_redis is
     * logged as Redis being unavailable.
     */
    private fun issueChargeToken(robotId: Long, rule: Rule109ChargeAudit?) {
        // For example, 3000000000 s becomes 2147483647 s.
        val ttl = approvalTtlSeconds(rule).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val sceneId = rule?.ruleinfo?.sceneid ?: 0L
        val ok = RedisService.with_redis {
            it.setex(chargeTokenKey(robotId), sceneId.toString(), ttl)
            true
        } == true
        robotLog(
            robotId, ::issueChargeToken.name,
            if (ok) "sceneId=$sceneId ttl=${ttl}s" else "WARNING redis unavailable sceneId=$sceneId"
        )
    }

    /**
     * Mirrors issueChargeToken for the back key.
     */
    private fun issueBackToken(robotId: Long, rule: Rule109ChargeAudit?) {
        val ttl = approvalTtlSeconds(rule).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val sceneId = rule?.ruleinfo?.sceneid ?: 0L
        val ok = RedisService.with_redis {
            it.setex(backTokenKey(robotId), sceneId.toString(), ttl)
            true
        } == true
        robotLog(
            robotId, ::issueBackToken.name,
            if (ok) "sceneId=$sceneId ttl=${ttl}s" else "WARNING redis unavailable sceneId=$sceneId"
        )
    }

    /** 放行后立即销毁 Redis token，保证一次入库/出库只生效一次 */
    fun consumeChargeApproval(robotId: Long) {
        // The key is deleted whether it exists or not, and the log line is written either way.
        RedisService.with_redis { it.del(chargeTokenKey(robotId)) }
        robotLog(robotId, ::consumeChargeApproval.name, "redis-token-used-once")
    }

    fun consumeBackApproval(robotId: Long) {
        RedisService.with_redis { it.del(backTokenKey(robotId)) }
        robotLog(robotId, ::consumeBackApproval.name, "redis-token-used-once")
    }

    /**
     * DB「待审批」= request 晚于 approve（含 approve 为 NULL）。
     */
    private fun isRequestAwaitingApproval(requestTime: LocalDateTime?, approveTime: LocalDateTime?): Boolean {
        // Without a request nothing is pending, and a missing approval means pending. isBefore is
        // strict, so equal times count as approved.
        if (requestTime == null) return false
        if (approveTime == null) return true
        return approveTime.isBefore(requestTime)
    }

    /**
     * A live token also clears pending. A null record, or a robotId string that does not parse as
     * Long, yields false.
     */
    fun isPendingCharge(record: ChargeAuditRecord?): Boolean =
        isRequestAwaitingApproval(record?.requestChargeTime, record?.approveChargeTime)
            && record?.robotId?.toLongOrNull()?.let { !hasChargeToken(it) } == true

    fun isPendingBack(record: ChargeAuditRecord?): Boolean =
        isRequestAwaitingApproval(record?.requestBackTime, record?.approveBackTime)
            && record?.robotId?.toLongOrNull()?.let { !hasBackToken(it) } == true

    /**
     * 记录充电入库请求时刻（request_charge_time）。
     * 已待审批时只打一次日志、**不更新** request。
     */
    fun recordChargeRequest(robotId: Long) {
        // Load and touch are separate DAO calls.
        val record = IChargeAuditDAO.instance().load(robotId)
        // While the robot is pending, the first request time is kept, so approval is compared
        // against the earliest unanswered request.
        if (isPendingCharge(record)) {
            if (chargeSkipLogged.add(robotId)) {
                robotLog(robotId, ::recordChargeRequest.name, "skip: already pending")
            }
            return
        }
        // Clearing the flag lets the next pending period log its skip message again.
        chargeSkipLogged.remove(robotId)
        IChargeAuditDAO.instance().touchChargeRequest(robotId)
        robotLog(robotId, ::recordChargeRequest.name, "touch request_charge_time")
    }

    /**
     * Mirrors recordChargeRequest for back requests.
     */
    fun recordBackRequest(robotId: Long) {
        val record = IChargeAuditDAO.instance().load(robotId)
        if (isPendingBack(record)) {
            if (backSkipLogged.add(robotId)) {
                robotLog(robotId, ::recordBackRequest.name, "skip: already pending")
            }
            return
        }
        backSkipLogged.remove(robotId)
        IChargeAuditDAO.instance().touchBackRequest(robotId)
        robotLog(robotId, ::recordBackRequest.name, "touch request_back_time")
    }

    fun toDisplayMap(
        sceneId: Long,
        sceneName: String?,
        robotId: Long,
        robotName: String?,
    ): Map<String, Any?>? {
        // Returns null when RobotLsmService does not know the robot.
        val robot = RobotLsmService.get(robotId) ?: return null
        val record = IChargeAuditDAO.instance().load(robotId)
        val (pendingCharge, pendingBack) = resolveDisplayPending(robot, record)
        // The robot name falls back from a non-blank argument to robot.info.robotName and then to
        // the id text. Times are rendered with toString, or null.
        return mapOf(
            "sceneId" to sceneId,
            "sceneName" to sceneName,
            "robotId" to robotId,
            "robotName" to (robotName?.takeIf { it.isNotBlank() } ?: robot.info.robotName ?: robotId.toString()),
            "pendingCharge" to pendingCharge,
            "pendingBack" to pendingBack,
            "requestChargeTime" to record?.requestChargeTime?.toString(),
            "approveChargeTime" to record?.approveChargeTime?.toString(),
            "requestBackTime" to record?.requestBackTime?.toString(),
            "approveBackTime" to record?.approveBackTime?.toString(),
        )
    }

    /**
     * The robot is on a charging mission when its state reports charging or its current task uses
     * the charging model code.
     */
    fun isOnChargingMission(robot: SmartAgv2403): Boolean {
        if (robot.robotstate()?.charging() == true) return true
        val task = robot.task()
        return task.isnotempty() && task.modelCode == TaskModelCode.charging.code
    }

    /**
     * Only a non-empty task with the parking model code counts.
     */
    fun isOnParkingMission(robot: SmartAgv2403): Boolean {
        val task = robot.task()
        return task.isnotempty() && task.modelCode == TaskModelCode.parking.code
    }

    /** 展示用待审批状态：充电与出库同时待审批时只保留一项 */
    private fun resolveDisplayPending(
        robot: SmartAgv2403,
        record: ChargeAuditRecord?,
    ): Pair<Boolean, Boolean> {
        // A scene without Rule109 rules never shows anything as pending.
        if (!hasRule109(robot.info.sceneId)) return false to false
        // A pending record is shown only while the robot stands in a matching area.
        var pendingCharge = isPendingCharge(record) && matchForCharge(robot) != null
        var pendingBack = isPendingBack(record) && matchForBack(robot) != null
        // A charging mission clears both flags, and a parking mission clears only the back flag.
        if (isOnChargingMission(robot)) {
            pendingCharge = false
            pendingBack = false
        }
        if (isOnParkingMission(robot)) {
            pendingBack = false
        }
        if (pendingCharge && pendingBack) {
            // pendingCharge already required a charge match, so with an unchanged position this
            // keeps charge and drops back.
            if (matchForCharge(robot) != null) pendingBack = false else pendingCharge = false
        }
        return pendingCharge to pendingBack
    }

    /** 充电审批通过：写 DB + 写 Redis token TTL */
    fun approveCharge(sceneId: Long, robotId: Long) {
        // Throws IllegalArgumentException for a robot outside the scene and IllegalStateException
        // outside the areas; nothing is written in either case.
        val robot = assertRobotInScene(sceneId, robotId)
        val rule = matchForCharge(robot)
            ?: throw IllegalStateException("robot $robotId not inside any rule109 inside_areas in scene $sceneId")
        // The DB is written before Redis. tokenOk re-reads Redis, so the log shows whether the
        // token really exists.
        IChargeAuditDAO.instance().approveCharge(robotId)
        issueChargeToken(robotId, rule)
        chargeSkipLogged.remove(robotId)
        val tokenOk = hasChargeToken(robotId)
        robotLog(
            robotId, ::approveCharge.name,
            "sceneId=$sceneId ruleid=${ruleIdOf(rule)} ttl=${approvalTtlSeconds(rule)}s tokenIssued=$tokenOk",
        )
        // Calls LowPowerDetectLog.reset for this robot once the approval has been recorded.
        LowPowerDetectLog.reset(robot)
    }

    /** 停放后出库审批通过：写 DB + Redis token */
    fun approveBack(sceneId: Long, robotId: Long) {
        val robot = assertRobotInScene(sceneId, robotId)
        val rule = matchForBack(robot)
            ?: throw IllegalStateException("robot $robotId not outside any rule109 outside_areas in scene $sceneId")
        // Same order as approveCharge: DB first, then token, then a Redis re-read for the log.
        IChargeAuditDAO.instance().approveBack(robotId)
        issueBackToken(robotId, rule)
        backSkipLogged.remove(robotId)
        val tokenOk = hasBackToken(robotId)
        robotLog(
            robotId, ::approveBack.name,
            "sceneId=$sceneId ruleid=${ruleIdOf(rule)} ttl=${approvalTtlSeconds(rule)}s tokenIssued=$tokenOk",
        )
        // Hands the robot to AutoParkingHelper.prepIdleQueueForImmediateTimeout after the
        // approval.
        AutoParkingHelper.prepIdleQueueForImmediateTimeout(robot)
    }

    /**
     * Both the id and the scene must match the same robot.
     */
    private fun assertRobotInScene(sceneId: Long, robotId: Long): SmartAgv2403 {
        val robot = RobotLsmService.firstOrNull {
            it.robotId == robotId && it.info.sceneId == sceneId
        } ?: throw IllegalArgumentException("robot $robotId not in scene $sceneId")
        return robot
    }

    /**
     * 停放后出库审批：是否跳过点通过（不写 DB）。
     * null 表示需要审批；否则为跳过原因。
     */
    fun explainBackApprovalSkip(robot: SmartAgv2403, rule: Rule109ChargeAudit): String? {
        // The checks run in this order so Redis is queried only when the robot is inside an area.
        if (rule.outside_areas.isEmpty()) return "outside_areas empty"
        if (!isOutside(robot.posx(), robot.posy(), rule.outside_areas)) return "not outside outside_areas"
        if (hasBackToken(robot.robotId)) return SKIP_HAS_BACK_TOKEN
        return null
    }

    /**
     * 充电入库审批：是否跳过点通过（不写 DB）。
     * null 表示需要审批；否则为跳过原因。
     */
    fun explainChargeApprovalSkip(robot: SmartAgv2403, rule: Rule109ChargeAudit): String? {
        if (rule.inside_areas.isEmpty()) return "inside_areas empty"
        if (!isInside(robot.posx(), robot.posy(), rule.inside_areas)) return "not inside inside_areas"
        if (hasChargeToken(robot.robotId)) return SKIP_HAS_CHARGE_TOKEN
        return null
    }

    /** 跳过原因为已有 token 时顺带消费该 token */
    fun explainChargeApprovalSkipAndConsume(
        robot: SmartAgv2403,
        rule: Rule109ChargeAudit,
    ): String? {
        // The token is deleted only for the token reason, so it is spent exactly at the check that
        // lets the robot through.
        val skip = explainChargeApprovalSkip(robot, rule)
        if (skip == SKIP_HAS_CHARGE_TOKEN) consumeChargeApproval(robot.robotId)
        return skip
    }

    fun explainBackApprovalSkipAndConsume(
        robot: SmartAgv2403,
        rule: Rule109ChargeAudit,
    ): String? {
        // The back token is deleted only when the skip reason is SKIP_HAS_BACK_TOKEN.
        val skip = explainBackApprovalSkip(robot, rule)
        if (skip == SKIP_HAS_BACK_TOKEN) consumeBackApproval(robot.robotId)
        return skip
    }

    /** 判定是否需要点通过 */
    fun needsChargeApproval(robot: SmartAgv2403, rule: Rule109ChargeAudit): Boolean =
        explainChargeApprovalSkip(robot, rule) == null

    /**
     * Consumes nothing. It is true only when the robot is inside an outside_areas rectangle and
     * has no back token.
     */
    fun needsBackApproval(robot: SmartAgv2403, rule: Rule109ChargeAudit): Boolean =
        explainBackApprovalSkip(robot, rule) == null
}
