/*
 * Assigns a real drop cell to each carried box whose destination alias the scene's
 * Rule98ScanERPCode treats as unknown, by asking a WMS endpoint over HTTP and caching the answer
 * per robot. Hooked event handlers (before moving, target calculation, target selection, after
 * taking a box) either copy a cached AllocLog onto the box or call toRequestPuttingLocation. That
 * method posts a pallet-weight request when onRobotStateMsg has stored a weight record in Redis
 * for the robot and task, and otherwise posts a scanned box/ERP code pair. Three Guava caches
 * keyed by robot id hold allocation results, request times and response times, and the request and
 * response logs together throttle repeat requests. Before box data is published to WMS, the
 * combined scanned code is cut down to its box-code part, and afterRunThen_100_toHookEvents must
 * have run for any handler to receive events.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.agvcell.BeforeMovingToWorkingTargetEvent
import com.galsatec.agvserver.server.appcode.AppcodeService
import com.galsatec.agvserver.server.collections.SizeLimitedList
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.event.AfterTakingBoxEvent
import com.galsatec.agvserver.server.event.BeforePublishToWMSAfterPuttingEvent
import com.galsatec.agvserver.server.event.BeforePublishToWMSAfterTakingEvent
import com.galsatec.agvserver.server.event.BeforePublishToWMSBoxStatusEvent
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapOPFlag
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeCalculateTargetEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.RestfulHelper
import com.galsatec.agvserver.server.model.RobotStateMsg
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.server.rgs.shensi.RGSTokenService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.galsatec.common.strings.isJson
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A single object shared by all robots, so every cache below is keyed by robot id and entries for
 * different robots never mix.
 */
object Rule98ScanERPCodeService : Runnable {

    /**
     * Flipped once by run(), so the afterRun event is raised at most once while this object lives.
     */
    private val runflag = AtomicBoolean(false)

    /**
     * 以robotId为key，缓存向 WMS 申请库位的结果，含 WMS 返回的 location 及与 RCS 的对应［cellId, alias］，
     * 供 applyAllocLog 使用；查不到时重新申请库位。
     */
    val gAllocLogs: Cache<Long, SizeLimitedList<AllocLog>> =
        CacheBuilder.newBuilder()
            .expireAfterAccess(7, TimeUnit.DAYS)
            .build()

    /**
     * 记录已经申请过库位的请求日志，用来控制申请频率
     */
    val gRequestLogs: Cache<Long, SizeLimitedList<RequestLog>> =
        CacheBuilder.newBuilder()
            .expireAfterAccess(7, TimeUnit.DAYS)
            .build()

    /**
     * Records each finished allocation attempt per robot, task and box item, whatever its outcome.
     * hasResponseLog compares these times against a request's time to tell a finished attempt from
     * one still in flight.
     */
    val gResponseLogs: Cache<Long, SizeLimitedList<ResponseLog>> =
        CacheBuilder.newBuilder()
            .expireAfterAccess(7, TimeUnit.DAYS)
            .build()

    /**
     * 触发事件
     */
    fun raise(
        e: String,
        vararg args: Any?
    ) {
        // Raises the named event with this object as the sender, passing the varargs through
        // unchanged.
        EventHelper.raise(this, e, *args)
    }

    fun log(robotid: Long, method: String, msg: Any?) {
        // Writes to the robot Influx table under this class's simple name and the given method
        // label; every private log helper at the end of the object ends up here.
        InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
    }

    override fun run() {
        // compareAndSet succeeds only for the first caller, so repeated or concurrent run() calls
        // return without raising afterRun again.
        if (false == runflag.compareAndSet(false, true)) {
            return
        }
        raise("afterRun")
    }

    fun getAllocLogs(robotId: Long): SizeLimitedList<AllocLog> {
        // The first lookup for a robot creates and stores an empty list built with 32;
        // expireAfterAccess drops it after seven days without access.
        return gAllocLogs.get(robotId) { SizeLimitedList<AllocLog>(32) }
    }

    fun getAllocLog(robotId: Long, taskId: Long, boxItemId: Long): AllocLog? {
        // lastOrNull returns the newest match, so a later allocation for the same task and item
        // replaces an earlier one. Lookups use the robot's current task id, so logs from an
        // earlier task are never matched.
        return getAllocLogs(robotId).lastOrNull { it.taskId == taskId && it.itemId == boxItemId }
    }

    fun getRequestLogs(robotId: Long): SizeLimitedList<RequestLog> {
        // Built with 8, a smaller limit than the allocation and response lists; only the newest
        // entry per item is ever read.
        return gRequestLogs.get(robotId) { SizeLimitedList<RequestLog>(8) }
    }

    fun getRequestLog(robotId: Long, taskId: Long, itemId: Long): RequestLog? {
        // The newest request for this task and item; its timeNanos is the start point for the
        // throttle in toRequestPuttingLocation.
        return getRequestLogs(robotId).lastOrNull { it.taskId == taskId && it.itemId == itemId }
    }

