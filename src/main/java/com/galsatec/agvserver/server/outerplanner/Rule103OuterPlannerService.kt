/*
 * Connects robots in scenes that have a Rule103OuterPlanner rule to an external HTTP planning
 * service through event-bus hooks. A planning query sends every robot in the scene, as an
 * AgentState, to the plan URL. It then soft-stops any robots the reply names and applies the
 * returned action, turning point-id lists into PathModel lists that are injected into the robot.
 * While a robot drives forward or backward, each new state snapshot is sent to a detect URL, and
 * the robots it names are soft-stopped. Parking checks try parkable-v2 first and fall back to v1,
 * with a one-hour cooldown for each host, port and URL. The circuit-breaker counters are shared by
 * all planning calls in the process; cancelled chassis moves or rotations send a cancel request.
 */
package com.galsatec.agvserver.server.outerplanner

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeAcceptParkingPointEvent
import com.galsatec.agvserver.server.event.BeforeChasRotateEvent
import com.galsatec.agvserver.server.event.BeforeGettingCollisionManagerEvent
import com.galsatec.agvserver.server.event.BeforeMainEventLoopEvent
import com.galsatec.agvserver.server.event.BeforeOuterParkableRequestEvent
import com.galsatec.agvserver.server.event.BeforeOuterParkableV2RequestEvent
import com.galsatec.agvserver.server.event.BeforeOuterPlanningRequestEvent
import com.galsatec.agvserver.server.event.BeforeQueryOuterPlannerEvent
import com.galsatec.agvserver.server.httpclient.OkHttpClientFactory
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SoftStopCmd
import com.galsatec.agvserver.server.rcs.astar.AStarPathPlanningV2
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule103OuterPlanner
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.galsatec.common.strings.isJson

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.springframework.http.HttpStatus

object Rule103OuterPlannerService : Runnable {
    /**
     * Makes run() take effect once: compareAndSet turns repeated or concurrent calls into no-ops,
     * so "afterRun" is raised only once.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * One client is shared by every request below. All calls use execute(), so the calling event
     * thread blocks for up to the 10 s call timeout.
     */
    private val okHttpClient = OkHttpClientFactory.newOkHttpClient().newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    /**
     * Counts only calls in doPostPlanningRequest that throw. A completed exchange with a 4xx or
     * 5xx status resets the count to 0.
     */
    private val consecutiveFailures = AtomicInteger(0)
    /**
     * Epoch milliseconds until which planning requests are answered locally with 503. Any past
     * value, including the initial 0, lets requests through.
     */
    private val circuitOpenUntil = AtomicLong(0)
    /**
     * Written by whichever failure opens the circuit and read by other threads when they build the
     * 503 message.
     */
    @Volatile
    private var circuitOpenReason: String? = null

