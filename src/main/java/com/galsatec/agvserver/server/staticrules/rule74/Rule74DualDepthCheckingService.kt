/*
 * Adds a dual-depth check to the AGV swap-order flow. Before a robot takes, picks or puts at a
 * deep inner cell, it asks whether the matching outer cell holds a box, using either a WMS over
 * HTTP or a local cache. If the outer cell is occupied, it cancels the current action and inserts
 * an outer-box adjustment record for the same task. The query is asynchronous, so per-robot
 * request and response logs carry the state between repeated event firings: each firing either
 * waits, handles the newest response once (claimed through an atomic handle flag), lets the action
 * pass, or sends a new request. After an outer box is put back into an inner cell, the WMS is told
 * to relocate it, with retries. run must be called first to install the event hooks.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.alertcenter.planning.ErrorEntryState
import com.galsatec.agvserver.server.alertcenter.planning.PlanningErrorCollectService
import com.galsatec.agvserver.server.alertcenter.planning.PlanningErrors
import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import com.galsatec.agvserver.server.event.BeforeAcceptIOSwapBoxEvent
import com.galsatec.agvserver.server.event.BeforeApplyRule41Event
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.ioswap.event.IOSwapAppendBoxEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePickingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeTakingEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.magic.RestfulHelper
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rgs.shensi.RGSTokenService
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.agvserver.server.spring.ContextService
import com.galsatec.agvserver.server.staticrules.rules.Rule74DualDepthChecking
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.isJson
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.jdbc.support.GeneratedKeyHolder

//双深货位检查：取放内格前查询外格料箱，有货时插入外格调整任务
object Rule74DualDepthCheckingService : Runnable {

    /**
     * Set on the first run call; any later run call returns before hooking the events again.
     */
    private val runflag = AtomicBoolean(false)
    //外格料箱缓存
    val gOuterBoxCache : Cache<String, OuterBox> = CacheBuilder.newBuilder().expireAfterWrite(3, TimeUnit.DAYS).build()
    //插入的外格料箱日志
    val gInsertLogs : Cache<Long, SizeLimitedQueue<IOSwapBox>> = CacheBuilder.newBuilder().expireAfterWrite(3, TimeUnit.DAYS).build()

    /**
     * Keys are "robotId:codeLine". An entry lives for 10 seconds, and while it exists
     * toAlertBlocked sends nothing for that key.
     */
    private val alert_throttle : Cache<String, Boolean> = CacheBuilder.newBuilder()
        .expireAfterWrite(10, TimeUnit.SECONDS)
        .build()

    /**
     * Falls back to "unknown" when the chosen alias is null. srcflag true reads the source alias,
     * false reads the destination alias.
     */
    fun cellaliasOf(box: IOSwapBox, srcflag: Boolean) = (if (srcflag) box.srcalias else box.dstalias) ?: "unknown"

    /**
     * 双深外格查询/回填通知受阻时发出实时告警，同车同代码行10秒内只发一次。
     */
    fun toAlertBlocked(robot: SmartAgv2403, codeLine: Int, message: String) {
        // The same robot can still alert within the window through a different codeLine value,
        // because the key includes it.
        val throttle_key = "${robot.robotId}:${codeLine}"
        // putIfAbsent is atomic, so only the first caller in the 10-second window sees null and
        // raises the alert; concurrent callers return here.
        if (alert_throttle.asMap().putIfAbsent(throttle_key, true) != null) return
        EventBusService.raise(
            LiveAlertMsg(
                codeFile = Rule74DualDepthCheckingService::class.java.simpleName,
                codeLine = codeLine,
                message = "${robot.robotId}号车 $message",
                robotId = robot.robotId,
                sceneId = robot.info.sceneId,
                expireSeconds = 30,
            )
        )
    }

    /**
     * Raise and close both build their entry through this function with the same robot text, so
     * each close call targets the same error kind that the matching raise opened.
     */
    private fun dualDepthQueryError(robot: SmartAgv2403) =
        ErrorEntryState(PlanningErrors.DualDepthOuterQueryError, "${robot.robotId}号车 ")

    private fun dualDepthBackfillError(robot: SmartAgv2403) =
        ErrorEntryState(PlanningErrors.DualDepthBackfillNotifyError, "${robot.robotId}号车 ")

    /** 上游外格服务短暂不可用（连不上/超时），可等待后重试 */
    fun isTransientOuterQueryFailure(message: String?): Boolean {
        // A null message becomes empty, and an empty message counts as transient. For example, an
        // exception thrown without a message is treated as a short outage rather than a hard
        // failure.
        val m = (message ?: "").lowercase()
        if (m.isEmpty()) return true
        // Substring checks on the lowercased text. For example, "Connection refused: connect"
        // matches and counts as transient, "response.code=500 INTERNAL_SERVER_ERROR" matches the
        // prefix test, and "invalid response body" matches nothing, so toQueryOuterBox treats it
        // as a hard failure.
        return m.contains("timed out") ||
            m.contains("timeout") ||
            m.contains("connection") ||
            m.contains("connect") ||
            m.contains("unreachable") ||
            m.contains("connection reset") ||
            m.contains("socket") ||
            m.contains("network") ||
            m.contains("i/o error") ||
            m.contains("failed to connect") ||
            m.contains("connection refused") ||
            m.startsWith("response.code=")
    }

    /**
     * Raising does two things: it sends a throttled live alert and opens the planning error. The
     * close functions only close the planning error and send no alert.
     */
    fun raiseDualDepthBlocked(robot: SmartAgv2403, codeLine: Int, message: String) {
        toAlertBlocked(robot, codeLine, message)
        PlanningErrorCollectService.toInsertOrCloseAlertEvent(robot.robotId, false, dualDepthQueryError(robot))
    }

    fun closeDualDepthBlocked(robot: SmartAgv2403) {
        PlanningErrorCollectService.toInsertOrCloseAlertEvent(robot.robotId, true, dualDepthQueryError(robot))
    }

    fun raiseDualDepthBackfillBlocked(robot: SmartAgv2403, codeLine: Int, message: String) {
        toAlertBlocked(robot, codeLine, message)
        PlanningErrorCollectService.toInsertOrCloseAlertEvent(robot.robotId, false, dualDepthBackfillError(robot))
    }

    fun closeDualDepthBackfillBlocked(robot: SmartAgv2403) {
        PlanningErrorCollectService.toInsertOrCloseAlertEvent(robot.robotId, true, dualDepthBackfillError(robot))
    }

    //每车保留的日志条数
    const val gMaxLogs = 16
    //请求日志
    private val request_cache : Cache<Long, SizeLimitedQueue<RequestLog>> = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS)
        .build()
    //响应日志
    private val response_cache : Cache<Long, SizeLimitedQueue<ResponseLog>> = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS)
        .build()

    /**
     * Writes to the Influx robot table, tagged with this class name and the given method label;
     * msg defaults to "called".
     */
    fun log(robotid: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, this.javaClass.simpleName, method, msg)
    }

    /**
     * Forwards to EventHelper with this object as the sender.
     */
    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)
    //请求日志
    fun getRequestLogs(robotid: Long) : SizeLimitedQueue<RequestLog> =
        request_cache.get(robotid) { SizeLimitedQueue<RequestLog>(gMaxLogs) }
    //响应日志
    fun getResponseLogs(robotid: Long) : SizeLimitedQueue<ResponseLog> =
        response_cache.get(robotid) { SizeLimitedQueue<ResponseLog>(gMaxLogs) }
    //插入日志
    fun getInsertLogs(robotid: Long) : SizeLimitedQueue<IOSwapBox> =
        gInsertLogs.get(robotid) { SizeLimitedQueue<IOSwapBox>(gMaxLogs) }

    /**
     * Registers the handlers for the six events on the event bus. Until this runs, none of the
     * checks take effect.
     */
    override fun run() {
        // compareAndSet lets exactly one caller past, even if several threads call run at once.
        if (!runflag.compareAndSet(false, true)) return
        EventBusService.hook(IOSwapBeforeTakingEvent::class) { e -> onBeforeTaking(e) }
        EventBusService.hook(IOSwapBeforePickingEvent::class) { e -> onBeforePicking(e) }
        EventBusService.hook(IOSwapBeforePuttingEvent::class) { e -> onBeforePutting(e) }
        EventBusService.hook(AfterPuttingBoxEvent::class) { e -> onAfterPutting(e) }
        EventBusService.hook(BeforeApplyRule41Event::class) { e -> onBeforeRule41(e) }
        EventBusService.hook(BeforeAcceptIOSwapBoxEvent::class) { e -> onBeforeAcceptBox(e) }
    }

    //车上有本规则插入的中转料箱时 不应用规则41
    fun onBeforeRule41(e: BeforeApplyRule41Event) {
        // Cancels rule 41 as soon as any non-blank stack slot holds a box this rule inserted for
        // the current task. The first match sets the reason and the scan stops.
        val robot = e.robot
        val stackList = robot.robotstate().stacklist()
        for (boxCode in stackList) {
            if (boxCode.isNullOrBlank()) continue
            if (isTempBox(robot, boxCode)) {
                e.cancelled = true
                e.reason = "车上有中转料箱 $boxCode"
                return
            }
        }
    }

    /**
     * Returns false for scenes with no rule74 configuration, whatever the insert log holds.
     * Otherwise a box counts as temp only if an insert-log entry has both the robot's current task
     * id and this box code.
     */
    fun isTempBox(robot: SmartAgv2403, boxCode: String) : Boolean {
        val scene = robot.scenemodel()
        val rules = Rule74DualDepthChecking.cachedlist.bysceneid(scene.sceneid)
        if (rules.isEmpty()) return false
        val taskid = robot.taskid()
        val insertlogs = getInsertLogs(robot.robotId)
        return insertlogs.any { it.taskid == taskid && it.boxcode == boxCode }
    }

    /** 外格调整任务是否仍未完成 */
    fun isOpenOuterAdjust(outer: IOSwapBox) = IOBoxStatus.notdone(outer.statusflag)

    //取内格时 同任务内已有未完成的外格调整箱
    fun findExistingOuterAdjustOfTake(boxlist: List<IOSwapBox>, inner: IOSwapBox) : IOSwapBox? {
        // Finds an open adjustment for the same task, excluding the inner box itself. The
        // candidate must pass the IOSwapOrderExecutor adjustment check and be the outer box for
        // taking this inner box. The first match in list order wins.
        return boxlist.firstOrNull { outer ->
            outer.itemid != inner.itemid &&
                outer.taskid == inner.taskid &&
                isOpenOuterAdjust(outer) &&
                IOSwapOrderExecutor.isInsideAdjustOuterBox(outer, boxlist) &&
                IOSwapOrderExecutor.isOuterWhenTakingInner(outer, inner)
        }
    }

    /**
     * Same as the take variant, but the final check uses the putting relation between outer and
     * inner box.
     */
    fun findExistingOuterAdjustOfPut(boxlist: List<IOSwapBox>, inner: IOSwapBox) : IOSwapBox? {
        return boxlist.firstOrNull { outer ->
            outer.itemid != inner.itemid &&
                outer.taskid == inner.taskid &&
                isOpenOuterAdjust(outer) &&
                IOSwapOrderExecutor.isInsideAdjustOuterBox(outer, boxlist) &&
                IOSwapOrderExecutor.isOuterWhenPuttingInner(outer, inner)
        }
    }

    /**
     * Decides whether a logged request belongs to the current query. Task, box id, source cell id
     * and the alias all have to agree, so a take query and a put query for the same box do not
     * match when their source and destination aliases differ.
     */
    fun isSameSideQuery(r: RequestLog, box: IOSwapBox, cellalias: String) =
        r.box.taskid == box.taskid &&
            r.box.boxid() == box.boxid() &&
            r.box.srccellid == box.srccellid &&
            r.cellalias == cellalias

    /** 同库位同层的深外格已有未完成的外格调整任务时，跳过重复插入 */
    fun findExistingOuterAdjustOfSlot(boxlist: List<IOSwapBox>, outer: IOSwapBox) : IOSwapBox? {
        // Looks for another open adjustment in the same task whose source is an outer cell at the
        // same point, shelf direction and height. toInsertOuterBox uses it to reuse an existing
        // record instead of inserting a second one for that slot.
        return boxlist.firstOrNull { it ->
            it.itemid != outer.itemid &&
                it.taskid == outer.taskid &&
                isOpenOuterAdjust(it) &&
                it.srcdepth == DualDepthFlag.Outer.code &&
                it.srcpointid == outer.srcpointid &&
                it.srcshelfdir == outer.srcshelfdir &&
                IOSwapOrderExecutor.isSameHeight(it.srcheight, outer.srcheight)
        }
    }

    //开始拣货
    fun onBeforeTaking(e: IOSwapBeforeTakingEvent) {
        //事件被取消
        if (e.cancelled) return
        // Taking checks the source side (srcflag true). The fncancel callback writes straight into
        // the event's cancelled flag, which is how later steps hold or release this take.
        toQueryOuterBox(RequestContext(e.robot, e.boxlist, e.box, true, "taking", { e.cancelled = it }))
    }

    /**
     * Runs on every firing of the take, pick and put events, so one action may pass through here
     * many times while a query is in flight. Each call ends in one of these outcomes: no check
     * needed, wait with the action cancelled, handle the newest matching response, let the action
     * proceed, or log and send a new request. The order matters: the response checks come before
     * the in-flight request check, which comes before sending.
     */
    fun toQueryOuterBox(context: RequestContext) {
        val robot = context.robot
        val box = context.box
        val scene = robot.scenemodel()
        val srcflag = context.srcflag
        toQueryOuterBox_log(context, "srcflag=$srcflag boxlist=${context.boxlist.map{it.boxid()}}")

        //本规则插入的外格中转箱不再查询
        val boxcode = box.boxcode
        // Boxes that this rule inserted itself are never queried again, which keeps the check from
        // recursing on its own outer boxes.
        if (!boxcode.isNullOrBlank() && isTempBox(robot, boxcode)) {
            toQueryOuterBox_log(context, "return rule74 temp outer box, skip query")
            return
        }
        if (context.srcflag) {
            //取外格无需查询
            if (box.srcdepth == DualDepthFlag.Outer.code) {
                closeDualDepthBlocked(robot)
                return
            }
            //同库位同层的外格箱已在箱单中且未放下
            val boxS = context.boxlist.firstOrNull {
                it.itemid != box.itemid &&
                it.srcpointid == box.srcpointid &&
                it.srcshelfdir == box.srcshelfdir &&
                it.srcdepth == DualDepthFlag.Outer.code &&
                IOSwapOrderExecutor.isSameHeight(it.srcheight, box.srcheight) &&
                !IOSwapOrderExecutor.hasputted(robot, it)
            }
            if (boxS != null) {
                closeDualDepthBlocked(robot)
                toQueryOuterBox_log(context, "return outer box already in boxlist: ${boxS.boxid()}")
                return
            }
        }
        else {
            //放外格无需查询
            if (box.dstdepth == DualDepthFlag.Outer.code) {
                closeDualDepthBlocked(robot)
                return
            }
            //放内格 已有关联外格调整任务时不再查询上游
            if (box.dstdepth == DualDepthFlag.Inner.code && findExistingOuterAdjustOfPut(context.boxlist, box) != null) {
                closeDualDepthBlocked(robot)
                // The lookup runs a second time only to put the box id into the log.
                toQueryOuterBox_log(context, "return outer adjust already exists for inner put/pick: ${findExistingOuterAdjustOfPut(context.boxlist, box)?.boxid()}")
                return
            }
            //同库位同层的外格箱已在箱单中且未放下
            val boxS = context.boxlist.firstOrNull {
                it.itemid != box.itemid &&
                it.dstpointid == box.dstpointid &&
                it.dstshelfdir == box.dstshelfdir &&
                it.dstdepth == DualDepthFlag.Outer.code &&
                IOSwapOrderExecutor.isSameHeight(it.dstheight, box.dstheight) &&
                !IOSwapOrderExecutor.hasputted(robot, it)
            }
            if (boxS != null) {
                closeDualDepthBlocked(robot)
                toQueryOuterBox_log(context, "return outer box already in boxlist: ${boxS.boxid()}")
                return
            }
        }
        // Only the first rule configured for the scene is used.
        val checking = Rule74DualDepthChecking.cachedlist.bysceneid(scene.sceneid).firstOrNull()
        if (checking == null) {
            //规则不存在 不阻断
            toQueryOuterBox_log(context, "WARNING rule74 not found")
            // Without a rule the action is neither cancelled nor alerted, so it goes ahead
            // unchecked.
            return
        }
        val rule = checking
        if (context.srcflag) {
            toQueryOuterBox_log(context, "box=${box.boxid()} src=${box.srcalias} depth=${box.srcdepth}")
        }
        else {
            toQueryOuterBox_log(context, "box=${box.boxid()} dst=${box.dstalias} depth=${box.dstdepth}")
        }
        // The alias is both the LocationCode sent upstream and part of the request-matching key.
        // Source alias for take, destination alias for pick and put.
        val cellalias = if (context.srcflag) box.srcalias ?: "invalid-cell-alias" else box.dstalias ?: "invalid-cell-alias"
        // One 10-second window serves two purposes: how long a successful response stays usable,
        // and how long a sent request counts as still pending.
        val gRequestTimeout = Duration.ofSeconds(10)
        //最新的相应日志
        val reslogs = getResponseLogs(robot.robotId)
        // Only the most recent response is considered, and only if it answers the same query as
        // the current box.
        val lastres = reslogs.tail()
        if (lastres != null && lastres.request != null && toQueryOuterBox_sameSideQuery(box, cellalias, lastres.request!!)) {
            if (lastres.success) {
                //请求超时 允许继续请求
                if (!lastres.expired(gRequestTimeout)) {
                    when (lastres.handleflag.get()) {
                        HandleStatus.Waiting.code -> {
                            // The Waiting-to-Doing compare-and-set ensures a response is handled
                            // by one caller only. A caller that loses the race matches no branch
                            // and falls through to the request checks below.
                            if (lastres.handleflag.compareAndSet(HandleStatus.Waiting.code, HandleStatus.Doing.code)) {
                                handleOuterBoxResponse(robot, lastres, context.srcflag, context.fncancel)
                                return
                            }
                        }
                        // Another caller is still processing this response, so this action is held
                        // until that caller finishes.
                        HandleStatus.Doing.code -> {
                            //取消本次拣货
                            context.fncancel(true)
                            toQueryOuterBox_log(context, "WARNING doing response")
                            return
                        }
                        // A failed handling keeps the action blocked and re-alerts, throttled, on
                        // each call until the response is older than 10 seconds. After that the
                        // call falls through and queries again.
                        HandleStatus.Failed.code -> {
                            context.fncancel(true)
                            raiseDualDepthBlocked(
                                robot = robot,
                                codeLine = 302,
                                message = "双深外格查询结果处理失败 箱${box.boxcode} 库位${cellaliasOf(box, context.srcflag)}: ${(lastres.message ?: "unknown")}，已暂停取放"
                            )
                            toQueryOuterBox_log(context, "WARNING failed handling response")
                            return
                        }
                        HandleStatus.Done.code -> {
                            //响应已处理完成 放行本次拣货
                            context.fncancel(false)
                            closeDualDepthBlocked(robot)
                            toQueryOuterBox_log(context, "return response done")
                            return
                        }
                    }
                }
            }
            else {
                //上次查询失败 暂停取放货
                context.fncancel(true)
                val transientOuterQueryFailure = isTransientOuterQueryFailure(lastres.message)
                // A non-transient failure returns here on every call, so no new request is sent
                // for this query while this response stays the newest one for the robot.
                if (!transientOuterQueryFailure) {
                    raiseDualDepthBlocked(
                        robot = robot,
                        codeLine = 314,
                        message = "双深外格查询失败 箱${box.boxcode} 库位${cellaliasOf(box, context.srcflag)}: ${(lastres.message ?: "unknown")}，已暂停取放"
                    )
                    toQueryOuterBox_log(context, "WARNING last response failed hard msg=${lastres.message}")
                    return
                }
                // Transient failures wait quietly for 10 seconds. For example, with a "timeout"
                // response at t=0, a call at t=4s only returns, while a call at t=11s alerts and
                // then sends a new request.
                if (!lastres.expired(gRequestTimeout)) {
                    toQueryOuterBox_log(context, "return waiting transient fail cool-down msg=${lastres.message}")
                    return
                }
                raiseDualDepthBlocked(
                    robot = robot,
                    codeLine = 315,
                    message = "双深外格查询超时失败 箱${box.boxcode} 库位${cellaliasOf(box, context.srcflag)}: ${(lastres.message ?: "unknown")}，已暂停取放"
                )
                toQueryOuterBox_log(context, "WARNING last response failed after timeout msg=${lastres.message}")
            }
        }
        val reqlogs = getRequestLogs(robot.robotId)
        val log = reqlogs.tail()
        // A matching request younger than 10 seconds with no response newer than it is still in
        // flight, so the action waits instead of sending a duplicate.
        if (log != null && !log.expired(gRequestTimeout) && toQueryOuterBox_sameSideQuery(box, cellalias, log)) {
            // timenanos ordering shows whether the newest response came after this request. A null
            // response means nothing has come back yet.
            if (lastres == null || lastres.timenanos < log.timenanos) {
                //同一查询仍在等待响应 取消本次拣货
                context.fncancel(true)
                toQueryOuterBox_log(context, "return waiting rgs response")
                return
            }
        }
        // The action is always held while a new query is sent. It can only proceed on a later call
        // that finds the response.
        context.fncancel(true)
        //新的日志
        val request = RequestLog(robot.robotId, box, cellalias)
        //请求外层料箱
        getRequestLogs(robot.robotId).push(request)
        // Localhost mode answers synchronously from gOuterBoxCache instead of calling a remote
        // service.
        if (rule.isLocalhost()) {
            toQueryOuterBox_log(context, "rule.localhost == true")
            //用本地缓存的外格信息生成响应
            handleLocalRequest(context, request)
        }
        else {
            // A missing server entry leaves the action cancelled and the pushed request
            // unanswered. Later calls therefore wait 10 seconds and then try again.
            val server = getWmsServerInfo(rule)
            if (server == null) {
                //无服务 阻断
                toQueryOuterBox_log(context, "WARNING none server info: ${rule.wmsname}")
                raiseDualDepthBlocked(
                    robot = robot,
                    codeLine = 316,
                    message = "双深外格查询未发出 箱${box.boxcode} 库位${cellaliasOf(box, context.srcflag)}: 未找到服务 ${rule.wmsname}，已暂停取放"
                )
                return
            }
            toQueryOuterBox_log(context, "rule.wms=${rule.wmsname}@${server.httphost}${server.httpport}${rule.wmsapi}")
            // The answer arrives asynchronously as a pushed response log, which a later
            // toQueryOuterBox call picks up.
            toQueryRGSAsync(robot, server, rule, request, context.cause)
        }
    }

    /**
     * Builds the response locally, timestamped 10 ms after the request so the newer-than check in
     * toQueryOuterBox sees it as answering that request. It starts in Waiting so the next event
     * call handles it.
     */
    fun handleLocalRequest(context: RequestContext, request: RequestLog) {
        val robot = context.robot
        val scene = context.robot.scenemodel()
        val box = request.box
        // The key comes from the box, and a missing entry behaves like an empty outer cell.
        val outerbox = gOuterBoxCache.getIfPresent(OuterBox.keyOf(box))
        val log = ResponseLog()
        log.request = request
        log.timenanos = request.timenanos + TimeUnit.MILLISECONDS.toNanos(10)
        log.success = true
        log.message = "rule74.localhost"
        log.handleflag.set(HandleStatus.Waiting.code)
        val result = ResponseLog.Result()
        // On the take side, a cached source outer box code means the outer cell is occupied; its
        // alias is resolved from the scene.
        if (context.srcflag) {
            val srcOuterBox = outerbox?.srcOuterBox
            if (!srcOuterBox.isNullOrBlank()) {
                result.hasContainer = true
                result.containerCode = srcOuterBox
                val src_cell = scene.cellof(box.srccellid, box.srcalias)
                if (src_cell == null) {
                    handleLocalRequest_log(context, "WARNING src cell ${box.srccellid}:${box.srcalias} not found")
                    // Returning without pushing a response leaves the request unanswered. The next
                    // calls wait until it is 10 seconds old and then repeat the same lookup.
                    return
                }
                val src_outer_cell = scene.getOuterCell(src_cell.cellid)
                result.locationCode = src_outer_cell?.aliasname
                // A null alias means the scene has no outer cell for this cell, for example when
                // the source cell is not a deep cell.
                if (result.locationCode == null) {
                    //src_cell 不是深格
                    handleLocalRequest_log(context, "WARNING outer cell of src ${box.srccellid}:${box.srcalias} not found")
                    return
                }
                //推送响应日志
                log.result = result
                getResponseLogs(robot.robotId).push(log)
                return
            }
        }
        // For pick and put, the destination outer box code is checked the same way.
        if (!context.srcflag) {
            val dstOuterBox = outerbox?.dstOuterBox
            if (!dstOuterBox.isNullOrBlank()) {
                result.hasContainer = true
                result.containerCode = dstOuterBox
                val dst_cell = scene.cellof(box.dstcellid, box.dstalias)
                if (dst_cell == null) {
                    handleLocalRequest_log(context, "WARNING dst cell ${box.dstcellid}:${box.dstalias} not found")
                    return
                }
                val dst_outer_cell = scene.getOuterCell(dst_cell.cellid)
                result.locationCode = dst_outer_cell?.aliasname
                if (result.locationCode == null) {
                    //dst_cell 不是深格
                    handleLocalRequest_log(context, "WARNING outer cell of dst ${box.dstcellid}:${box.dstalias} not found")
                    return
                }
            }
            else {
                result.hasContainer = false
            }
        }
        else {
            // A take with no cached source outer box ends here as an empty outer cell.
            result.hasContainer = false
        }
        //推送响应日志
        log.result = result
        // For the put side, the response is pushed both when a container was found and when none
        // was.
        getResponseLogs(robot.robotId).push(log)
    }

    /**
     * Reloads all server entries on every call and returns the first one whose name equals the
     * rule's wmsname exactly.
     */
    fun getWmsServerInfo(rule: Rule74DualDepthChecking) : ServerInfo? {
        val serverinfolist = IServerInfoDataService.instance().loadall()
        return serverinfolist.firstOrNull { it -> it.name != null && it.name == rule.wmsname }
    }

    /**
     * Runs only after the caller has moved the response to Doing. Every exit moves it to Done or
     * Failed, which is what later toQueryOuterBox calls read. It inserts an outer-box record when
     * the outer cell is occupied and no adjustment exists yet.
     */
    fun handleOuterBoxResponse(robot: SmartAgv2403, response: ResponseLog, srcflag: Boolean, fncancel: (Boolean) -> Unit) {
        handleOuterBoxResponse_log(robot, "response=(succ=${response.success} msg=${response.message} result=${response.result})")
        val scene = robot.scenemodel()
        if (!response.success || response.result == null) {
            //查询失败或无结果 取消本次拣货
            fncancel(true)
            // The compare-and-set only takes effect from Doing, so a state another path has
            // already changed is left alone.
            response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Failed.code)
            // A blank or null message is replaced, so the Failed branch in toQueryOuterBox has
            // text for its alert.
            response.message = response.message?.takeIf { it.isNotBlank() } ?: "!response.success"
            raiseDualDepthBlocked(
                robot = robot,
                codeLine = 320,
                message = "双深外格查询失败 ${response.message}，已暂停取放"
            )
            handleOuterBoxResponse_log(robot, "cancelled: !response.success")
            return
        }
        if (response.result == null || !response.result!!.hasContainer) {
            //设置响应处理结果为成功
            response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Done.code)
            closeDualDepthBlocked(robot)
            handleOuterBoxResponse_log(robot, "done: none outer box")
            return
        }
        //外格有货 取消本次拣货
        fncancel(true)
        val outer_boxcode = response.result?.containerCode
        val outer_cellalias = response.result?.locationCode
        handleOuterBoxResponse_log(robot, "cancelled: outer_boxcode=${outer_boxcode} outer_cellalias=${outer_cellalias}")
        if (outer_boxcode.isNullOrBlank() || outer_cellalias.isNullOrBlank()) {
            //上游返回有货但箱码或库位为空
            response.message = "outer box/cell is null (hasContainer=true)"
            raiseDualDepthBlocked(
                robot = robot,
                codeLine = 318,
                message = "双深外格有货但箱码或库位为空 外格=${outer_cellalias ?: ""} 箱码=${outer_boxcode ?: ""}，已暂停取放，请核对WMS"
            )
            handleOuterBoxResponse_log(robot, "WARNING failed: outer box/cell is null")
            response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Failed.code)
            return
        }
        val request = response.request
        if (request == null) {
            handleOuterBoxResponse_log(robot, "WARNING failed: request null")
            response.message = "request null"
            response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Failed.code)
            raiseDualDepthBlocked(
                robot = robot,
                codeLine = 321,
                message = "双深外格查询结果缺少请求上下文，已暂停取放"
            )
            return
        }
        // The outer cell is found only by the alias the service returned, so an alias the scene
        // does not know makes the handling fail.
        val outercell = scene.cellof(outer_cellalias)
        if (outercell == null) {
            handleOuterBoxResponse_log(robot, "WARNING failed: outer cell is null")
            response.message = "outer cell not found: $outer_cellalias"
            response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Failed.code)
            raiseDualDepthBlocked(
                robot = robot,
                codeLine = 322,
                message = "双深外格库位不存在 $outer_cellalias，已暂停取放"
            )
            return
        }
        val outershelf = scene.shelfof(outercell.locationid)
        if (outershelf == null) {
            handleOuterBoxResponse_log(robot, "WARNING failed: outer shelf is null")
            response.message = "outer shelf null: $outer_cellalias"
            response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Failed.code)
            raiseDualDepthBlocked(
                robot = robot,
                codeLine = 323,
                message = "双深外格货架不存在 $outer_cellalias，已暂停取放"
            )
            return
        }
        val checking = Rule74DualDepthChecking.cachedlist.bysceneid(scene.sceneid).firstOrNull()
        if (checking == null) {
            handleOuterBoxResponse_log(robot, "WARNING rule74 not found")
            response.message = "rule74 not found"
            response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Failed.code)
            raiseDualDepthBlocked(
                robot = robot,
                codeLine = 324,
                message = "双深规则未配置，已暂停取放"
            )
            return
        }
        val rule = checking
        // Backfill applies only to taking; see shouldBackfillDeep.
        val backfill = shouldBackfillDeep(rule, response, srcflag)
        // With backfill, the outer box is moved into the inner cell that the current box is being
        // taken from. Otherwise it goes back to the outer cell it came from.
        val dstcell = if (backfill) {
            scene.cellof(request.box.srccellid, request.box.srcalias)
                ?: run {
                    handleOuterBoxResponse_log(robot, "WARNING failed: inner cell null for backfill")
                    response.message = "inner cell null for backfill"
                    response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Failed.code)
                    raiseDualDepthBlocked(
                        robot = robot,
                        codeLine = 325,
                        message = "双深回填内格不存在，已暂停取放"
                    )
                    return
                }
        }
        else {
            outercell
        }
        val dstshelf = if (backfill) {
            // If the inner cell's shelf cannot be found, the outer shelf is used as the
            // destination shelf.
            scene.shelfof(dstcell.locationid) ?: outershelf
        }
        else {
            outershelf
        }
        handleOuterBoxResponse_log(
            robot,
            "backfill=$backfill mode=${rule.mode} suggested=${response.result?.suggestedAction} dst=${dstcell.aliasname} depth=${if (backfill) DualDepthFlag.Inner.code else DualDepthFlag.Outer.code}"
        )
        //复制 Copying
        val outerbox = request.box.copy()
        //内格的物料信息
        outerbox.itemno = request.box.itemno
        //外格料箱
        outerbox.boxcode = outer_boxcode
        //源点外格
        outerbox.srcalias = outercell.aliasname
        outerbox.srccellid = outercell.cellid
        outerbox.srcpointid = outercell.pointid
        outerbox.srcheight = outercell.height
        outerbox.srcdepth = DualDepthFlag.Outer.code
        //取货时用内格的源区域 放货时用内格的目标区域
        if (srcflag) {
            // The zone comes from the inner box's side of the move, and the destination zone is
            // then set to that same value.
            outerbox.srczoneid = request.box.srczoneid
        }
        else {
            outerbox.srczoneid = request.box.dstzoneid
        }
        //补填：内格（仍为深货格）；放回：外格
        outerbox.dstalias = dstcell.aliasname
        outerbox.dstcellid = dstcell.cellid
        outerbox.dstpointid = dstcell.pointid
        outerbox.dstheight = dstcell.height
        outerbox.dstdepth = if (backfill) DualDepthFlag.Inner.code else DualDepthFlag.Outer.code
        outerbox.srcshelfid = outershelf.locationId
        outerbox.srcshelfname = outershelf.locationName
        outerbox.srcshelfdir = outercell.direction
        outerbox.srcshelfposx = outercell.posx
        outerbox.srcshelfposy = outercell.posy
        outerbox.dstshelfdir = dstcell.direction
        outerbox.dstshelfid = dstshelf.locationId
        outerbox.dstshelfname = dstshelf.locationName
        outerbox.dstshelfposx = dstcell.posx
        outerbox.dstshelfposy = dstcell.posy
        outerbox.statusflag = IOBoxStatus.todo.code
        outerbox.dstzoneid = outerbox.srczoneid
        // rgstaskid 0 and notifyflag false mark the new record as not yet linked or notified
        // upstream.
        outerbox.rgstaskid = 0
        //未通知
        outerbox.notifyflag = false
        //已有外格调整任务时不重复插入
        val existingdedup = if (srcflag) {
            findExistingOuterAdjustOfTake(
                IOSwapOrderExecutor.getBoxList(robot),
                request.box
            )
        }
        else {
            findExistingOuterAdjustOfPut(
                IOSwapOrderExecutor.getBoxList(robot),
                request.box
            )
        }
        if (existingdedup != null) {
            handleOuterBoxResponse_log(robot, "done: skip duplicate outer adjust existing=${existingdedup.boxid()}")
            response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Done.code)
            // Clears the cancel set above, because an adjustment for this box already exists and
            // the action can go ahead.
            fncancel(false)
            closeDualDepthBlocked(robot)
            return
        }
        // A failed write marks the response Failed, so the next calls keep the action held and
        // alert until the response expires.
        if (!toInsertOuterBox(robot, outerbox, request.box)) {
            handleOuterBoxResponse_log(robot, "WARNING failed toInsertOuterBox")
            response.message = "toInsertOuterBox failed"
            response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Failed.code)
            raiseDualDepthBlocked(
                robot = robot,
                codeLine = 326,
                message = "双深外格料箱写入失败，已暂停取放"
            )
            return
        }
        //通知追加外格料箱
        IOSwapAppendBoxEvent().apply {
            taskid = outerbox.taskid
            newboxlist = listOf(outer_boxcode)
            EventBusService.raise(this)
        }
        //设置响应处理结果为成功
        handleOuterBoxResponse_log(robot, "done: raise IOSwapAppendBoxEvent outerbox=${outerbox.boxid()}")
        response.handleflag.compareAndSet(HandleStatus.Doing.code, HandleStatus.Done.code)
        closeDualDepthBlocked(robot)
    }
    //写入外格调整箱记录 并更新任务备注
    fun toInsertOuterBox(robot: SmartAgv2403, box: IOSwapBox, innerbox: IOSwapBox? = null) : Boolean {
        val boxlist = IOSwapOrderExecutor.getBoxList(robot)
        // Without an explicit inner box, the inner box is inferred as another box in the same task
        // with the same item number.
        val relatedInner = innerbox ?: boxlist.firstOrNull {
            it.taskid == box.taskid && it.itemno == box.itemno && it.itemid != box.itemid
        }
        if (relatedInner != null) {
            findExistingOuterAdjustOfSlot(boxlist, box)?.let { existing ->
                box.itemid = existing.itemid
                toInsertOuterBox_log(robot, "skip duplicate outer existing=${existing.boxid()}")
                return true
            }
        }
        val context = ContextService.context
        if (context == null) {
            toInsertOuterBox_log(robot, "WARNING jdbc null")
            return false
        }
        // JdbcTemplate is the only JDBC bean requested here; the named-parameter template wraps
        // it.
        val jdbc: JdbcOperations? = context.getBean(JdbcTemplate::class.java)
        if (jdbc == null) {
            toInsertOuterBox_log(robot, "WARNING jdbc null")
            return false
        }
        val namedjdbc = NamedParameterJdbcTemplate(jdbc)
        //使用 GeneratedKeyHolder 保存自动生成的键id
        val keyholder = GeneratedKeyHolder()
        // Numeric fields are written straight into the SQL text, while the aliases and the box
        // code are bound as named parameters. The columns not taken from the box get fixed values:
        // rgstaskid 0, emptyflag false, boxspec empty, boxcheck false, notifyflag false.
        val sql = """
                insert into ioswap_box(
                    taskid, 
                    srccellid, srcshelfid, srczoneid, srcheight, srcalias,
                    dstcellid, dstshelfid, dstzoneid, dstheight, dstalias,
                    boxcode, itemno, rgstaskid, emptyflag,
                    scansrc, scandst, boxspec, boxcheck,
                    srcdepth, dstdepth, notifyflag
                ) values (
                    ${box.taskid},
                    ${box.srccellid}, ${box.srcshelfid}, ${box.srczoneid}, ${box.srcheight}, :srcalias,
                    ${box.dstcellid}, ${box.dstshelfid}, ${box.dstzoneid}, ${box.dstheight}, :dstalias,
                    :boxcode, ${box.itemno}, 0, false,
                    ${box.scansrc}, ${box.scandst}, '', false,
                    ${box.srcdepth}, ${box.dstdepth}, false
                )
            """.trimIndent()
        val map = mapOf(
            "srcalias" to box.srcalias,
            "dstalias" to box.dstalias,
            "boxcode" to box.boxcode,
        )
        val parameters = MapSqlParameterSource(map)
        val catchsql = runCatching {
            // The generated itemid column is captured into keyholder so the inserted record can be
            // identified afterwards.
            namedjdbc.update(sql, parameters, keyholder, arrayOf("itemid"))
            // Copies the task's remark from the v_ioswap_remark view into task_queue. It runs only
            // if the insert did not throw.
            val update_remark_sql = """
                UPDATE task_queue AS q
                SET    remark = (SELECT v.remark
                                 FROM   v_ioswap_remark AS v
                                 WHERE  v.taskid = ${box.taskid})
                WHERE  q.task_id = ${box.taskid}
                """.trimIndent()
            jdbc.update(update_remark_sql)
        }
        if (catchsql.isFailure) {
            catchsql.exceptionOrNull()?.message?.let { err ->
                toInsertOuterBox_log(robot, "WARNING error=$err")
                return false
            }
        }
        // Reading the key from the holder gives the new row's id. A null key counts as failure.
        val itemid = keyholder.key?.toLong()
        if (itemid == null) {
            toInsertOuterBox_log(robot, "WARNING itemid null")
            return false
        }
        box.itemid = itemid
        //保存记录
        getInsertLogs(robot.robotId).push(box.copy())
        toInsertOuterBox_log(robot, "inserted outer box=${box.boxid()}")
        return true
    }

    /**
     * Sends a JSON body {"Caller":"RCS","LocationCode":alias} to the rule's API on the named
     * server. It never blocks the caller: every outcome, including token failure, reaches
     * toQueryOuterBox as a pushed response.
     */
    fun toQueryRGSAsync(robot: SmartAgv2403, server: ServerInfo, rule: Rule74DualDepthChecking, request: RequestLog, cause: String) {
        toQueryRGSAsync_log(robot, cause, "request=$request")
        //异步发送请求 不阻碍 拣货主线程
        val url = "http://${server.httphost}:${server.httpport}${rule.wmsapi}"
        val params = mapOf(
            "Caller" to "RCS",
            "LocationCode" to request.cellalias,
        )
        val datamap = MagicHelper.gson.toJson(params)
        val reslogs = getResponseLogs(robot.robotId)
        var headers = HttpHeaders()
        // For servers whose proto is "rgs" (in any letter case), a bearer token and the tenant
        // cookie are added. Other protocols send only the content type.
        if (server.proto.equals("rgs", true)) {
            val rgs_token = RGSTokenService.accesstoken(rule.wmsname)
            if (rgs_token == null) {
                val errmsg = "accesstoken failed: ${rule.wmsname}"
                // The failed response is pushed at once, so the next call finds a failure with
                // this message and classifies it through isTransientOuterQueryFailure.
                reslogs.push(ResponseLog.failed(request, errmsg))
                raiseDualDepthBlocked(
                    robot = robot,
                    codeLine = 317,
                    message = "双深外格查询未发出 箱${request.box.boxcode} 库位${request.cellalias}: 获取 ${rule.wmsname} 访问令牌失败，已暂停取放"
                )
                toQueryRGSAsync_log(robot, cause, "WARNING $errmsg")
                return
            }
            headers = HttpHeaders().apply {
                setBearerAuth(rgs_token)
                //租户ID
                set(HttpHeaders.COOKIE, "Abp.TenantId=${RGSTokenService.tenantid(rule.wmsname)}")
            }
        }
        headers.contentType = MediaType.APPLICATION_JSON
        // The HTTP exchange runs in the block given to Helpers.launch. Whatever it produces is
        // pushed into the same per-robot response queue that toQueryOuterBox reads.
        Helpers.launch {
            val catchhttp = runCatching{
                toQueryRGSAsync_log(robot, cause, "url=$url datamap=$datamap header=${headers.keys}")
                val entity = HttpEntity(datamap, headers)
                val rest = RestfulHelper.restClient.exchange(url, HttpMethod.POST, entity, String::class.java)
                val responsebody = rest.body
                toQueryRGSAsync_log(robot, cause, "response.code=${rest.statusCode} body=${responsebody}")
                when (rest.statusCode) {
                    HttpStatus.OK -> {
                        //解析结果
                        if (!responsebody.isNullOrBlank() && responsebody.isJson()) {
                            // ResponseLog.parse builds the response from the body, tied to the
                            // original request so the same-side match works.
                            val response = ResponseLog.parse(request, responsebody)
                            reslogs.push(response)
                        }
                        else {
                            //解析失败
                            val errmsg = "invalid response body"
                            // An empty or non-JSON body gives "invalid response body", which the
                            // transient check treats as a hard failure.
                            reslogs.push(ResponseLog.failed(request, errmsg))
                        }
                    }
                    else -> {
                        //请求错误
                        val errmsg = "response.code=${rest.statusCode}"
                        reslogs.push(ResponseLog.failed(request, errmsg))
                    }
                }
            }
            if (catchhttp.isFailure) {
                // The exception message may be null, which the transient check treats as
                // transient.
                val errmsg = catchhttp.exceptionOrNull()?.message
                toQueryRGSAsync_log(robot, cause, "WARNING $errmsg")
                reslogs.push(ResponseLog.failed(request, errmsg))
            }
        }
    }

    /**
     * Only takes can backfill. An explicit suggested action from the service decides first, and
     * the rule's mode is the fallback. For example, a take with no suggested action under a
     * backfill-mode rule returns true, while the same take with a return-outer suggestion returns
     * false.
     */
    fun shouldBackfillDeep(rule: Rule74DualDepthChecking, response: ResponseLog, srcflag: Boolean): Boolean {
        if (!srcflag) return false
        val suggested = response.result?.suggestedAction
        if (DualDepthSuggestedAction.isBackfillDeep(suggested)) return true
        if (DualDepthSuggestedAction.isReturnOuter(suggested)) return false
        return rule.isBackfillDeepMode()
    }

    /**
     * 外格回填内格的任务放货完成后，通知 WMS 移库（RelocateContainer）。
     * 失败最多尝试3次；最终失败发出告警。
     */
    fun onAfterPutting(e: AfterPuttingBoxEvent) {
        // Acts only on boxes moved from an outer cell into an inner cell, which is the backfill
        // shape built in handleOuterBoxResponse.
        val box = e.boxinfo
        if (box.srcdepth != DualDepthFlag.Outer.code || box.dstdepth != DualDepthFlag.Inner.code) return
        val robot = e.robot
        val boxcode = box.boxcode ?: return
        // Only outer boxes this rule inserted for the current task trigger the relocate notice.
        if (!isTempBox(robot, boxcode)) {
            onAfterPutting_log(e, "return not rule74 temp box ${box.boxcode}")
            return
        }
        val scene = e.robot.scenemodel()
        val checking = Rule74DualDepthChecking.cachedlist.bysceneid(scene.sceneid).firstOrNull()
        if (checking == null) {
            onAfterPutting_log(e, "WARNING rule74 not found")
            return
        }
        val rule = checking
        // A missing or blank relocate API switches the notice off without raising an alert.
        if ((rule.relocateapi?.trim() ?: "").isEmpty()) {
            onAfterPutting_log(e, "WARNING relocateapi empty, skip RelocateContainer box=${box.boxcode}")
            return
        }
        // Localhost mode has no upstream service to notify.
        if (rule.isLocalhost()) {
            onAfterPutting_log(e, "localhost skip RelocateContainer box=${box.boxcode} from=${box.srcalias} to=${box.dstalias}")
            return
        }
        val server = getWmsServerInfo(rule)
        if (server == null) {
            onAfterPutting_log(e, "WARNING none server info: ${rule.wmsname}")
            raiseDualDepthBackfillBlocked(
                e.robot,
                330,
                "双深回填移库通知未发出 箱${box.boxcode} ${box.srcalias}->${box.dstalias}: 未找到服务 ${rule.wmsname}，请核对库存"
            )
            return
        }
        // The related task id is 0 when no inner box is found; buildRelocatePayload then leaves
        // that field out.
        val relatedWmsTaskId = findRelatedDeepRgsTaskId(e.robot, box)
        toRelocateContainerAsync(e.robot, server, rule, box, relatedWmsTaskId)
    }

    /**
     * Returns the rgstaskid of the first box in the robot's list for which this outer box is the
     * one in front when taking it. It returns 0 when there is no such box or its id is null or not
     * positive.
     */
    fun findRelatedDeepRgsTaskId(robot: SmartAgv2403, outerbox: IOSwapBox): Long {
        val boxlist = IOSwapOrderExecutor.getBoxList(robot)
        val deep = boxlist.firstOrNull { IOSwapOrderExecutor.isOuterWhenTakingInner(outerbox, it) }
            ?: return 0
        return deep.rgstaskid?.takeIf { it > 0 } ?: 0
    }

    /**
     * Builds the relocate body from the rule's field mapping. Keys are trimmed and compared
     * case-insensitively, blank aliases are skipped, and unknown keys are ignored. For example, a
     * mapping with key " ContainerCode " and alias "Code" gives {"Code": box code}. taskId and
     * relatedTaskId are only set when positive, and a repeated alias keeps the later value.
     */
    fun buildRelocatePayload(
        rule: Rule74DualDepthChecking,
        robot: SmartAgv2403,
        box: IOSwapBox,
        relatedWmsTaskId: Long,
    ): Map<String, Any?> {
        // A linked map keeps the fields in mapping order in the JSON.
        val datamap = linkedMapOf<String, Any?>()
        rule.resolvedRelocateFieldMapping().forEach { mapping ->
            val alias = mapping.alias.trim()
            if (alias.isEmpty()) return@forEach
            when (mapping.key.trim().lowercase()) {
                "caller".lowercase() -> datamap[alias] = "RCS"
                "relocateType".lowercase() -> datamap[alias] = "DualDepthBackfill"
                "containerCode".lowercase() -> datamap[alias] = box.boxcode ?: ""
                "fromLocationCode".lowercase() -> datamap[alias] = box.srcalias ?: ""
                "toLocationCode".lowercase() -> datamap[alias] = box.dstalias ?: ""
                "agvCode".lowercase() -> datamap[alias] = robot.robotId.toString()
                "taskId".lowercase() -> if (box.itemid > 0) datamap[alias] = box.itemid
                "relatedTaskId".lowercase() -> if (relatedWmsTaskId > 0) datamap[alias] = relatedWmsTaskId
            }
        }
        return datamap
    }

    fun toRelocateContainerAsync(
        robot: SmartAgv2403,
        server: ServerInfo,
        rule: Rule74DualDepthChecking,
        box: IOSwapBox,
        relatedWmsTaskId: Long,
    ) {
        // The API is checked again here, so a direct call with no relocate API configured also
        // does nothing.
        val api = rule.relocateapi?.trim() ?: ""
        if (api.isEmpty()) {
            toRelocateContainerAsync_log(robot, box, "WARNING relocateapi empty")
            return
        }
        val url = "http://${server.httphost}:${server.httpport}$api"
        val datamap = MagicHelper.gson.toJson(buildRelocatePayload(rule, robot, box, relatedWmsTaskId))
        var headers = HttpHeaders()
        if (server.proto.equals("rgs", true)) {
            val rgs_token = RGSTokenService.accesstoken(rule.wmsname)
            if (rgs_token == null) {
                toRelocateContainerAsync_log(robot, box, "WARNING failed RGSTokenService.accesstoken('${rule.wmsname}')")
                raiseDualDepthBackfillBlocked(
                    robot,
                    331,
                    "双深回填移库通知未发出 箱${box.boxcode} ${box.srcalias}->${box.dstalias}: 获取 ${rule.wmsname} 访问令牌失败，请核对库存"
                )
                return
            }
            headers = HttpHeaders().apply {
                setBearerAuth(rgs_token)
                set(HttpHeaders.COOKIE, "Abp.TenantId=${RGSTokenService.tenantid(rule.wmsname)}")
            }
        }
        headers.contentType = MediaType.APPLICATION_JSON
        // Up to RELOCATE_MAX_ATTEMPTS tries with RELOCATE_RETRY_DELAY_MS between them, so with 3
        // attempts there are at most two 2-second sleeps before giving up.
        Helpers.launch {
            val success = run {
                for (attempt in 1..RELOCATE_MAX_ATTEMPTS) {
                    val result = runCatching {
                        toRelocateContainerAsync_log(
                            robot,
                            box,
                            "attempt=$attempt/$RELOCATE_MAX_ATTEMPTS url=$url body=$datamap itemid=${box.itemid} relatedWmsTaskId=$relatedWmsTaskId"
                        )
                        val entity = HttpEntity(datamap, headers)
                        val rest = RestfulHelper.restClient.exchange(url, HttpMethod.POST, entity, String::class.java)
                        val responsebody = rest.body
                        toRelocateContainerAsync_log(robot, box, "response.code=${rest.statusCode} body=$responsebody")
                        // A non-200 status fails the attempt, while an empty body counts as
                        // success. A non-JSON body fails. A JSON body succeeds when
                        // Success/success is missing, true, or the string "true" in any case.
                        if (rest.statusCode != HttpStatus.OK) {
                            false
                        } else if (responsebody.isNullOrBlank()) {
                            true
                        } else if (!responsebody.isJson()) {
                            false
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            val parsed = MagicHelper.gson.fromJson(responsebody, Map::class.java) as Map<String, Any?>
                            val success = parsed["Success"] ?: parsed["success"]
                            success == null || success == true || success.toString().equals("true", ignoreCase = true)
                        }
                    }
                    // An exception and an explicit false are both retried.
                    if (result.getOrNull() == true) {
                        toRelocateContainerAsync_log(robot, box, "done attempt=$attempt")
                        return@run true
                    }
                    val err = result.exceptionOrNull()?.message ?: "relocate failed"
                    toRelocateContainerAsync_log(robot, box, "WARNING attempt=$attempt $err")
                    if (attempt < RELOCATE_MAX_ATTEMPTS) {
                        Thread.sleep(RELOCATE_RETRY_DELAY_MS)
                    }
                }
                false
            }
            if (success) {
                // Success closes only the backfill error for the robot. Final failure raises it
                // with the attempt count in the message.
                closeDualDepthBackfillBlocked(robot)
                return@launch
            }
            toRelocateContainerAsync_log(
                robot,
                box,
                "WARNING RelocateContainer exhausted retries box=${box.boxcode} from=${box.srcalias} to=${box.dstalias}"
            )
            raiseDualDepthBackfillBlocked(
                robot,
                332,
                "双深回填移库通知失败 箱${box.boxcode} ${box.srcalias}->${box.dstalias}（已重试${RELOCATE_MAX_ATTEMPTS}次），请核对 ${rule.wmsname} 库存"
            )
        }
    }

    /**
     * Picking checks the destination side (srcflag false).
     */
    fun onBeforePicking(e: IOSwapBeforePickingEvent) {
        if (e.cancelled) return
        toQueryOuterBox(RequestContext(e.robot, e.boxlist, e.box, false, "picking", { e.cancelled = it }))
    }

    /**
     * Putting checks the destination side as well; only the cause label in the log differs from
     * picking.
     */
    fun onBeforePutting(e: IOSwapBeforePuttingEvent) {
        if (e.cancelled) return
        toQueryOuterBox(RequestContext(e.robot, e.boxlist, e.box, false, "putting", { e.cancelled = it }))
    }

    //缓存接收料箱时附带的外格料箱信息 供本地查询使用
    fun onBeforeAcceptBox(e: BeforeAcceptIOSwapBoxEvent) {
        // When the accepted box has no outer info on either side, the EMPTY_OUTER_BOX entry is
        // stored under the same key shape, replacing any earlier entry for that key.
        if (e.srcOuterBox.isEmpty() && e.dstOuterBox.isEmpty()) {
            val key = OuterBox.keyOf(e.src, e.dst, e.box, e.rgsTaskId)
            //设置新的键值对
            gOuterBoxCache.put(key, OuterBox.EMPTY_OUTER_BOX)
            return
        }
        // The cache key is derived from the OuterBox itself, which is meant to match the keyOf
        // lookup used by handleLocalRequest.
        val outer_box = OuterBox(e.src, e.dst, e.box, e.rgsTaskId, e.srcOuterBox, e.dstOuterBox)
        gOuterBoxCache.put(outer_box.key(), outer_box)
        onBeforeAcceptBox_log("outer=$outer_box")
    }

    private fun toQueryOuterBox_log(context: RequestContext, msg: Any?) {
        // The method label carries the event cause and box code, so log lines from different event
        // sources can be told apart.
        log(context.robot.robotId, "toQueryOuterBox ${context.cause} ${context.box.boxcode}", msg)
    }

    private fun toQueryOuterBox_sameSideQuery(box: IOSwapBox, cellalias: String, r: RequestLog) =
        isSameSideQuery(r, box, cellalias)

    private fun handleLocalRequest_log(context: RequestContext, msg: Any?) {
        log(context.robot.robotId, "handleLocalRequest ${context.cause} ${context.box.boxcode}", msg)
    }

    private fun handleOuterBoxResponse_log(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "handleOuterBoxResponse", msg)
    }

    private fun toInsertOuterBox_log(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "toInsertOuterBox", msg)
    }

    private fun toQueryRGSAsync_log(robot: SmartAgv2403, cause: String, msg: Any?) {
        log(robot.robotId, "toQueryRGSAsync $cause", msg)
    }

    private fun onAfterPutting_log(e: AfterPuttingBoxEvent, msg: Any?) {
        log(e.robot.robotId, "onAfterPutting", msg)
    }

    private fun toRelocateContainerAsync_log(robot: SmartAgv2403, box: IOSwapBox, msg: Any?) {
        log(robot.robotId, "toRelocateContainerAsync ${box.boxcode}", msg)
    }

    private fun onBeforeAcceptBox_log(msg: Any?) {
        // Written to the root table with id 0, because the accept event is not tied to a robot
        // here.
        InfluxLogger.log(InfluxTable.root, 0, this.javaClass.simpleName, "onBeforeAcceptBox", msg)
    }

    /**
     * The attempt count also appears in the final failure alert text.
     */
    private const val RELOCATE_MAX_ATTEMPTS = 3
    private const val RELOCATE_RETRY_DELAY_MS = 2000L
}
