/*
 * Gates AGV chassis moves and rotations with per-scene controlled-zone rules: once run() has
 * hooked the before-move and before-rotate events, each handler checks whether the robot is about
 * to cross into or out of a rule zone. If it is, it posts a JSON request to the zone's partner
 * service and sets the event's cancelled flag when no grant comes back. The flow is handler →
 * tryGoingInside/tryLeavingOutside → isGoingInside/isLeavingOutside to find the crossing →
 * toRequest, which records the partner's answer. The answer goes into a per-robot response queue,
 * and only its latest entry is read back by isEnterRequestDone/isLeaveRequestDone. Three Guava
 * caches keyed by robot id hold bounded queues shared by all these methods, and the tail of the
 * cancel queue drives a cooldown that cancels repeat attempts without asking the partner again.
 */
package com.galsatec.agvserver.server.controlled_zone

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeChasRotateEvent
import com.galsatec.agvserver.server.httpclient.OkHttpClientFactory
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule115ControlledZone
import com.galsatec.common.json.GsonLib
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 多车多区域管控规则(Rule115)，规则有效范围 sceneid。
 * 底盘移动/旋转前，向区域的伙伴服务请求进入/离开区域，未获准时取消本次动作。
 */
object Rule115ControlledZoneService : Runnable {
    /**
     * Guards run() so the event hooks are installed at most once, even if run() is called
     * repeatedly or from several threads.
     */
    private val runflag = AtomicBoolean(false)

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * 区域管控请求所用的客户端：设置连接超时、读取超时、写入超时、调用超时，仅使用HTTP/1.1
     */
    private val okHttpClient by lazy {
        // Built on the first request. The partner call is synchronous inside the event handler, so
        // callTimeout bounds how long a move or rotation can be held up by one request.
        OkHttpClientFactory.newOkHttpClient()
            .newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()
    }

    override fun run() {
        // Any call after the first returns here, so neither handler is registered twice.
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        EventBusService.hook(BeforeChasMovingEvent::class, 115.0, ::onChasMoving)
        EventBusService.hook(BeforeChasRotateEvent::class, 115.0, ::onChasRotate)
    }

    /**
     * 记录对应agv的区域请求信息与响应信息，访问后7天过期
     */
    val requestcache: Cache<Long, SizeLimitedQueue<ZoneRequestLog>> = CacheBuilder.newBuilder()
        .expireAfterAccess(7L, TimeUnit.DAYS).build()
    /**
     * Only the newest entry of each robot's queue is ever consulted, by isEnterRequestDone and
     * isLeaveRequestDone.
     */
    val responsecache: Cache<Long, SizeLimitedQueue<ZoneResponseLog>> = CacheBuilder.newBuilder()
        .expireAfterAccess(7L, TimeUnit.DAYS).build()

    /**
     * 记录对应agv进出区域操作被取消的信息，冷却时间内再次进出同一区域时直接取消
     */
    val cancelcache: Cache<Long, SizeLimitedQueue<ZoneCancelLog>> = CacheBuilder.newBuilder()
        .expireAfterAccess(7L, TimeUnit.DAYS).build()