    fun getResponseLogs(robotId: Long): SizeLimitedList<ResponseLog> {
        return gResponseLogs.get(robotId) { SizeLimitedList<ResponseLog>(32) }
    }

    /**
     * Checks whether any response for the same task and item was logged after the given request
     * time.
     */
    fun hasResponseLog(robotId: Long, taskId: Long, itemId: Long, requestTimeNanos: Long): Boolean {
        val logs = getResponseLogs(robotId)
        // Example: a request at t=100 and a response at t=150 gives true, while a response at t=90
        // left by an earlier attempt does not count, so the caller still reports waiting.
        return logs.any {
            it.taskId == taskId &&
            it.itemId == itemId &&
            it.timeNanos > requestTimeNanos
        }
    }

    /**
     * Registers every handler with EventBusService; until this runs, no robot event reaches this
     * object.
     */
    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(BeforeMovingToWorkingTargetEvent::class, this::onBeforeMoving)
        EventBusService.hook(IOSwapBeforeCalculateTargetEvent::class, this::onBeforeCalculateTarget)
        EventBusService.hook(IOSwapBeforeSelectTargetEvent::class, this::onSelectTarget)
        EventBusService.hook(AfterTakingBoxEvent::class, this::onAfterTakingBoxEvent)
        EventBusService.hook(BeforePublishToWMSAfterTakingEvent::class, this::onPublishAfterTaking)
        EventBusService.hook(BeforePublishToWMSAfterPuttingEvent::class, this::onPublishAfterPutting)
        EventBusService.hook(BeforePublishToWMSBoxStatusEvent::class, this::onPublishBoxStatus)
        EventBusService.hook(RobotStateMsg::class, this::onRobotStateMsg)
    }

    /**
     * Takes the first cached rule for the scene; null means no rule 98 is set up there, and each
     * handler then returns without changing anything.
     */
    fun getRule98(sceneId: Long): Rule98ScanERPCode? =
        Rule98ScanERPCode.getCachelist().bysceneid(sceneId).firstOrNull()

    fun redisKeyOfPalletWeight(robotId: Long, taskId: Long): String =
        PalletWeightLog.redisKey(robotId, taskId)

    fun getPalletWeightLog(robotId: Long, taskId: Long): PalletWeightLog? {
        // onRobotStateMsg never writes a record for a task id of zero or less, so such lookups
        // return null at once.
        if (taskId <= 0) return null
        val json = RedisService.instance()?.get(redisKeyOfPalletWeight(robotId, taskId)) ?: return null
        // A stored value that cannot be parsed counts as absent instead of raising an exception.
        return runCatching { GsonLib.toObject(json, PalletWeightLog::class) }.getOrNull()
    }

    /** 仅在 key 不存在时写入并设置过期时间，已存在则返回 false（不覆盖） */
    fun trySetPalletWeightLog(log: PalletWeightLog): Boolean {
        val key = redisKeyOfPalletWeight(log.robotId, log.taskId)
        val json = GsonLib.toJson(log)
        // Writes only if the key is absent, using 86400 as the expiry argument; when no Redis
        // instance exists the result is false, the same as "already present".
        return RedisService.instance()?.setexnx(
            key,
            json,
            86400L
        ) ?: false
    }

    fun delPalletWeightLog(robotId: Long, taskId: Long) {
        if (taskId <= 0) return
        RedisService.instance()?.del(redisKeyOfPalletWeight(robotId, taskId))
    }

    fun hasPalletWeightLog(robotId: Long, taskId: Long): Boolean = getPalletWeightLog(robotId, taskId) != null

    /** 缓存 AGV 托盘重量；仅在称重有效且存在放箱目的为未知库位的箱子时写入。 */
    fun onRobotStateMsg(msg: RobotStateMsg) {
        // Returns early on any missing piece: no state, unknown robot, no rule for its scene, or a
        // weight reading the rule rejects.
        val state = msg.state ?: return
        val robotId = state.robotId
        val robot = RobotLsmService.get(robotId) ?: return
        val rule = getRule98(robot.info.sceneId) ?: return
        if (!rule.isValidPalletWeight(state.weightStatus, state.palletWeight)) {
            return
        }

        // Uses the task id in the state message and falls back to the robot's current task. Later
        // lookups use robot.taskid(), so a record written under state.taskid is only found while
        // the two ids are equal.
        val taskId = if (state.taskid > 0) state.taskid else robot.taskid()
        if (taskId <= 0) return

        val boxes = IOSwapOrderExecutor.getBoxList(robot)
        if (boxes.isEmpty()) return

        // A weight is only cached while at least one carried box still has an unknown destination.
        if (boxes.none { rule.isUnknownCell(it.dstalias) }) return

        val weightLog = PalletWeightLog(
            robotId = robotId,
            taskId = taskId,
            weight = state.palletWeight,
            weightStatus = state.weightStatus
        )
        // Only the first valid reading per robot and task is kept. Later readings get false and
        // leave the stored weight alone until delPalletWeightLog removes it after a successful
        // weigh allocation.
        val ok = trySetPalletWeightLog(weightLog)
        onRobotStateMsgLog(robotId, "SETNX key=${redisKeyOfPalletWeight(robotId, taskId)} weight=${weightLog.weight} status=${weightLog.weightStatus} firstWrite=${ok}")
    }

    fun onBeforeMoving(e: BeforeMovingToWorkingTargetEvent) {
        // A handler that ran earlier may already have cancelled the move; nothing more is done
        // then.
        if (e.cancelled)
            return
        // Only the two putting flags need a destination; all other moves pass through untouched.
        when (e.opflag) {
            IOSwapOPFlag.ioswapputting,
            IOSwapOPFlag.puttinginside -> {

                val rule = getRule98(e.robot.info.sceneId) ?: return
                val box = e.box
                if (false == rule.isUnknownCell(box.dstalias)) return
                // A cached allocation is copied onto the box, so the move goes ahead to the
                // allocated cell.
                val allocLog = getAllocLog(e.robot.robotId, e.robot.taskid(), box.itemid)
                if (null != allocLog) {
                    applyAllocLog(e.robot, e.box, allocLog, "onBeforeMoving")
                } else {
                    // Without an allocation the move is cancelled and a request is started; a
                    // later event finds the AllocLog once the request succeeds.
                    e.cancelled = true
                    onBeforeMovingLog(e, "cancelled: dst=${box.dstalias}")
                    // 请求申请库位
                    toRequestPuttingLocation(e.robot, e.box, rule, "onBeforeMoving")
                }
            }

            else -> {}
        }
    }

    /**
     * 向 WMS 申请放箱库位：有称重缓存时按称重申请，否则按扫码得到的箱码与ERP码申请；
     * 同一箱在请求未过期时不重复申请。
     */
    fun toRequestPuttingLocation(
        robot: SmartAgv2403,
        box: IOSwapBox,
        rule: Rule98ScanERPCode,
        cause: String,
    ) {
        // robot.taskid() keys the Redis weight and all three logs, while box.taskid goes to WMS as
        // the bill id and box.rgstaskid as the WMS task id.
        val robotId = robot.robotId
        val taskId = robot.taskid()
        val billId = box.taskid
        val boxItemId = box.itemid
        val wmsTaskId = box.rgstaskid

        //容器码：载货托盘重量与状态（与 Redis 缓存一致）；缺失时再尝试扫码双码请求
        val weightLog = getPalletWeightLog(robotId, taskId)
        // Picks the branch: a cached weight selects the weigh request; without one, the scanned
        // code must split into a valid pair, else the robot waits and an alert is raised on every
        // call.
        if (null == weightLog) {
            // 扫码等待
            if (null == splitCodePair(robotId, rule, box.boxcode)) {
                toLogAndWarn(
                    robot,
                    191,
                    "${robotId}号车 等待有效称重或合法扫码后分配库位（当前箱码：${box.boxcode}，redisKey=${redisKeyOfPalletWeight(robotId, taskId)}）"
                ) { toRequestPuttingLocationLog(robot, cause, box, it) }
                return
            }
        } else {
            // The weigh branch still needs a container code; a code made only of spaces counts as
            // missing.
            val containerCode = box.boxcode?.trim().orEmpty()
            if (containerCode.isBlank()) {
                toLogAndWarn(robot, 191, "${robotId}号车 称重分配库位时，容器码为空") {
                    toRequestPuttingLocationLog(robot, cause, box, it)
                }
                return
            }
        }

        val requestLog = getRequestLog(robot.robotId, taskId, box.itemid)
        // Throttle: while the newest request for this item has not expired under
        // minRequestSeconds, nothing new is sent. A response already logged after that request
        // means rate limited; none means the call is still in flight.
        if (null != requestLog && false == requestLog.expired(rule.minRequestSeconds)) {
            if (hasResponseLog(robot.robotId, taskId, box.itemid, requestLog.timeNanos)) {
                toRequestPuttingLocationLog(robot, cause, box, "return request rate limited")
            } else {
                toRequestPuttingLocationLog(robot, cause, box, "return waiting response")
            }
            return
        }

        // The request is logged before the HTTP call starts, so events that arrive during the call
        // hit the throttle above instead of posting again.
        getRequestLogs(robot.robotId).add(RequestLog(robot.robotId, taskId, box.itemid, Helpers.nanos()))

        if (null != weightLog) {
            toRequestPuttingLocationLog(
                robot,
                cause,
                box,
                "weigh branch weight=${weightLog.weight} status=${weightLog.weightStatus} billId=$billId boxItemId=$boxItemId wmsTaskId=$wmsTaskId redisKey=${redisKeyOfPalletWeight(robotId, taskId)}"
            )
            // The HTTP call runs inside Helpers.launch. An exception there is caught, alerted and
            // still recorded as a response, so the throttle reports rate limited instead of
            // waiting.
            Helpers.launch {
                runCatching {
                    doWeighHttpPost(robot, rule, box, weightLog, billId, boxItemId, wmsTaskId)
                }.onFailure { e ->
                    markAllocResponse(robot.robotId, taskId, boxItemId)
                    toLogAndWarn(robot, 216, "${robotId}号车 请求称重分配库位时，发生通信异常：${e.message}") {
                        toRequestPuttingLocationLog(robot, cause, box, it)
                    }
                }
            }
            return
        }

        // This split already passed in the check above for the same code; a null here only
        // returns.
        val pair = splitCodePair(robotId, rule, box.boxcode) ?: return
        toRequestPuttingLocationLog(
            robot,
            cause,
            box,
            "scan branch box=$pair billId=$billId boxItemId=$boxItemId wmsTaskId=$wmsTaskId"
        )
        Helpers.launch {
            runCatching {
                doHttpPost(robot, rule, pair, billId, boxItemId, wmsTaskId)
            }.onFailure { e ->
                markAllocResponse(robot.robotId, taskId, boxItemId)
                toLogAndWarn(robot, 216, "${robotId}号车 请求WMS分配库位时，发生通信异常：${e.message}") {
                    toRequestPuttingLocationLog(robot, cause, box, it)
                }
            }
        }
    }

    /** 与 HTTP 回包是否成功无关：调用结束即记一条响应。 */
    fun markAllocResponse(robotId: Long, taskId: Long, boxItemId: Long) {
        // Called on each exit of both HTTP methods after the request log was written, including
        // bad config, exceptions, failures and success, so hasResponseLog can tell a finished
        // attempt from one in flight.
        getResponseLogs(robotId).add(ResponseLog(robotId, taskId, boxItemId))
    }

    /**
     * Raises a LiveAlertMsg tagged with this class name, the codeLine value, robot and scene, then
     * passes the same text to the caller's logger, so alert and log read alike.
     */
    fun toLogAndWarn(robot: SmartAgv2403, codeLine: Int, msg: String, _log: (Any?) -> Unit) {
        EventBusService.raise(
            LiveAlertMsg(
                javaClass.simpleName,
                codeLine,
                msg,
                robot.robotId,
                robot.info.sceneId
            )
        )
        _log(msg)
    }

    /** 与 [doHttpPost] 一致的完整申请地址，便于日志与调用；配置无效时返回 null。 */
    fun buildAllocUrl(rule: Rule98ScanERPCode): String? {
        // Host, a positive port and a path must all be present, else null and the caller gives up
        // after marking a response.
        val host = rule.wmsHost
        if (host.isNullOrBlank()) return null
        if (rule.wmsPort <= 0) return null
        val requestUrl = rule.wmsUrl
        if (requestUrl.isNullOrBlank()) return null
        return "http://${host}:${rule.wmsPort}${if (requestUrl.startsWith('/')) "" else "/"}${rule.wmsUrl}"
    }

    /** APPCODE、RGS Authorization；appcode() 为 null 时返回 null（调用方不应再请求）。 */
    fun buildAllocHeaders(rule: Rule98ScanERPCode, _log: (Any?) -> Unit): Map<String, String>? {
        // With no app code, no headers are built, and both HTTP methods stop after recording a
        // response.
        val appcode = AppcodeService.appcode() ?: run {
            _log("WARNING AppcodeService.appcode null")
            return null
        }
        val headerMap = mutableMapOf("APPCODE" to appcode)
        // Extra headers are added only for caller rgs in any letter case: Authorization when a
        // non-blank token exists, and the Abp.TenantId cookie in every case, even when the token
        // is missing.
        if (rule.caller.equals("rgs", ignoreCase = true)) {
            val accessToken = RGSTokenService.accesstoken(rule.caller)
            if (accessToken.isNullOrBlank()) {
                _log("WARNING: caller is rgs but access token is null/blank")
            } else {
                headerMap["Authorization"] = "Bearer $accessToken"
                _log("added Authorization header for rgs caller")
            }
            val tenantId = RGSTokenService.tenantid(rule.caller)
            headerMap["Cookie"] = buildString {
                append("Abp.TenantId=")
                append(tenantId)
            }
            _log("added Cookie Abp.TenantId=${tenantId}")
        }
        return headerMap
    }

    /** RCS `agv_model` 表字段，作为称重接口的车型标签 `agvType`。 */
    fun loadAgvModelRemark(modelId: Int): String {
        // Model ids of zero or less skip the database; a query error, a missing row or a null
        // remark all give an empty string.
        if (modelId <= 0) return ""
        return runCatching {
            IWoodORM.instance().context()
                .table("agv_model")
                .whereEq("model_id", modelId)
                .selectDataList("remark")
                .firstOrNull()
                ?.getString("remark")
                ?.trim()
                .orEmpty()
        }.getOrDefault("")
    }

    /**
     * 按托盘称重结果向 WMS 申请放箱库位，成功后记录 AllocLog、更新箱子信息并删除称重缓存。
     */
    fun doWeighHttpPost(
        robot: SmartAgv2403,
        rule: Rule98ScanERPCode,
        box: IOSwapBox,
        weightLog: PalletWeightLog,
        billId: Long,
        boxItemId: Long,
        wmsTaskId: Long,
    ) {
        // The task id read here keys the response log, the same key the request log used.
        val taskId = robot.taskid()
        val headerMap = buildAllocHeaders(rule, { doWeighHttpPostLog(robot, it) }) ?: run {
            markAllocResponse(robot.robotId, taskId, boxItemId)
            return
        }
        val url = buildAllocUrl(rule) ?: run {
            markAllocResponse(robot.robotId, taskId, boxItemId)
            doWeighHttpPostLog(
                robot,
                "WARNING wms host/port/url invalid host=${rule.wmsHost} port=${rule.wmsPort} url=${rule.wmsUrl} caller=${rule.caller}"
            )
            return
        }
        doWeighHttpPostLog(robot, "url=$url")
        val containerCode = box.boxcode?.trim().orEmpty()
        // An empty agvType is only logged as a warning; the request is still sent with it.
        val agvType = loadAgvModelRemark(robot.info.modelId).also {
            if (it.isBlank()) {
                doWeighHttpPostLog(
                    robot,
                    "WARNING agvType empty: modelId=${robot.info.modelId} modelName=${robot.info.modelName}"
                )
            }
        }
        // A null source alias is sent as an empty string.
        val srcLocationCode = box.srcalias.orEmpty()

        val bodyObj = mapOf(
            "robotId" to robot.robotId,
            "rgsTaskId" to wmsTaskId,
            "rcsTaskId" to billId,
            "containerCode" to containerCode,
            "srcLocationCode" to srcLocationCode,
            "palletWeight" to weightLog.weight,
            "weightStatus" to weightLog.weightStatus,
            "agvType" to agvType,
            "caller" to "RCS"
        )
        doWeighHttpPostLog(robot, "req body=$bodyObj headers=${headerMap.keys}")
        // A null reply is handled below in the same way as a blank one.
        val respBody = RestfulHelper.postjson(url, bodyObj, headerMap)?.trim()

        // The response is marked before the reply is checked, so every rejection below still ends
        // the wait, and the throttle then holds off retries until the request expires.
        markAllocResponse(robot.robotId, taskId, boxItemId)
        doWeighHttpPostLog(robot, "resp body=${respBody?.take(500)}")

        val robotId = robot.robotId
        if (respBody.isNullOrBlank()) {
            doWeighHttpPostWarn(robot, 274, "${robotId}号车 请求称重分配库位时，对方返回空报文")
            return
        }
        if (false == respBody.isJson()) {
            doWeighHttpPostWarn(robot, 274, "${robotId}号车 请求称重分配库位时，对方返回的JSON不合法")
            return
        }
        // Parsing runs only after the JSON check; success false, a blank location code and a code
        // that names no cell in the robot's scene map each raise their own alert and stop here.
        val allocResult = GsonLib.toObject(respBody, AllocResult::class)
        if (false == allocResult.success) {
            doWeighHttpPostWarn(robot, 281, "${robotId}号车 请求称重分配库位时，对方返回失败：${allocResult.message}")
            return
        }
        val locationCode = allocResult.locationCode
        if (locationCode.isNullOrBlank()) {
            doWeighHttpPostWarn(robot, 285, "${robotId}号车 请求称重分配库位时，对方返回了空库位")
            return
        }
        val scene = robot.scenemodel()
        val cell = scene.cellof(locationCode) ?: run {
            doWeighHttpPostWarn(robot, 290, "${robotId}号车 请求称重分配库位时，对方返回的库位不存在：${locationCode}")
            return
        }

        // Keyed by the robot's current task and the box item; the ERP code is empty for weigh
        // allocations.
        val allocLog = AllocLog(
            robot.robotId,
            robot.taskid(),
            boxItemId,
            wmsTaskId,
            containerCode,
            "",
            cell.cellid,
            locationCode
        )
        getAllocLogs(robot.robotId).add(allocLog)
        // Stores the new destination and container code first, then deletes the Redis weight, so
        // another unknown-destination box in the same task needs a fresh weight reading.
        toUpdateBoxCode(robot, billId, boxItemId, containerCode, cell)
        delPalletWeightLog(robot.robotId, robot.taskid())
        doWeighHttpPostLog(
            robot,
            "alloc ok loc=$locationCode del Redis key=${redisKeyOfPalletWeight(robot.robotId, robot.taskid())}"
        )
    }

    fun doHttpPost(
        robot: SmartAgv2403,
        rule: Rule98ScanERPCode,
        pair: CodePair,
        billId: Long,
        boxItemId: Long,
        wmsTaskId: Long,
    ) {
        // Same order as doWeighHttpPost: headers, then URL, then post, with a response recorded on
        // every exit once the request was logged.
        val taskId = robot.taskid()
        val headerMap = buildAllocHeaders(rule, { doHttpPostLog(robot, pair, it) }) ?: run {
            markAllocResponse(robot.robotId, taskId, boxItemId)
            return
        }
        val url = buildAllocUrl(rule) ?: run {
            markAllocResponse(robot.robotId, taskId, boxItemId)
            doHttpPostLog(
                robot, pair,
                "WARNING wms host/port/url invalid host=${rule.wmsHost} port=${rule.wmsPort} url=${rule.wmsUrl} caller=${rule.caller}"
            )
            return
        }
        doHttpPostLog(robot, pair, "url=$url")
        // The body carries the split codes, while the box row is later updated with the raw
        // combined code, so later calls to splitCodePair still find both parts.
        val bodyObj = mapOf(
            "robotId" to robot.robotId,
            "wmsTaskId" to wmsTaskId,
            "boxCode" to pair.boxCode,
            "erpCode" to pair.erpCode
        )
        doHttpPostLog(robot, pair, "req body=$bodyObj headers=${headerMap.keys}")
        val respBody = RestfulHelper.postjson(url, bodyObj, headerMap)?.trim()

        markAllocResponse(robot.robotId, taskId, boxItemId)
        doHttpPostLog(robot, pair, "resp body=${respBody?.take(500)}")

        val robotId = robot.robotId
        if (respBody.isNullOrBlank()) {
            doHttpPostWarn(robot, pair, 274, "${robotId}号车 请求WMS分配库位时，WMS返回空报文")
            return
        }
        if (false == respBody.isJson()) {
            doHttpPostWarn(robot, pair, 274, "${robotId}号车 请求WMS分配库位时，WMS返回的JSON不合法")
            return
        }
        val allocResult = GsonLib.toObject(respBody, AllocResult::class)
        if (false == allocResult.success) {
            doHttpPostWarn(robot, pair, 281, "${robotId}号车 请求WMS分配库位时，WMS返回失败：${allocResult.message}")
            return
        }
        val locationCode = allocResult.locationCode
        if (locationCode.isNullOrBlank()) {
            doHttpPostWarn(robot, pair, 285, "${robotId}号车 请求WMS分配库位时，WMS返回了空库位")
            return
        }
        val scene = robot.scenemodel()
        val cell = scene.cellof(locationCode) ?: run {
            doHttpPostWarn(
                robot,
                pair,
                290,
                "${robotId}号车 请求WMS分配库位时，WMS返回的库位不存在：${locationCode}"
            )
            return
        }

        val allocLog = AllocLog(
            robot.robotId,
            robot.taskid(),
            boxItemId,
            wmsTaskId,
            pair.boxCode,
            pair.erpCode,
            cell.cellid,
            locationCode
        )
        // Once stored, the next handler that sees this box applies this AllocLog instead of
        // requesting again.
        getAllocLogs(robot.robotId).add(allocLog)
        toUpdateBoxCode(robot, billId, boxItemId, pair.rawCode, cell)
    }

    fun toUpdateBoxCode(
        robot: SmartAgv2403,
        billId: Long,
        boxItemId: Long,
        boxCode: String,
        cell: CellInfo
    ) {
        val scene = robot.scenemodel()
        // shelfof may return null; the stored depth then falls back to the Outer flag.
        val shelf = scene.shelfof(cell.locationid)
        // Updates the ioswap_box row for the item, then copies the remark from v_ioswap_remark
        // into task_queue for the bill, only when the view has a row for it. A database error is
        // logged, not thrown, so the AllocLog already in memory stays.
        runCatching {
            IWoodORM.instance().context().run {
                table("ioswap_box")
                    .whereEq("itemid", boxItemId)
                    .update {
                        it.set("boxcode", boxCode)
                        it.set("dstcellid", cell.cellid)
                        it.set("dstshelfid", cell.locationid)
                        it.set("dstheight", cell.height)
                        it.set("dstalias", cell.aliasname)
                        it.set("dstdepth", shelf?.depth ?: DualDepthFlag.Outer.code)
                    }
                exe(
                    """
                UPDATE task_queue
                SET remark = (
                    SELECT v.remark
                    FROM v_ioswap_remark AS v
                    WHERE v.taskid = $billId
                )
                WHERE task_id = $billId
                  AND EXISTS (
                    SELECT 1 FROM v_ioswap_remark AS v WHERE v.taskid = $billId
                  )
            """.trimIndent()
                )
            }
        }.onFailure {
            toUpdateBoxCodeLog(robot, boxCode, "ERROR: $it")
        }
    }

    /** 拆分并校验箱码与 ERP 码；校验失败返回 null。 */
    fun splitCodePair(robotId: Long, rule: Rule98ScanERPCode, code: String?): CodePair? {
        // Example with splitter '|' and a rule whose matchBoxCode accepts 'B123': 'B123|E9' gives
        // boxCode B123 and erpCode E9, and 'E9|B123' gives the same, because the box code is found
        // by matching, not by position.
        if (code.isNullOrBlank()) {
            splitCodePairLog(robotId, code, "WARNING code is null/blank")
            return null
        }
        val pair = code.split(rule.codeSplitter)
        // The part count is checked only when an empty ERP code is not allowed; with
        // allowEmptyERPCode, one part or three parts pass this step.
        if (rule.allowEmptyERPCode.not() && pair.size != 2) {
            splitCodePairLog(robotId, code, "WARNING code pair size is not 2")
            return null
        }
        val boxCode = pair.firstOrNull { rule.matchBoxCode(it) }?.trim().also {
            if (it == null) {
                splitCodePairLog(
                    robotId,
                    code,
                    "WARNING box code not found"
                )
                return null
            }
        }.orEmpty()
        // The ERP code is the first part that differs from the box code. With allowEmptyERPCode
        // and the input 'B123' alone, no part differs and erpCode becomes empty.
        val erpCode = pair.firstOrNull { it != boxCode }?.trim().also {
            if (it.isNullOrBlank() && rule.allowEmptyERPCode.not()) {
                splitCodePairLog(
                    robotId,
                    code,
                    "WARNING erp code not found"
                )
                return null
            }
        }.orEmpty()
        return CodePair(
            boxCode = boxCode,
            erpCode = erpCode,
            rawCode = code
        )
    }

    /**
     * Handles every box in the list, so one event can start several requests, each throttled per
     * item.
     */
    fun onBeforeCalculateTarget(e: IOSwapBeforeCalculateTargetEvent) {
        val robot = e.robot
        val rule = getRule98(robot.info.sceneId) ?: return
        e.boxlist.forEach { box ->
            if (false == rule.isUnknownCell(box.dstalias)) return@forEach
            val allocLog = getAllocLog(robot.robotId, robot.taskid(), box.itemid)
            if (null != allocLog) {
                applyAllocLog(robot, box, allocLog, "onBeforeCalculateTarget")
            } else {
                toRequestPuttingLocation(robot, box, rule, "onBeforeCalculateTarget")
            }
        }
    }

    fun onSelectTarget(e: IOSwapBeforeSelectTargetEvent) {
        val robot = e.robot
        val rule = getRule98(robot.info.sceneId) ?: return
        e.boxlist.forEach { box ->
            if (false == rule.isUnknownCell(box.dstalias)) return@forEach
            val allocLog = getAllocLog(robot.robotId, robot.taskid(), box.itemid)
            if (null != allocLog) {
                applyAllocLog(robot, box, allocLog, "onSelectTarget")
            } else {
                toRequestPuttingLocation(robot, box, rule, "onSelectTarget")
            }
        }

        // After destinations are filled in, the chosen action is cancelled if its box still has an
        // unknown destination because no allocation has arrived yet.
        val box = e.action?.box ?: return
        if (rule.isUnknownCell(box.dstalias)) {
            e.cancelled = true
            onSelectTargetLog(e, "cancelled: dst=${box.dstalias}")
        }
    }

    fun applyAllocLog(
        robot: SmartAgv2403,
        box: IOSwapBox,
        allocLog: AllocLog,
        cause: String? = null,
    ) {
        // The cell is looked up by id, not by alias, so the alias kept in the log is used only for
        // the warning text.
        applyAllocLogLog(robot, cause, "box=${box.boxid()} log=$allocLog")
        val scene = robot.scenemodel()
        val cell = scene.cellof(allocLog.cellId) ?: run {
            applyAllocLogLog(robot, cause, "WARNING cell not found: ${allocLog.cellId}:${allocLog.cellAlias}")
            return
        }
        with(box) {
            this.dstalias = cell.aliasname
            this.dstcellid = cell.cellid
            this.dstheight = cell.height

            // If the shelf is missing, the alias, cell id and height set above stay on the box
            // while the shelf fields keep their old values.
            val shelf = scene.shelfof(cell.locationid) ?: run {
                applyAllocLogLog(robot, cause, "WARNING shelf not found: ${cell.locationid}")
                return
            }

            this.dstshelfid = shelf.locationId
            this.dstpointid = shelf.pointId
            this.dstshelfname = shelf.locationName
            this.dstshelfposy = shelf.locationy
            this.dstshelfposx = shelf.locationx
            this.dstshelfdir = shelf.direction.toInt()
            this.dstdepth = shelf.depth
        }
    }

    fun onAfterTakingBoxEvent(e: AfterTakingBoxEvent) {
        val robot = e.robot
        val box = e.boxinfo
        val rule = getRule98(robot.info.sceneId) ?: return
        // Handles only boxes still bound for an unknown cell; the same apply-or-request choice
        // runs as in the other handlers.
        if (false == rule.isUnknownCell(box.dstalias)) return
        val allocLog = getAllocLog(robot.robotId, robot.taskid(), box.itemid)
        if (null != allocLog) {
            applyAllocLog(robot, box, allocLog, "onAfterTaking")
        } else {
            toRequestPuttingLocation(e.robot, box, rule, "onAfterTaking")
        }
    }

    /** 取箱后通知WMS前，把箱码还原为拆分后的箱码 */
    fun onPublishAfterTaking(e: BeforePublishToWMSAfterTakingEvent) {
        // Only the box-code part of the scanned code is sent to WMS after taking.
        onBeforePublishToWms(e.robot.robotId, e.robot.info.sceneId, e.box, "taken from ${e.cell.aliasname}")
    }

    fun onBeforePublishToWms(robotId: Long, sceneId: Long, box: IOSwapBox, cause: String?) {
        val rule = getRule98(sceneId) ?: return
        // If the code does not split, the box is left unchanged. For example, 'B123' alone with
        // allowEmptyERPCode off has one part and returns null.
        val pair = splitCodePair(robotId, rule, box.boxcode) ?: return
        onBeforePublishToWmsLog(robotId, cause, "rawCode=${box.boxcode} boxCode=${pair.boxCode}")
        // Changes the event's box object in place, so the publisher sends the box code alone.
        box.boxcode = pair.boxCode
    }

    /** 放箱后通知WMS前，把箱码还原为拆分后的箱码 */
    fun onPublishAfterPutting(e: BeforePublishToWMSAfterPuttingEvent) {
        onBeforePublishToWms(e.robot.robotId, e.robot.info.sceneId, e.box, "put to ${e.cell.aliasname}")
    }

    /**
     * Box-status messages go through the same reduction, using the task's scene to find the rule.
     */
    fun onPublishBoxStatus(e: BeforePublishToWMSBoxStatusEvent) {
        onBeforePublishToWms(e.robotid, e.task.sceneId, e.boxinfo, "onPublishBoxStatus")
    }

    /**
     * Each helper fixes the method label passed to log, so Influx entries can be filtered per
     * handler; the Warn helpers also raise a live alert with the given number.
     */
    private fun onRobotStateMsgLog(robotId: Long, m: Any?) = log(robotId, "onRobotStateMsg", m)
    private fun onBeforeMovingLog(e: BeforeMovingToWorkingTargetEvent, msg: Any?) = log(e.robot.robotId, "onBeforeMoving", msg)
    internal fun toRequestPuttingLocationLog(robot: SmartAgv2403, cause: String, box: IOSwapBox, msg: Any?) = log(robot.robotId, "toRequestPuttingLocation $cause box=${box.boxid()}", msg)
    internal fun doWeighHttpPostLog(robot: SmartAgv2403, msg: Any?) = log(robot.robotId, "doWeighHttpPost", msg)
    private fun doWeighHttpPostWarn(robot: SmartAgv2403, lineNo: Int, msg: Any?) = toLogAndWarn(robot, lineNo, msg.toString()) { doWeighHttpPostLog(robot, it) }
    internal fun doHttpPostLog(robot: SmartAgv2403, pair: CodePair, msg: Any?) = log(robot.robotId, "doHttpPost $pair", msg)
    private fun doHttpPostWarn(robot: SmartAgv2403, pair: CodePair, lineNo: Int, msg: Any?) = toLogAndWarn(robot, lineNo, msg.toString()) { doHttpPostLog(robot, pair, it) }
    private fun toUpdateBoxCodeLog(robot: SmartAgv2403, boxCode: String, msg: Any?) = log(robot.robotId, "toUpdateBoxInfo $boxCode", msg)
    private fun splitCodePairLog(robotId: Long, code: String?, msg: Any?) = log(robotId, "splitCodePair code=$code", msg)
    private fun onSelectTargetLog(e: IOSwapBeforeSelectTargetEvent, msg: Any?) = log(e.robot.robotId, "onSelectTarget", msg)
    private fun applyAllocLogLog(robot: SmartAgv2403, cause: String?, msg: Any?) = log(robot.robotId, "applyAllocLog $cause", msg)
    private fun onBeforePublishToWmsLog(robotId: Long, cause: String?, msg: Any?) = log(robotId, "onBeforePublishToWms $cause", msg)
}