    /**
     * Example: five throwing planning calls in a row open the circuit for 10 000 ms.
     */
    private const val CIRCUIT_FAILURE_THRESHOLD = 5
    private const val CIRCUIT_COOLDOWN_MS = 10_000L
    /**
     * Maps a robot id to the robotstate timenanos last sent to detect, so the same state snapshot
     * is never posted twice.
     */
    private val lastDetectTimeNanos = ConcurrentHashMap<Long, Long>()
    /**
     * Keys have the form "host:port" followed by the v2 URL; values are the epoch milliseconds
     * until which v2 is bypassed.
     */
    private val parkableV2CooldownUntil = ConcurrentHashMap<String, Long>()
    /**
     * 3 600 000 ms is one hour.
     */
    private const val PARKABLE_V2_COOLDOWN_MS = 3_600_000L

    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)
    /**
     * Writes to the robot Influx table, tagged with this object's simple class name and the given
     * method name.
     */
    fun log(method: String, robotId:Long, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }

    override fun run() {
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    /**
     * The chassis move and rotate hooks are registered with 103.0; the others use the hook
     * default.
     */
    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook<BeforeQueryOuterPlannerEvent>{ onOuterPlanning(it) }
        EventBusService.hook<BeforeGettingCollisionManagerEvent>{ onGettingCollisionManager(it) }
        EventBusService.hook<BeforeAcceptParkingPointEvent>{ onAcceptParkingPoint(it) }
        EventBusService.hook<BeforeChasMovingEvent>(103.0){ onBeforeChasMoving(it) }
        EventBusService.hook<BeforeChasRotateEvent>(103.0){ onBeforeChasRotating(it) }
        EventBusService.hook<BeforeMainEventLoopEvent>{ onBeforeMainEventLoop(it) }
    }

    fun onBeforeMainEventLoop(e: BeforeMainEventLoopEvent) {
        val robot = e.robot
        val state = robot.robotstate()
        // A missing map entry counts as 0. When the snapshot time has not changed since the last
        // detect, nothing is sent.
        if (state.timenanos == (lastDetectTimeNanos[robot.robotId] ?: 0L)) return
        // Only forward or backward driving triggers detect; rotating or idle robots are skipped
        // and their timestamp is not recorded.
        if (!robot.isforwardmoving() && !robot.isbackwardmoving()) return
        // Recorded before the request is sent, so a failed detect is not retried for the same
        // snapshot.
        lastDetectTimeNanos[robot.robotId] = state.timenanos

        val scene = robot.scenemodel()
        val rule = Rule103OuterPlanner.cachedlist.bysceneid(scene.sceneid).firstOrNull() ?: return
        val detectUrl = rule.detectUrl

        val modelId = robot.info.modelId

        // Every robot in the scene is included, this one too, each with the goal from
        // getRobotGoal.
        val agents = getSceneRobots(scene.sceneid).map { mapRobotToAgentState(it, getRobotGoal(it)) }

        val request = PlanningRequest(
            scene.sceneid.toInt(),
            robot.robotId.toInt(),
            modelId,
            agents
        )

        // Synchronous, and not gated by the circuit breaker used for planning.
        val response = doPostDetectRequest(request, rule, detectUrl)
        // Code 0 means success. HTTP statuses and the 500 used for exceptions both reach this
        // branch and are only logged.
        if (response.code != 0) {
            logBeforeMainEventLoop(robot, "WARNING detect 失败, code=${response.code}, msg=${response.message}")
            return
        }

        val stops = response.stops
        if (stops.isNullOrEmpty()) return

        logBeforeMainEventLoop(robot, "detect stops=$stops")
        // Stop ids can refer to any robot, not just the one whose loop raised the event.
        stops.forEach {
            toStopRobot(it.toLong())
        }
    }

    /**
     * Never throws: a 2xx reply with a body is parsed, a 2xx reply without one becomes 204, a
     * non-2xx reply keeps its status and reason, and any exception (parse errors included) becomes
     * 500. The URL is built by plain concatenation, so detectUrl must begin with its own slash.
     */
    fun doPostDetectRequest(request: PlanningRequest, rule: Rule103OuterPlanner, detectUrl: String): PlanningResponse {
        val jsonRequest = GsonLib.toJson(request)
        val url = "http://${rule.host}:${rule.port}${detectUrl}"
        return runCatching {
            okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .post(jsonRequest.toRequestBody("application/json".toMediaType()))
                    .build()
            ).execute().use { rs ->
                if (rs.isSuccessful) {
                    rs.body?.string()?.let { GsonLib.toObject(it, PlanningResponse::class.java) }
                        ?: PlanningResponse(
                            code = HttpStatus.NO_CONTENT.value(),
                            message = "No response from detect service",
                            timestamp = Helpers.now(),
                            agentId = request.agentId
                        )
                } else {
                    PlanningResponse(
                        code = rs.code,
                        message = rs.message,
                        timestamp = Helpers.now(),
                        agentId = request.agentId
                    )
                }
            }
        }.getOrElse { e ->
            PlanningResponse(
                code = HttpStatus.INTERNAL_SERVER_ERROR.value(),
                message = e.message ?: "Unknown error",
                timestamp = Helpers.now(),
                agentId = request.agentId
            )
        }
    }

    /**
     * Only cancelled rotations lead to a cancel request; uncancelled ones are ignored.
     */
    fun onBeforeChasRotating(e: BeforeChasRotateEvent) {
        if (e.cancelled) doCancelPlanning(e.robot)
    }

    fun onBeforeChasMoving(e: BeforeChasMovingEvent) {
        if (e.cancelled) doCancelPlanning(e.robot)
    }

    /**
     * Fire-and-forget: without a rule it returns silently, and without a cancel URL it logs. Every
     * failure is only logged and nothing is reported back to the caller.
     */
    fun doCancelPlanning(robot: SmartAgv2403) {
        val scene = robot.scenemodel()
        val rule = Rule103OuterPlanner.cachedlist.bysceneid(scene.sceneid).firstOrNull() ?: return
        val api = rule.cancelUrl ?: run {
            logDoCancelPlanning(robot, "WARNING rule103.apis.cancel 地址未配置")
            return
        }

        // Unlike PlanningRequest, the scene and robot ids are passed here as Long without
        // conversion to Int.
        val request = CancelRequest(scene.sceneid, robot.robotId, state = mapRobotToAgentState(robot, getRobotGoal(robot)))
        val jsonRequest = GsonLib.toJson(request)
        val url = "http://${rule.host}:${rule.port}${api}"

        runCatching {
            okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .post(jsonRequest.toRequestBody("application/json".toMediaType()))
                    .build()
            ).execute().use { rs ->
                if (!rs.isSuccessful) {
                    logDoCancelPlanning(robot, "WARNING rule103 取消规划失败, 状态码: ${rs.code}, 响应体: ${rs.body?.string()}")
                } else {
                    // The trimmed body must pass isJson before it is parsed. A parsed reply with
                    // success=false is logged; a successful one produces no log.
                    rs.body?.string()?.trim()?.let {
                        if (it.isJson()) {
                            GsonLib.toObject(it, CancelResponse::class.java).let { result ->
                                if (!result.success) {
                                    logDoCancelPlanning(robot, "WARNING rule103 取消规划失败: $result")
                                }
                            }
                        } else {
                            logDoCancelPlanning(robot, "WARNING rule103 取消规划失败: 响应体不是有效的JSON, `${it}`")
                        }
                    } ?: run {
                        logDoCancelPlanning(robot, "WARNING rule103 取消规划失败: 响应体为空")
                    }
                }
            }
        }.onFailure { e ->
            logDoCancelPlanning(robot, "WARNING rule103 取消规划时，发生异常: ${e.message}")
        }
    }

    fun onGettingCollisionManager(e: BeforeGettingCollisionManagerEvent) {
        // The first handler to claim the event wins; when this one claims it, any manager set
        // earlier is replaced.
        if (e.handled) return
        //不是rule103场景，直接返回
        if (Rule103OuterPlanner.cachedlist.bysceneid(e.sceneId).isEmpty()) return
        // Claimed for every scene that has at least one Rule103OuterPlanner rule.
        e.handled = true
        e.manager = FakeCollisionManager
    }


    fun onOuterPlanning(e: BeforeQueryOuterPlannerEvent) {
        // The event is claimed only after a rule and a non-blank plan URL are found; otherwise it
        // stays unhandled so other handlers can act.
        if (e.handled) return
        val robot = e.robot
        val scene = robot.scenemodel()
        val rule = Rule103OuterPlanner.cachedlist.bysceneid(scene.sceneid).firstOrNull() ?: run {
            logOnOuterPlanning(e, "WARNING rule103 未配置外部规划服务")
            return
        }
        if (rule.planUrl.isNullOrBlank()) {
            logOnOuterPlanning(e, "WARNING rule103.apis.plan 地址未配置")
            return
        }
        // Set before the network call, so a failed plan still leaves the event handled and the
        // robot's path unchanged.
        e.handled = true

        val modelId = robot.info.modelId

        // This overload gives the requesting robot the event's goal instead of getRobotGoal.
        val agents = getSceneRobots(scene.sceneid).map { mapRobotToAgentState(e, it) }

        val request = PlanningRequest(scene.sceneid.toInt(), robot.robotId.toInt(), modelId, agents, e.parkOnly)

        // Raised with the request before it is serialized and posted.
        EventBusService.raise(BeforeOuterPlanningRequestEvent(robot, scene.sceneid, request))
        logOnOuterPlanning(e, "request=$request")

        // Goes through the circuit breaker, so while the circuit is open this returns 503 at once.
        val response = doPostPlanningRequest(request, rule)
        logOnOuterPlanning(
            e,
            "response code=${response.code} msg=${response.message} result=${response.result} stops=${response.stops} pointCount=${response.pointList?.size}"
        )

        // 1. 调用失败，记录后直接返回
        if (response.code != 0) {
            logOnOuterPlanning(
                e,
                "WARNING rule103 规划失败, 错误码: ${response.code}, 错误信息: ${response.message}"
            )
            return
        }

        // 2. 处理 stops：按 stops 软停对应车辆
        val stops = response.stops
        // Stops are applied before the action is checked, so they take effect even when result is
        // null.
        if (!stops.isNullOrEmpty()) {
            stops.forEach { stopRobotId ->
                toStopRobot(stopRobotId.toLong())
            }
        }

        // 3. 按 result.action 处理
        val result = response.result
        if (result == null) {
            logOnOuterPlanning(e, "WARNING rule103 result.action == null")
            return
        }

        // Anything Actions.of returns other than MOVE, ROTATE or WAIT falls to the else branch,
        // which only logs.
        when (Actions.of(result.action)) {
            Actions.MOVE -> {
                // The waypoint only acts as a guard here; the path comes from pointList, and
                // because position and goal are passed, injectPlannedPath uses setTargetPath.
                if (result.waypoint == null) {
                    logOnOuterPlanning(e, "WARNING rule103 waypoint == null")
                    return
                }
                injectPlannedPath(robot, scene, response.pointList, e.position, e.goal)
            }

            Actions.ROTATE -> {
                // The path is emptied first, then pointList is injected as a planned list with no
                // position or goal, and then the rotation to targetHeading is requested.
                robot.setEmptyPath(e.goal)
                injectPlannedPath(robot, scene, response.pointList)
                robot.tryRotateNow(result.targetHeading)
            }

            Actions.WAIT -> {
                robot.setEmptyPath(e.goal)
                logOnOuterPlanning(e, "return action=wait")
            }

            else -> {
                logOnOuterPlanning(e, "WARNING rule103 unknown action=${result.action}")
            }
        }
    }

    /**
     * 将外规划返回的点号序列转换为 PathModel 序列。
     * - 相邻点若有直连 Path 则直接使用；
     * - 没有直连 Path 则通过 scene.findShortestPath 查最短路径并展开。
     * @return 展开后的路段序列；无法转换或结果为空时返回 null。
     */
    fun pointListToPathList(scene: SceneModel, pointList: List<Long>, chasangle: Int, modelId: Int, sideMoveEnabled: Boolean): List<PathModel>? {
        // Needs at least two ids, and any id the scene does not know makes the whole result null.
        // Repeated neighbours are skipped: [7,7,9] yields only the 7→9 segment, and [7,7] yields
        // nothing and therefore null.
        if (pointList.size < 2) return null
        // The return inside map is a non-local return, so it exits pointListToPathList with null.
        val points = pointList.map { scene.pointOf(it) ?: return null }
        val paths = ArrayList<PathModel>()
        var heading = chasangle
        for (i in 0 until points.size - 1) {
            val a = points[i]; val b = points[i + 1]
            if (a.pointId == b.pointId) continue
            val direct = scene.pathof(PathModel.longkeyof(a.pointId, b.pointId))
            if (direct != null) {
                paths += direct
                // The heading is carried forward so the next shortest-path search starts from the
                // orientation the robot would have after this segment.
                heading = headingAfter(direct, heading, scene.info.maxXyMiss)
                continue
            }
            // Searched with no excluded points. If any gap cannot be bridged, the whole conversion
            // is abandoned.
            val r = scene.findShortestPath(a, b, heading, modelId, emptySet(), sideMoveEnabled) ?: return null
            val part = r.pathList
            if (part.isNullOrEmpty()) return null
            paths += part
            heading = headingAfter(part.last(), heading, scene.info.maxXyMiss)
        }
        return paths.ifEmpty { null }
    }

    /**
     * A forward-only path gives the path angle, and a backward-only path gives the angle plus 180,
     * both normalized. When both flags are set, or neither is, the direction with the lower
     * turning cost from the current heading is chosen, and a tie goes to forward.
     */
    fun headingAfter(path: PathModel, current: Int, maxXyMiss: Double): Int {
        // A path that starts and ends at the same point does not change the heading.
        if (path.src.pointId == path.dst.pointId) return current
        val forward = PointHelper.normalize_degree_0to360(path.angle)
        val backward = PointHelper.normalize_degree_0to360(path.angle + 180)
        val to = when {
            path.forwardFlag && !path.backwardFlag -> forward
            !path.forwardFlag && path.backwardFlag -> backward
            else -> {
                val f = AStarPathPlanningV2.getTurningCost(current.toDouble(), forward, maxXyMiss)
                val b = AStarPathPlanningV2.getTurningCost(current.toDouble(), backward, maxXyMiss)
                if (f <= b) forward else backward
            }
        }
        // toInt drops any fractional degrees, so 89.9 becomes 89.
        return to.toInt()
    }

    /**
     * 将外规划给出的 pointList 转换为 PathModel 序列并注入车辆。
     */
    fun injectPlannedPath(robot: SmartAgv2403, scene: SceneModel, pointList: List<Long>?,
                                  position: PointModel? = null, goal: PointModel? = null) {
        // Null leaves the robot untouched, while an empty list clears its planned paths.
        if (pointList == null) return
        if (pointList.isEmpty()) {
            robot.setPlannedPathList(emptyList())
            return
        }
        val paths = pointListToPathList(scene, pointList, robot.chasangle().toInt(), robot.info.modelId, robot.info.canSideMove())
        if (paths.isNullOrEmpty()) {
            robot.setPlannedPathList(emptyList())
            // A failed conversion also clears the planned paths, so the robot does not keep an
            // outdated plan. Only the first 10 ids are logged.
            logInjectPlannedPath(robot, "WARNING pointList 无法转换，已清空 plannedPathList, size=${pointList.size}, ids=${pointList.take(10)}")
            return
        }
        // Only the MOVE branch passes both values, so only MOVE goes through setTargetPath.
        if (position != null && goal != null) {
            robot.setTargetPath(position, goal, PathListModel(paths))
        } else {
            robot.setPlannedPathList(paths)
        }
        val size = paths.size
        // The first five segments are logged as "src>dst" pairs.
        val head = paths.take(5).map { "${it.src.pointId}>${it.dst.pointId}" }
        logInjectPlannedPath(robot, "injected paths=$size head=$head")
    }

    /**
     * 向车辆发送软停指令；车辆已在软停，或底盘空闲且无待执行底盘指令时跳过。
     */
    fun toStopRobot(robotId: Long) {
        val robot = RobotLsmService[robotId] ?: run {
            logToStopRobot(robotId, "WARNING robot not found")
            return
        }
        // Avoids sending a second soft stop to a robot that is already stopping.
        if (robot.issoftstopping()) {
            logToStopRobot(robotId, "skip: soft stopping")
            return
        }
        // An idle chassis with no pending command has nothing to stop.
        if (robot.robotstate().chasidle() && !robot.hasPendingChasCmd()) {
            logToStopRobot(robotId, "skip: chas idle")
            return
        }
        // Takes the next command number from inccmdno() for the robot being stopped, which may
        // differ from the caller's robot.
        val cmd = SoftStopCmd(0, robot.inccmdno())
        logToStopRobot(robotId, "cmd=$cmd")
        robot.toSendRcsCmd(cmd)
    }

    fun doPostPlanningRequest(request: PlanningRequest, rule: Rule103OuterPlanner): PlanningResponse {
        // While the circuit is open, no network call is made. Example: after five straight
        // timeouts, a call within the next 10 s gets 503 "Circuit breaker open: <message of the
        // fifth timeout>".
        if (System.currentTimeMillis() < circuitOpenUntil.get()) {
            return PlanningResponse(
                code = HttpStatus.SERVICE_UNAVAILABLE.value(),
                message = "Circuit breaker open: $circuitOpenReason",
                timestamp = Helpers.now(),
                agentId = request.agentId
            )
        }

        val jsonRequest = GsonLib.toJson(request)
        val url = "http://${rule.host}:${rule.port}${rule.planUrl}"
        return runCatching {
            okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .post(jsonRequest.toRequestBody("application/json".toMediaType()))
                    .build()
            ).execute().use { rs ->
                if (rs.isSuccessful) {
                    rs.body?.string()?.let { GsonLib.toObject(it, PlanningResponse::class.java) }
                        ?: PlanningResponse(
                            code = HttpStatus.NO_CONTENT.value(),
                            message = "No response from outer planner service",
                            timestamp = Helpers.now(),
                            agentId = request.agentId
                        )
                } else {
                    // The error body is cut to 500 characters. It is read inside its own
                    // runCatching so that a failed read still keeps the HTTP status.
                    val body = runCatching { rs.body?.string()?.take(500) }.getOrNull()
                    // Builds "reason | body"; the body part is left out when it is blank.
                    val msg = listOfNotNull(rs.message, body.takeIf { !it.isNullOrBlank() }).joinToString(" | ")
                    PlanningResponse(
                        code = rs.code,
                        message = msg,
                        timestamp = Helpers.now(),
                        agentId = request.agentId
                    )
                }
            }
        }.onSuccess {
            // Runs for every completed exchange, including 4xx and 5xx replies, so only thrown
            // exceptions build up toward the threshold.
            consecutiveFailures.set(0)
        }.onFailure { e ->
            val robotId = request.agentId.toLong()
            log("doPostPlanningRequest", robotId, "WARNING outer planner request failed: ${e.message}")
            // The agent id is turned back into a robot id only to tag the log entries.
            onCircuitFailure(robotId, e.message)
        }.getOrElse { e ->
            PlanningResponse(
                code = HttpStatus.INTERNAL_SERVER_ERROR.value(),
                message = e.message ?: "Unknown error",
                timestamp = Helpers.now(),
                agentId = request.agentId
            )
        }
    }

    private fun onCircuitFailure(robotId: Long, message: String?) {
        // The counter is reset after tripping, so once the cooldown ends another five failures are
        // needed to open the circuit again.
        val failures = consecutiveFailures.incrementAndGet()
        if (failures >= CIRCUIT_FAILURE_THRESHOLD) {
            circuitOpenUntil.set(System.currentTimeMillis() + CIRCUIT_COOLDOWN_MS)
            consecutiveFailures.set(0)
            circuitOpenReason = message
            log("circuitBreaker", robotId, "WARNING outer planner circuit open for ${CIRCUIT_COOLDOWN_MS}ms after $failures consecutive failures: $message")
        }
    }

    fun getSceneRobots(sceneId: Long): List<SmartAgv2403> {
        // Selects robots by info.sceneId, so the list includes the requester as well as robots in
        // any state.
        return RobotLsmService.filter {
            it.info.sceneId == sceneId
        }
    }

    fun mapRobotToAgentState(e: BeforeQueryOuterPlannerEvent, robot: SmartAgv2403): AgentState {
        // The requester's goal is taken from the event as it is, even when it is null, with no
        // fallback.
        val goal = if (robot.robotId == e.robot.robotId) e.goal else getRobotGoal(robot)
        return mapRobotToAgentState(robot, goal)
    }

    fun mapRobotToAgentState(robot: SmartAgv2403, goal: PointModel?): AgentState {
        val state = robot.robotstate()
        var posX: Double = state.posX
        var posY: Double = state.posY
        // The coordinates of robot.pos(), when present, take priority over the raw posX and posY
        // in the robot state.
        robot.pos()?.let {
            posX = it.x
            posY = it.y
        }
        return AgentState(
            timestamp = state.timeInMillis,
            agentId = robot.robotId.toInt(),
            modelId = robot.info.modelId,
            chassisLength = robot.info.chasLength,
            chassisWidth = robot.info.chasWidth,
            priority = robot.priority(),
            position = PointXY(posX, posY),
            goal = mapPointToPointXY(goal),
            status = mapRobotStatus(robot),
            linearVelocity = state.linearSpeed,
            linearAcceleration = 0.4,
            waypoint = getRobotWaypointXY(robot),
            angularVelocity = state.angularSpeed,
            angularAcceleration = 22.5,
            heading = state.chasOrientation,
            targetHeading = getRobotTargetHeading(robot),
        )
    }

    fun getRobotGoal(robot: SmartAgv2403): PointModel? {
        //任务终点
        robot.bizgoal()?.let { if (!it.isEmpty()) return it }
        //根据当前位置设置一个终点
        robot.pos()?.let { if (!it.isEmpty()) return it }
        //根据当前坐标取最近的点
        val posX = robot.posx()
        val posY = robot.posy()
        val scene = robot.scenemodel()
        return scene.nearPointOf(posX, posY, 10.0)
    }

    fun mapPointToPointXY(point: PointModel?): PointXY? {
        return if (point == null) null
        else PointXY(point.x, point.y)
    }

    fun mapRobotStatus(robot: SmartAgv2403): String {
        val state = robot.robotstate()
        if (robot.hasPendingChasCmd()) {
            when(robot.lastchascmd()?.cmd) {
                is ChasRotateCmd, is ChasForwardCmd, is ChasBackwardCmd,
                is SideForwardCmd, is SideBackwardCmd, is SoftStopCmd -> {}
            }
        }
        // Checks run in order: an error state or a duty flag other than UTILIZED gives ERROR, then
        // idle gives IDLE. Soft stopping is checked before rotation, so a robot soft-stopping
        // mid-rotation reports MOVING.
        return if (state.error() || robot.dutyflag != RobotDutyFlag.UTILIZED) "ERROR"
        else if (state.chasidle()) "IDLE"
        else if (robot.issoftstopping()) "MOVING"
        else if (robot.isrotating()) "ROTATING"
        else if (robot.isforwardmoving() || robot.isbackwardmoving()) "MOVING"
        else "WORKING"
    }

    fun getRobotWaypointXY(robot: SmartAgv2403): PointXY? {
        // A waypoint exists only while driving forward or backward; an empty next passing point
        // gives null.
        return if (robot.isforwardmoving() || robot.isbackwardmoving()) robot.nextPassingPoint().let {
            if (it.isNotEmpty()) PointXY(it.x, it.y) else null
        } else null
    }
    fun getRobotTargetHeading(robot: SmartAgv2403): Double {
        //当前转到那个角度
        val state = robot.robotstate()
        //否则当前角度是什么，即没有下一个角度,输出当前角度
        val heading = if (robot.isrotating()) {// 如果在旋转,输出最后的目标角度
            // Uses the angle of the most recent ChasRotateCmd in the command history.
            robot.historycmdlist().lastOrNull { it.cmd is ChasRotateCmd }?.let { cmdlog ->
                (cmdlog.cmd as? ChasRotateCmd)?.let {
                    it.angle
                }
            }
        } else null

        // When the robot is not rotating, or has no rotate command in its history, the current
        // chassis orientation is used.
        return heading ?: state.chasOrientation
    }
    private fun parkableV2CooldownKey(rule: Rule103OuterPlanner, url: String): String {
        // Includes host and port, so the same path on different planners is cooled down
        // separately.
        return "${rule.host}:${rule.port}$url"
    }

    /**
     * The now parameter defaults to the current time and can be given explicitly.
     */
    fun markParkableV2Unsupported(rule: Rule103OuterPlanner, url: String, now: Long = System.currentTimeMillis()) {
        parkableV2CooldownUntil[parkableV2CooldownKey(rule, url)] = now + PARKABLE_V2_COOLDOWN_MS
    }

    fun isParkableV2CoolingDown(rule: Rule103OuterPlanner, url: String, now: Long = System.currentTimeMillis()): Boolean {
        return now < (parkableV2CooldownUntil[parkableV2CooldownKey(rule, url)] ?: 0L)
    }

    fun onAcceptParkingPoint(e: BeforeAcceptParkingPointEvent) {
        // Without a rule for the robot's scene, acceptable is left as the event already holds it.
        val rule = Rule103OuterPlanner.cachedlist.bysceneid(e.robot.info.sceneId).firstOrNull() ?: return
        val v2api = rule.parkableV2Url
        // v1 is used when no v2 URL is configured or while v2 is cooling down after a 404 or 405.
        if (v2api.isNullOrBlank() || isParkableV2CoolingDown(rule, v2api)) {
            doParkableV1(e, rule)
            return
        }
        doParkableV2(e, rule, v2api)
    }

    /**
     * Leaves acceptable unchanged when there are no friends, no usable friend positions, an
     * unmappable parking point, an empty body or an exception. A non-2xx reply becomes
     * parkable=true with code 502, which does set acceptable.
     */
    fun doParkableV1(e: BeforeAcceptParkingPointEvent, rule: Rule103OuterPlanner) {
        val api = rule.parkableUrl
        if (api.isNullOrBlank()) {
            logDoParkableV1(e, "WARNING rule103.apis.parkable 地址未配置")
            return
        }
        logDoParkableV1(e, "point=${e.point}")
        val friends = RobotLsmService.friendsof(e.robot.info.sceneId, e.robot.robotId)
        if (friends.isEmpty()) return
        val friendAgents = friends.mapNotNull { friend ->
            val friendCheckBoxCenter = friend.pos() ?: return@mapNotNull null
            // A friend with no business goal uses its current position as its goal.
            val friendCheckBoxCenterTarget = friend.bizgoal() ?: friendCheckBoxCenter
            FriendAgent(
                agent_id = friend.robotId.toInt(),
                model_id = friend.info.modelId,
                position = mapPointToPointXY(friendCheckBoxCenter) ?: return@mapNotNull null,
                goal = mapPointToPointXY(friendCheckBoxCenterTarget) ?: return@mapNotNull null,
                heading = friend.robotstate().chasOrientation
            )
        }
        if (friendAgents.isEmpty()) {
            logDoParkableV1(e, "WARNING none friend agents")
            return
        }
        val sceneId = e.robot.info.sceneId.toInt()
        val agentId = e.robot.robotId.toInt()
        val model = e.robot.info.modelId
        // A missing own position is sent as PointXY.empty() rather than stopping the check.
        val ownCheckBoxCenter = mapPointToPointXY(e.robot.pos()) ?: PointXY.empty()
        val ownCheckBoxCenterTarget = mapPointToPointXY(e.point) ?: run {
            logDoParkableV1(e, "WARNING failed mapping parking point ${e.point}")
            return
        }
        val request = ParkableRequest(sceneId, agentId, model, ownCheckBoxCenter, ownCheckBoxCenterTarget, friendAgents)
        EventBusService.raise(BeforeOuterParkableRequestEvent(e.robot, e.robot.info.sceneId, request))
        val jsonRequest = GsonLib.toJson(request)
        val url = "http://${rule.host}:${rule.port}${api}"
        runCatching {
            okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .post(jsonRequest.toRequestBody("application/json".toMediaType()))
                    .build()
            ).execute().use { rs ->
                if (rs.isSuccessful) {
                    rs.body?.string()?.let { GsonLib.toObject(it, ParkableResponse::class.java) }
                        ?: run {
                            logDoParkableV1(e, "WARNING no response from outer planner service")
                            null
                        }
                } else {
                    val body = runCatching { rs.body?.string()?.take(500) }.getOrNull()
                    val msg = listOfNotNull("failed to get response from outer planner service", body.takeIf { !it.isNullOrBlank() }).joinToString(" | ")
                    ParkableResponse(code = HttpStatus.BAD_GATEWAY.value(), parkable = true, message = msg)
                }
            }
        }.onFailure { e1 ->
            logDoParkableV1(e, "WARNING ${e1.message}")
        }.getOrNull()?.takeIf { it is ParkableResponse }?.let { response ->
            logDoParkableV1(e, "response=$response")
            // Whatever the service or the 502 fallback reports overwrites the event's current
            // value.
            e.acceptable = response.parkable
        }
    }

    fun doParkableV2(e: BeforeAcceptParkingPointEvent, rule: Rule103OuterPlanner, api: String) {
        logDoParkableV2(e, "point=${e.point}")
        val request = buildParkableV2Request(e.robot, e.point)
        // Skipped when the only agent is the requester itself and there are no denial areas.
        // Nothing here fills denialAreaList, so it is whatever the request holds after the event
        // raised in buildParkableV2Request. acceptable stays unchanged.
        if (request.agents.size <= 1 && request.denialAreaList.isNullOrEmpty()) {
            logDoParkableV2(e, "skip: no friend agents and no denial areas")
            return
        }
        val response = doPostParkableV2(request, rule, api)
        // v2 未实现（404/405）→ 回退 v1 并冷却 1h
        if (response.code == HttpStatus.NOT_FOUND.value() || response.code == HttpStatus.METHOD_NOT_ALLOWED.value()) {
            markParkableV2Unsupported(rule, api)
            logDoParkableV2(e, "WARNING parkable-v2 未实现(HTTP ${response.code})，回退 v1 并冷却 1h")
            doParkableV1(e, rule)
            return
        }
        // Any other reply clears the cooldown entry for this host, port and URL.
        parkableV2CooldownUntil.remove(parkableV2CooldownKey(rule, api))
        logDoParkableV2(e, "response parkable=${response.parkable} reason=${response.reason} msg=${response.message} agents=${request.agents.size}")
        // Example: a refused connection yields code 500 and parkable=true, so the parking point is
        // accepted.
        e.acceptable = response.parkable
    }

    fun buildParkableV2Request(robot: SmartAgv2403, point: PointModel): ParkableV2Request {
        val scene = robot.scenemodel()
        val modelId = robot.info.modelId
        val agents = getSceneRobots(scene.sceneid).map { r ->
            val goal = if (r.robotId == robot.robotId) point else getRobotGoal(r)
            mapRobotToAgentState(r, goal)
        }
        val target = mapPointToPointXY(point) ?: PointXY.empty()
        val request = ParkableV2Request(scene.sceneid.toInt(), robot.robotId.toInt(), modelId, agents, parkingPoint = target)
        EventBusService.raise(BeforeOuterParkableV2RequestEvent(robot, scene.sceneid, request))
        return request
    }

    /**
     * Never throws; a missing body, a non-2xx status or an exception each produce parkable=true
     * together with an explanatory code and message.
     */
    fun doPostParkableV2(request: ParkableV2Request, rule: Rule103OuterPlanner, api: String): ParkableResponse {
        val jsonRequest = GsonLib.toJson(request)
        val url = "http://${rule.host}:${rule.port}${api}"
        return runCatching {
            okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .post(jsonRequest.toRequestBody("application/json".toMediaType()))
                    .build()
            ).execute().use { rs ->
                if (rs.isSuccessful) {
                    rs.body?.string()?.let { GsonLib.toObject(it, ParkableResponse::class.java) }
                        ?: ParkableResponse(code = HttpStatus.NO_CONTENT.value(), parkable = true, message = "No response from parkable-v2 service")
                } else {
                    val body = runCatching { rs.body?.string()?.take(500) }.getOrNull()
                    val msg = listOfNotNull("failed to get response from parkable-v2 service", body.takeIf { !it.isNullOrBlank() }).joinToString(" | ")
                    ParkableResponse(code = rs.code, parkable = true, message = msg)
                }
            }
        }.getOrElse { e ->
            ParkableResponse(code = HttpStatus.INTERNAL_SERVER_ERROR.value(), parkable = true, message = e.message ?: "Unknown error")
        }
    }
    /**
     * These one-line helpers fix the method tag for log, so each entry names the step that wrote
     * it.
     */
    private fun logBeforeMainEventLoop(robot: SmartAgv2403, msg: Any?) = log("onBeforeMainEventLoop", robot.robotId, msg)
    private fun logDoCancelPlanning(robot: SmartAgv2403, msg: Any?) = log("doCancelPlanning", robot.robotId, msg)
    private fun logOnOuterPlanning(e: BeforeQueryOuterPlannerEvent, msg: Any?) = log("onOuterPlanning", e.robot.robotId, msg)
    private fun logInjectPlannedPath(robot: SmartAgv2403, msg: Any?) = log("injectPlannedPath", robot.robotId, msg)
    private fun logToStopRobot(robotId: Long, msg: Any?) = log("toStopRobot", robotId, msg)
    private fun logDoParkableV1(e: BeforeAcceptParkingPointEvent, msg: Any?) = log("doParkableV1", e.robot.robotId, msg)
    private fun logDoParkableV2(e: BeforeAcceptParkingPointEvent, msg: Any?) = log("doParkableV2", e.robot.robotId, msg)
}