    fun log(robotId: Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotId, this.javaClass.simpleName, method, msg)
    }

    /**
     * Zone control is on for a scene as soon as at least one Rule115 entry exists for its scene
     * id.
     */
    fun enabledBySceneID(sceneid: Long): Boolean {
        val list = Rule115ControlledZone.cachedlist.bysceneid(sceneid)
        return list.isNotEmpty()
    }

    fun getRequestLogs(robotId: Long): SizeLimitedQueue<ZoneRequestLog> {
        // Cache.get runs the loader only when the robot has no entry, so the same queue (capacity
        // 32) is returned until seven days pass without access and it is evicted.
        return requestcache.get(robotId) { SizeLimitedQueue<ZoneRequestLog>(32) }
    }

    fun getResponseLogs(robotId: Long): SizeLimitedQueue<ZoneResponseLog> {
        return responsecache.get(robotId) { SizeLimitedQueue<ZoneResponseLog>(32) }
    }

    fun getCancelLogs(robotId: Long): SizeLimitedQueue<ZoneCancelLog> {
        return cancelcache.get(robotId) { SizeLimitedQueue<ZoneCancelLog>(32) }
    }

    fun cancelDuration(rule: Rule115ControlledZone): Duration {
        // A cooldownSeconds of 0 or less falls back to 5 seconds; for example 0 gives 5 s and 30
        // gives 30 s.
        return Duration.ofSeconds(if (rule.cooldownSeconds > 0L) rule.cooldownSeconds else 5L)
    }

    /**
     * 底盘移动前，检查是否进入或离开规则区域
     */
    fun onChasMoving(e: BeforeChasMovingEvent) {
        val robot = e.robot
        // With no rule for the scene the event is left untouched.
        if (!enabledBySceneID(e.robot.info.sceneId)) return//没有规则
        // The entering check runs first; when it handles the move, the leaving check is skipped.
        // Both checks require the current position to lie outside every zone.
        if (tryGoingInside(robot, e.dst) {
                e.cancelled = true
                //设置取消标志
            })
            return
        tryLeavingOutside(robot, e.dst) {
            e.cancelled = true
            //设置取消标志
        }
    }
    /**
     * 底盘旋转前，以下一个途经点检查是否进入规则区域
     */
    fun onChasRotate(e: BeforeChasRotateEvent) {
        val robot = e.robot
        if (!enabledBySceneID(robot.info.sceneId)) return//没有规则
        if (tryGoingInside(robot, robot.nextPassingPoint()) { e.cancelled = true }) return
    }

    /**
     * 从区域外进入区域时，按区域的进入策略请求进入，未获准时取消本次动作
     * return true表示目标点进入了规则区域（已处理），false表示不是进入区域
     */
    fun tryGoingInside(robot: SmartAgv2403, dst: PointModel, fnCancel: () -> Unit): Boolean {
        val hit = isGoingInside(robot, dst)
        if (!hit.flag) return false//不是进入区域
        val info = hit.info ?: return false
        val zoneId = info.zoneId
        tryGoingInsideLog(robot, "entering zone=${zoneId} policy=${info.zone.enterPolicy}")
        // Under NOTIFY a request is sent unless the latest response already grants entry to this
        // zone. The reply is never waited on and the move is never cancelled.
        if (info.zone.enterPolicy == Rule115ControlledZone.CrossPolicy.NOTIFY) {
            val reqflag = isEnterRequestDone(robot.robotId, getResponseLogs(robot.robotId).tail(), zoneId)
            if (!reqflag) toRequest(robot.robotId, info, ZoneAction.enter)//zone对应的enter请求
            return true//Notify is only asynchronous ,ignore response,running anyway
        }
        val log = getCancelLogs(robot.robotId).tail()
        // Only the most recent cancel log is examined. If entry to this zone was cancelled and
        // that log is still within the rule's cooldown (e.g. 5 s), the move is cancelled again
        // with no request. A later cancel for another zone or for a leave ends this cooldown
        // early.
        if (log != null && log.notexpired(cancelDuration(info.rule)) && log.zoneId == zoneId && log.action == ZoneAction.enter) { //还在取消冷却时间中
            fnCancel()//取消进入区域
            tryGoingInsideLog(robot, "just cancelled entering zone=${zoneId}")
            return true
        }
        // A granted, unexpired enter response for this same zone lets the move proceed without
        // contacting the partner again.
        val reqflag = isEnterRequestDone(robot.robotId, getResponseLogs(robot.robotId).tail(), zoneId)
        tryGoingInsideLog(robot, "isEnterRequestDone=${reqflag}")
        if (reqflag) return true//最新的响应已获准进入当前zone，不需要重新请求
        // toRequest pushes a response log only when the partner answers with success. Re-reading
        // the tail afterwards therefore tells whether a grant arrived; on any failure the tail is
        // still the earlier non-grant.
        toRequest(robot.robotId, info, ZoneAction.enter)//zone对应的enter请求
        val resdone = isEnterRequestDone(robot.robotId, getResponseLogs(robot.robotId).tail(), zoneId)
        if (!resdone) { //远端服务器断连或不满足本次Enter请求
            // Recording the cancel starts the cooldown checked above, so retries within it are
            // cancelled locally.
            getCancelLogs(robot.robotId).push(ZoneCancelLog(robot.robotId, zoneId, ZoneAction.enter))//记录本次取消
            fnCancel()//取消进入区域
            tryGoingInsideLog(robot, "cancelled=true")
        }
        return true
    }

    /**
     * 从区域内离开到区域外时，请求离开区域；非NOTIFY策略下未获准时取消本次动作
     * return true，表示leave操作已经执行，false表示不是离开区域
     */
    fun tryLeavingOutside(robot: SmartAgv2403, dst: PointModel, fnCancel: () -> Unit): Boolean {
        val hit = isLeavingOutside(robot, dst)
        if (!hit.flag) return false//不是离开区域
        val info = hit.info ?: return false
        val zoneId = info.zoneId
        tryLeavingOutsideLog(robot, "leaving zone=${zoneId} policy=${info.zone.leavePolicy}")
        // Unlike entering, the leave request is sent before the policy and cooldown checks. It
        // therefore goes out even under NOTIFY and even when the cooldown below cancels the move.
        toRequest(robot.robotId, info, ZoneAction.leave)//zone对应的leave请求
        if (info.zone.leavePolicy == Rule115ControlledZone.CrossPolicy.NOTIFY) return true//只通知，不等待结果
        val log = getCancelLogs(robot.robotId).tail()
        if (log != null && log.notexpired(cancelDuration(info.rule)) && log.zoneId == zoneId && log.action == ZoneAction.leave) { //还在取消冷却时间中
            fnCancel()//取消离开区域
            tryLeavingOutsideLog(robot, "just cancelled leaving zone=${zoneId}")
            return true
        }
        // Reads the response the request above just pushed, if the partner returned one with
        // success.
        val reqflag = isLeaveRequestDone(
            robot.robotId, getResponseLogs(robot.robotId).tail(),
            zoneId
        )
        if (!reqflag) { //远端服务器断连或不满足本次leave请求
            getCancelLogs(robot.robotId).push(ZoneCancelLog(robot.robotId, zoneId, ZoneAction.leave))
            fnCancel()//取消离开区域
            tryLeavingOutsideLog(robot, "cancelled=true")
        }
        return true
    }

    /**
     * 当前位置不在任何规则区域内、目标点在规则区域内时，返回目标点所在的区域，否则返回ZoneHit.FALSE
     */
    fun isGoingInside(robot: SmartAgv2403, dst: PointModel): ZoneHit {
        val scene = robot.scenemodel()
        // A robot with no position is treated as standing at gEmptyPoint and is looked up in the
        // zones like any other point.
        val pos = robot.pos() ?: PointModel.gEmptyPoint
        // hit gives the zone containing the point, or null when the point is in no zone.
        val posHit = Rule115ControlledZone.hit(scene.sceneid, pos.x, pos.y)
        // Standing inside any zone means this is not treated as entering, even when dst lies in a
        // different zone.
        if (posHit != null) return ZoneHit.FALSE
        val dstHit = Rule115ControlledZone.hit(scene.sceneid, dst.x, dst.y)
        if (dstHit == null) return ZoneHit.FALSE
        return ZoneHit.trueOf(dstHit)
    }

    /**
     * 当前位置不在规则区域内、最后一次移动命令时的位置在规则区域内、且目标点不在规则区域内时，
     * 返回出发点所在的区域，否则返回ZoneHit.FALSE
     */
    fun isLeavingOutside(robot: SmartAgv2403, dst: PointModel): ZoneHit {
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: PointModel.gEmptyPoint
        val posHit = Rule115ControlledZone.hit(scene.sceneid, pos.x, pos.y)
        if (posHit != null) return ZoneHit.FALSE
        // Keeps only chassis and side forward/backward commands, so the last entry is the most
        // recent movement command and its recorded state gives where that move began.
        val logs = robot.historycmdlist().filter { log ->
            log.cmd is ChasForwardCmd || log.cmd is ChasBackwardCmd ||
                log.cmd is SideForwardCmd || log.cmd is SideBackwardCmd
        }      //正序
        val log = logs.lastOrNull() ?: return ZoneHit.FALSE
        //没有移动命令时，不视为离开区域
        val from =
            scene.pointOf(log.state.posX, log.state.posY) ?: return ZoneHit.FALSE
        //出发位置在场景中没有对应点位时，不视为离开区域
        val fromInfo = Rule115ControlledZone.hit(scene.sceneid, from.x, from.y) ?: return ZoneHit.FALSE
        val dstHit = Rule115ControlledZone.hit(scene.sceneid, dst.x, dst.y)
        // A destination still inside a zone is not a departure.
        if (dstHit != null) return ZoneHit.FALSE//目标点仍在区域内
        return ZoneHit.trueOf(fromInfo)
    }

    /**
     * 最新的ZoneResponseLog未过期，且是当前zone的enter请求获准(granted)时返回true
     */
    fun isEnterRequestDone(robotId: Long, log: ZoneResponseLog?, zoneId: String): Boolean {
        // Only the latest log counts: an older grant followed by any other response no longer
        // qualifies.
        if (log == null || log.expired()) return false
        if (log.zoneId != zoneId) return false
        if (log.action != ZoneAction.enter) return false
        return log.status == ZoneStatus.granted
    }

    /**
     * Same checks as isEnterRequestDone, but matching a granted leave for the zone.
     */
    fun isLeaveRequestDone(robotId: Long, log: ZoneResponseLog?, zoneId: String): Boolean {
        if (log == null || log.expired()) return false
        if (log.zoneId != zoneId) return false
        if (log.action != ZoneAction.leave) return false
        return log.status == ZoneStatus.granted
    }

    fun toRequest(robotId: Long, info: Rule115ControlledZone.ZoneInfo, action: ZoneAction) {
        val partner = info.partner
        if (partner == null) {
            toRequestLog(robotId, info, action, "WARNING partner null")
            return
        }
        // A leave uses leaveapi and falls back to enterapi when that is null; any other action
        // uses enterapi.
        val api = when (action) {
            ZoneAction.enter -> partner.enterapi
            ZoneAction.leave -> partner.leaveapi ?: partner.enterapi
            else -> partner.enterapi
        }

        // With no usable host or api, nothing is sent and no response is recorded, so non-NOTIFY
        // callers cancel the move.
        if (partner.host.isNullOrBlank() || api.isNullOrBlank()) {
            toRequestLog(robotId, info, action, "WARNING host/api blank")
            return
        }
        //请求-响应
        val valuemap = mapOf(
            "robotId" to robotId,
            "zoneId" to info.zoneId,
            "action" to action.name
        )
        val url = "http://${partner.host}:${partner.port}${api}"
        toRequestLog(robotId, info, action, "url=${url}")
        // Network, timeout and JSON errors are caught and only logged, leaving the response queue
        // unchanged. The return inside this inline lambda exits toRequest itself.
        kotlin.runCatching {
            // The request is logged before the call, so it is recorded even when the call then
            // fails.
            getRequestLogs(robotId).push(ZoneRequestLog(robotId, info.zoneId, action))
            val responseBody = executeRequest(url, valuemap)
            toRequestLog(robotId, info, action, "response.body=${responseBody}")
            if (responseBody.isNullOrBlank()) {
                toRequestLog(robotId, info, action, "WARNING body.isNullOrBlank")
                return
            }
            val response = GsonLib.toObject(responseBody, ZoneResponseBody::class.java)
            val result = response.result
            // A reply with success=false adds no response log, so the caller sees the previous
            // tail.
            if (response.success) {
                getResponseLogs(robotId).push(
                    ZoneResponseLog(robotId, info.zoneId, action, ZoneStatus.of(result?.status))
                )
            } else {
                toRequestLog(robotId, info, action, "WARNING response.success=false")
            }
        }.onFailure { e ->
            toRequestLog(robotId, info, action, "WARNING ${e.message}")
        }
    }

    /**
     * 以JSON POST请求url，HTTP失败时记录日志并返回null
     */
    private fun executeRequest(url: String, valuemap: Map<String, Any>): String? {
        // The body is a JSON object with robotId, zoneId and the action name.
        val requestBody = GsonLib.toJson(valuemap)
        val request = Request.Builder()
            .url(url)
            .post(requestBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // use closes the response on every path, including the early null return.
        return okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The robot id is taken back from the map for logging, and is -1 when it is
                // missing or not a Long.
                val robotId = valuemap["robotId"] as? Long ?: -1L
                // Reading the error body is wrapped so that a failure there still lets the HTTP
                // failure be logged.
                val responseBody = runCatching { response.body?.string() }.getOrNull()
                log(
                    robotId, "executeRequest HTTP FAIL",
                    "url=$url method=${request.method} code=${response.code} message=${response.message} reqHeaders=${request.headers} requestBody=$requestBody responseBody=$responseBody"
                )
                return null
            }
            // A missing body yields null, which toRequest handles the same way as a blank body.
            response.body?.string()
        }
    }

    private fun tryGoingInsideLog(robot: SmartAgv2403, msg: Any) {
        log(robot.robotId, "tryGoingInside", msg)
    }

    private fun tryLeavingOutsideLog(robot: SmartAgv2403, msg: Any) {
        log(robot.robotId, "tryLeavingOutside", msg)
    }

    private fun toRequestLog(robotId: Long, info: Rule115ControlledZone.ZoneInfo, action: ZoneAction, msg: Any) {
        log(robotId, "toRequest robotId=${robotId} zone=${info.zoneId} action=${action}", msg)
    }

    /**
     * Pairs the crossing flag with the zone involved. FALSE is one shared instance without info,
     * and trueOf always supplies the info.
     */
    data class ZoneHit(val flag: Boolean, val info: Rule115ControlledZone.ZoneInfo? = null) {
        companion object {
            val FALSE = ZoneHit(false)
            fun trueOf(info: Rule115ControlledZone.ZoneInfo): ZoneHit {
                return ZoneHit(true, info)
            }
        }
    }
}
