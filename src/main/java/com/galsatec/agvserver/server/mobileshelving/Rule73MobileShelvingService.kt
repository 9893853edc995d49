/*
 * Gates robot chassis motion around mobile-shelving roads. Before a move or rotate, it checks
 * whether the robot is about to enter or leave a road configured for its scene. If so, it asks the
 * WMS over HTTP to open or close the shelf, and cancels the motion until a matching response has
 * been cached. Requests, responses and cancellations are kept per robot in three expiring caches
 * of queues, and decisions read only each queue's tail. The HTTP call is synchronous, so the
 * response check right after a request already sees that request's result within the same event.
 */
package com.galsatec.agvserver.server.mobileshelving

import com.galsatec.agvserver.server.appcode.AppcodeService
import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.BeforeChasRotateEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.RestfulHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule73MobileShelvingRoadList
import com.galsatec.common.json.GsonLib
import com.galsatec.common.service.ServiceBase
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit

object Rule73MobileShelvingService : ServiceBase() {
    /**
     * Per-robot record of outgoing WMS requests, keyed by robot id. An entry is dropped after 7
     * days without access, and each queue is created with a limit of 32.
     */
    val requestcache = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS)
        .build<Long, SizeLimitedQueue<RequestLog>>()

    /**
     * Per-robot WMS responses. Only the tail is read, by isEnterRequestDone and
     * isLeavingRequestDone, to decide whether a robot may proceed.
     */
    val responsecache = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS)
        .build<Long, SizeLimitedQueue<ResponseLog>>()

    /**
     * Per-robot cancellations. A tail entry that is still within gCancelDuration makes the next
     * event for the same road and action cancel the motion without calling the WMS again.
     */
    val cancelcache = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS)
        .build<Long, SizeLimitedQueue<CancelLog>>()

    /**
     * Every log helper below funnels here, writing to the robot table keyed by robot id and tagged
     * with this class's simple name and a method label.
     */
    fun log(robotid: Long, method: String, msg: Any?) =
        InfluxLogger.log(
            InfluxTable.robot,
            robotid,
            Rule73MobileShelvingService::class
                .java.simpleName,
            method,
            msg,
        )

    /**
     * Both handlers only run after this registration; until then no movement or rotation is gated.
     */
    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(
            BeforeChasMovingEvent::class,
            Rule73MobileShelvingService::onChasMoving,
        )
        EventBusService.hook(
            BeforeChasRotateEvent::class,
            Rule73MobileShelvingService::onChasRotate,
        )
    }

    /**
     * A scene counts as enabled when at least one road rule is configured for it.
     */
    fun enabledBySceneID(sceneid: Long): Boolean =
        Rule73MobileShelvingRoadList.cachedlist.bysceneid(sceneid).isNotEmpty()

    /**
     * The getter re-reads RCSEnv on every access, so the cancel window follows the current setting
     * rather than a value fixed at startup.
     */
    val gCancelDuration get() = Duration.ofSeconds(RCSEnv.MOBILE_SHELF_REQUEST_SECONDS)

    /**
     * Get-or-create. The request methods push through requestcache.get with the same factory, so
     * both paths share one queue per robot.
     */
    fun getRequestLogs(robotid: Long): SizeLimitedQueue<RequestLog> =
        requestcache.get(robotid) { SizeLimitedQueue(32) }

    fun getResponseLogs(robotid: Long): SizeLimitedQueue<ResponseLog> =
        responsecache.get(robotid) { SizeLimitedQueue(32) }

    fun getCancelLogs(robotid: Long): SizeLimitedQueue<CancelLog> =
        cancelcache.get(robotid) { SizeLimitedQueue(32) }

    /**
     * Returns early when the robot's scene has no road rule. Entering is checked first, then
     * leaving, and only if neither applies is a pre-call considered.
     */
    fun onChasMoving(e: BeforeChasMovingEvent) {
        val rule = Rule73MobileShelvingRoadList.cachedlist
            .bysceneid(e.robot.info.sceneId)
            .firstOrNull() ?: return

        // A true result means the destination is a road entry; this handler then stops here
        // whether or not the move was cancelled.
        if (tryGoingInside(e.robot, e.dst) { e.cancelled = true }) return

        if (tryLeavingOutside(e.robot, e.dst) { e.cancelled = true }) return

        // A pre-call never cancels the move. It only sends an enter request early, while the robot
        // is still in a pre-call area, so the shelf can open before the robot arrives.
        val hit = isPrecallGoingInside(e)
        if (hit.hitflag) {
            hit.road?.let {
                onChasMovingLog(e, "precall road=${it.roadno}")
                toRequestMobileShelving(e.robot.robotId, hit, ActionCode.enter)
            }
        }
    }

    /**
     * Returns true when dst lies in a road and the robot's position does not, and false when there
     * is no such entry or the hit has no road. Example trace: on the first event with no cached
     * response, it requests, and if the tail response is not opened it pushes a cancel log and
     * cancels. Further events for that road within gCancelDuration cancel without a request. Once
     * the window passes, it requests again.
     */
    fun tryGoingInside(robot: SmartAgv2403, dst: PointModel, fnCancel: () -> Unit): Boolean {
        val hit = isGoingInside(robot, dst)
        if (hit.hitflag) {
            val roadno = hit.road?.let {
                tryGoingInsideLog(robot, "entering road=${it.roadno}")
                it.roadno
            } ?: return false

            // ATTENTION: cancel first, then request
            getCancelLogs(robot.robotId).tail()?.let { log ->
                if (log.notexpired(gCancelDuration)) {
                    hit.road?.let {
                        // Only a cancel for this same road with action enter suppresses the
                        // request. A leave cancel, or one for another road, falls through to a
                        // fresh request.
                        if (log.road == it.roadno && log.action == ActionCode.enter) {
                            fnCancel()
                            tryGoingInsideLog(robot, "just cancelled entering road=$roadno")
                            return true
                        }
                    }
                }
            }

            // not just cancelled, can go on the rest of logic
            getResponseLogs(robot.robotId).tail().let {
                // The tail may be null or belong to a different road or action; isEnterRequestDone
                // returns false for all of these.
                val reqflag = isEnterRequestDone(robot.robotId, it, roadno)
                tryGoingInsideLog(robot, "isEnterRequestDone=$reqflag")
                if (!reqflag) {
                    toRequestMobileShelving(robot.robotId, hit, ActionCode.enter)
                    // The tail is re-read because toRequestMobileShelving pushes its response
                    // synchronously. If the call failed, returned a blank body, or did not report
                    // opened, the tail is not an opened enter for this road.
                    if (!isEnterRequestDone(robot.robotId, getResponseLogs(robot.robotId).tail(), roadno)) {
                        // Recording the cancel is what lets the next events inside the window
                        // cancel without another WMS call.
                        getCancelLogs(robot.robotId).push(CancelLog(robot.robotId, hit.road?.roadno ?: 0, ActionCode.enter))
                        fnCancel()
                        tryGoingInsideLog(robot, "cancelled=true")
                    }
                }
            }
            // True is returned even when the move was allowed, so callers skip their remaining
            // checks.
            return true
        }
        return false
    }

    /**
     * Mirrors tryGoingInside for leaving a road, using leave cancel logs. A response status of
     * either closed or closing lets the robot go on.
     */
    fun tryLeavingOutside(robot: SmartAgv2403, dst: PointModel, fnCallback: () -> Unit): Boolean {
        val hit = isLeavingOutside(robot, dst)
        if (hit.hitflag) {
            val roadno = hit.road?.let {
                tryLeavingOutsideLog(robot, "leaving road=${it.roadno}")
                it.roadno
            } ?: return false

            // ATTENTION: cancel first, then request
            getCancelLogs(robot.robotId).tail()?.let { log ->
                if (log.notexpired(gCancelDuration)) {
                    hit.road?.let {
                        // Only a leave cancel for the same road suppresses the request.
                        if (log.road == it.roadno && log.action == ActionCode.leave) {
                            fnCallback()
                            tryLeavingOutsideLog(robot, "just cancelled leaving road=$roadno")
                            return true
                        }
                    }
                }
            }

            // not just cancelled, can go on the rest of logic
            getResponseLogs(robot.robotId).tail().let {
                val reqflag = isLeavingRequestDone(robot.robotId, it, roadno)
                tryLeavingOutsideLog(robot, "isLeavingRequestDone=$reqflag")
                if (!reqflag) {
                    toRequestMobileShelving(robot.robotId, hit, ActionCode.leave)
                    // A leave may be served by the close-shelf API, which records closing on
                    // success; that status passes isLeavingRequestDone.
                    if (!isLeavingRequestDone(robot.robotId, getResponseLogs(robot.robotId).tail(), roadno)) {
                        getCancelLogs(robot.robotId).push(CancelLog(robot.robotId, hit.road?.roadno ?: 0, ActionCode.leave))
                        fnCallback()
                        tryLeavingOutsideLog(robot, "cancelled=true")
                    }
                }
            }
            // True here means a leave was detected, not that the move went ahead.
            return true
        }
        return false
    }

    /**
     * Rotation only checks for entering, using the robot's next passing point as the destination;
     * leaving is not checked here.
     */
    fun onChasRotate(e: BeforeChasRotateEvent) {
        val rule = Rule73MobileShelvingRoadList.cachedlist
            .bysceneid(e.robot.info.sceneId)
            .firstOrNull() ?: return

        val robot = e.robot
        // If nextPassingPoint lies in a road the robot is not in, the rotation is gated just like
        // a move into that road.
        robot.nextPassingPoint().let { next ->
            if (tryGoingInside(robot, next) { e.cancelled = true }) {
                onChasRotateLog(e, "return tryGoingInside=true")
                return
            }
        }
    }

    /**
     * Close-shelf variant of the leave request. It sends the road, and optionally regionId, by
     * POST or GET depending on wms.post2close. On success it caches a closing response; the
     * response body is not used for the status.
     */
    fun toRequestCloseShelf(robotid: Long, road: HitRoad, action: ActionCode) {
        val appcode = AppcodeService.appcode()
        // No WMS call is attempted without an app code, and nothing is pushed to any cache.
        if (appcode == null) {
            toRequestCloseShelfLog(robotid, road, action, "WARNING AppcodeService.appcode null")
            return
        }

        val headermap = mapOf("APPCODE" to appcode)

        road.road?.wms?.let { wms ->
            road.road?.roadno?.let { roadno ->
                val valuemap = mutableMapOf<String, Any>().apply {
                    this["road"] = roadno
                    // regionId is sent only when positive, so 0 or a negative value leaves it out
                    // of the request.
                    if (wms.regionid > 0) {
                        this["regionId"] = wms.regionid
                    }
                }.toMap()

                val url = "http://${wms.wmshost}:${wms.wmsport}${wms.closeshelfapi}"
                toRequestCloseShelfLog(robotid, road, action, "url=${url} regionId=${wms.regionid}")

                // Exceptions from HTTP or JSON parsing are logged via onFailure instead of
                // escaping into the event handler. The request log is pushed first, so attempts
                // are recorded even when they fail.
                runCatching {
                    RequestLog(robotid, roadno, action).let {
                        requestcache.get(robotid) { SizeLimitedQueue(32) }.push(it)
                    }

                    val body = RestfulHelper.let {
                        if (wms.post2close) {
                            it.post(url, headermap, valuemap)
                        } else {
                            it.get(url, headermap, valuemap)
                        }
                    }

                    toRequestCloseShelfLog(robotid, road, action, "response.body=${body}")

                    if (body.isNullOrBlank()) {
                        toRequestCloseShelfLog(robotid, road, action, "WARNING body.isNullOrBlank")
                        // runCatching is inline, so this return leaves toRequestCloseShelf itself
                        // and no response is cached.
                        return
                    }

                    val result: CloseShelfResult = GsonLib.toObject(body, CloseShelfResult::class.java)

                    toRequestCloseShelfLog(robotid, road, action, "response=$result")

                    // Without success=true, no response is cached, and the caller's follow-up
                    // check will cancel the move.
                    if (!result.success) {
                        toRequestCloseShelfLog(robotid, road, action, "WARNING response.success=false")
                        return
                    }

                    ResponseLog(robotid, roadno, action, com.galsatec.agvserver.server.mobileshelving.StatusCode.closing).let {
                        responsecache.get(robotid) { SizeLimitedQueue(32) }.push(it)
                    }

                }.onFailure {
                    toRequestCloseShelfLog(robotid, road, action, "WARNING ${it.message}")
                }

            } ?: {
                // Runs only when roadno is null; otherwise the let block yields a non-null Result
                // and the elvis branch is skipped.
                toRequestCloseShelfLog(robotid, road, action, "WARNING roadno null")
            }()
        } ?: {
            // Runs only when the road has no wms settings.
            toRequestCloseShelfLog(robotid, road, action, "WARNING wms null")
        }()
    }

    /**
     * Leave requests go to the close-shelf API when wms.usingcloseapi is true. Every other request
     * is a GET to wmsapi carrying robotid, road and the action name.
     */
    fun toRequestMobileShelving(robotid: Long, road: HitRoad, action: ActionCode) {
        if (action == ActionCode.leave) {
            if (road.road?.wms?.usingcloseapi == true) {
                toRequestMobileShelvingLog(robotid, road, action, "using close shelf api")
                toRequestCloseShelf(robotid, road, action)
                return
            }
        }

        val appcode = AppcodeService.appcode()
        if (appcode == null) {
            toRequestMobileShelvingLog(robotid, road, action, "WARNING AppcodeService.appcode null")
            return
        }

        val headermap = mapOf("APPCODE" to appcode)

        // Nothing is sent when the hit has no road number; the fallback at the end only logs.
        road.road?.roadno?.let { roadno ->
            val valuemap = mapOf(
                "robotid" to robotid,
                "road" to roadno,
                "action" to action.name
            )

            road.road?.wms?.let { wms ->
                val url = "http://${wms.wmshost}:${wms.wmsport}${wms.wmsapi}"
                toRequestMobileShelvingLog(robotid, road, action, "url=${url}")

                // As in toRequestCloseShelf, failures are logged, and the returns inside this
                // inline block exit the whole method.
                runCatching {
                    RequestLog(robotid, roadno, action).let {
                        requestcache.get(robotid) { SizeLimitedQueue(32) }.push(it)
                    }

                    val body = RestfulHelper.get(url, headermap, valuemap)
                    toRequestMobileShelvingLog(robotid, road, action, "response.body=${body}")

                    if (body.isNullOrBlank()) {
                        toRequestMobileShelvingLog(robotid, road, action, "WARNING body.isNullOrBlank")
                        return
                    }

                    val result: ResponseBody = GsonLib.toObject(body, ResponseBody::class.java)
                    val resresult = result.result
                    // A missing result is rejected before success is checked, so a success flag
                    // with no result caches nothing.
                    if (resresult == null) {
                        toRequestMobileShelvingLog(robotid, road, action, "WARNING response.result is null")
                        return
                    }

                    if (!result.success) {
                        toRequestMobileShelvingLog(robotid, road, action, "WARNING response.success=false")
                        return
                    }

                    // The WMS status is mapped through StatusCode.of. isEnterRequestDone accepts
                    // only opened, and isLeavingRequestDone accepts closed or closing.
                    ResponseLog(robotid, roadno, action, com.galsatec.agvserver.server.mobileshelving.StatusCode.of(resresult.status)).let {
                        responsecache.get(robotid) { SizeLimitedQueue(32) }.push(it)
                    }

                }.onFailure {
                    toRequestMobileShelvingLog(robotid, road, action, "WARNING ${it.message}")
                }

            } ?: {
                toRequestMobileShelvingLog(robotid, road, action, "WARNING wms null")
            }()

        } ?: {
            toRequestMobileShelvingLog(robotid, road, action, "WARNING roadno null")
        }()
    }

    // depends on log.action = enter
    fun isEnterRequestDone(robotid: Long, log: ResponseLog?, roadno: Int) =
        log?.let {
            // Checks run in order: freshness, road, action, then status. The first failing check
            // is logged and yields false; true requires a fresh enter for this road with status
            // opened.
            if (it.expired()) {
                isEnterRequestDoneLog(robotid, "log == null || log.expired()")
                false
            } else if (it.road != roadno) {
                isEnterRequestDoneLog(robotid, "log.road(${it.road}) != ${roadno}")
                false
            } else if (it.action != ActionCode.enter) {
                isEnterRequestDoneLog(robotid, "log.action(${it.action}) != enter")
                false
            } else if (it.status !=
                com.galsatec.agvserver.server.mobileshelving.StatusCode.opened
            ) {
                isEnterRequestDoneLog(robotid, "log.status(${it.status}) != opened")
                false
            } else {
                true
            }
        } ?: {
            // Reached only when the tail was null.
            isEnterRequestDoneLog(robotid, "log == null || log.expired()")
            false
        }()

    // depends on log.action = leave
    fun isLeavingRequestDone(robotid: Long, log: ResponseLog?, roadno: Int) =
        log?.let {
            // Same order as isEnterRequestDone, but true needs action leave and a status of closed
            // or closing.
            if (it.expired()) {
                isLeavingRequestDoneLog(robotid, "log == null || log.expired()")
                false
            } else if (it.road != roadno) {
                isLeavingRequestDoneLog(robotid, "log.road(${it.road}) != ${roadno}")
                false
            } else if (it.action != ActionCode.leave) {
                isLeavingRequestDoneLog(robotid, "log.action(${it.action}) != leave")
                false
            } else if (it.status !in arrayOf(
                    com.galsatec.agvserver.server.mobileshelving.StatusCode.closed,
                    com.galsatec.agvserver.server.mobileshelving.StatusCode.closing,
                )
            ) {
                // Closing is accepted because the close-shelf path caches closing on a successful
                // call.
                isLeavingRequestDoneLog(robotid, "log.status(${it.status}) != closed/closing")
                false
            } else {
                true
            }
        } ?: {
            // Reached only when the tail was null.
            isLeavingRequestDoneLog(robotid, "log == null || log.expired()")
            false
        }()

    /**
     * Result of the road tests: hitflag says whether a road applies, and road says which one.
     * FALSE is a single shared instance returned for every miss.
     */
    data class HitRoad(val hitflag: Boolean, var road: Rule73MobileShelvingRoadList.RoadInfo? = null) {
        companion object {
            val FALSE = HitRoad(false)
            fun trueOf(road: Rule73MobileShelvingRoadList.RoadInfo) = HitRoad(true, road)
        }
    }

    fun isGoingInside(e: BeforeChasMovingEvent): HitRoad =
        isGoingInside(e.robot, e.dst)

    /**
     * A missing position falls back to gEmptyPoint's coordinates. Example: robot outside any road
     * with dst inside road 3 gives trueOf(road 3); a robot already inside a road gives FALSE for
     * any dst.
     */
    fun isGoingInside(robot: SmartAgv2403, dst: PointModel): HitRoad {
        val scene = robot.scenemodel()

        robot.pos().let { pos ->
            Rule73MobileShelvingRoadList.hit(
                scene.sceneid,
                pos?.x ?: PointModel.gEmptyPoint.x,
                pos?.y ?: PointModel.gEmptyPoint.y
            )?.let {
                // if robot is inside the road, no need to go inside again
                return HitRoad.FALSE
            }
        }

        Rule73MobileShelvingRoadList.hit(
            scene.sceneid,
            dst.x,
            dst.y
        )?.let {
            return HitRoad.trueOf(it)
        }

        return HitRoad.FALSE
    }

    fun isPrecallGoingInside(e: BeforeChasMovingEvent): HitRoad =
        isPrecallGoingInside(e.robot, e.dst, e.robot.destPoint())

    /**
     * Pre-call applies only when the robot is outside every road but stands in a pre-call area of
     * the road it is heading to.
     */
    fun isPrecallGoingInside(robot: SmartAgv2403, pass: PointModel, goal: PointModel): HitRoad {
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: PointModel.gEmptyPoint

        // if robot is inside the road, no need to go inside again
        Rule73MobileShelvingRoadList.hit(scene.sceneid, pos.x, pos.y).let {
            if (it != null) {
                return HitRoad.FALSE
            }
        }

        // NOTE: if the (pass) point is not on a road, we should check the (goal)
        Rule73MobileShelvingRoadList.hit(scene.sceneid, pass.x, pass.y).let {
            // When the pass point hits a road, only that road's pre-call areas are tested, and the
            // goal is never consulted, even on a miss.
            if (it != null) {
                it.rule.preCallAreaList.find { prearea ->
                    prearea.covers(pos.x, pos.y)
                }.let { prearea ->
                    if (prearea != null) {
                        return HitRoad.trueOf(it)
                    }
                }
                // A pass point in a road with no covering pre-call area ends the check, so a goal
                // road further on cannot trigger a pre-call.
                return HitRoad.FALSE
            }
        }

        // Reached only when the pass point is in no road; the goal's road is then tested against
        // the robot's position the same way.
        Rule73MobileShelvingRoadList.hit(scene.sceneid, goal.x, goal.y).let {
            if (it != null) {
                it.rule.preCallAreaList.find { prearea ->
                    prearea.covers(pos.x, pos.y)
                }.let { prearea ->
                    if (prearea != null) {
                        return HitRoad.trueOf(it)
                    }
                }
            }
        }

        return HitRoad.FALSE
    }

    fun isLeavingOutside(e: BeforeChasMovingEvent): HitRoad =
        isLeavingOutside(e.robot, e.dst)

    fun isLeavingOutside(e: BeforeChasRotateEvent): HitRoad =
        isLeavingOutside(e.robot, e.pos)

    /**
     * Detects a leave: the robot is now outside every road, its last logged move started inside a
     * road, and dst lies outside every road. The road it started in is returned.
     */
    fun isLeavingOutside(robot: SmartAgv2403, dst: PointModel): HitRoad {
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: PointModel.gEmptyPoint

        Rule73MobileShelvingRoadList.hit(scene.sceneid, pos.x, pos.y)?.let {
            // if robot is inside the road, no leaving outside
            return HitRoad.FALSE
        }

        // Only chassis and side forward or backward commands count as moves; the last one gives
        // the position the robot moved from.
        val lastlog = robot.historycmdlist()
            .filter { log ->
                log.cmd is ChasForwardCmd
                        || log.cmd is ChasBackwardCmd
                        || log.cmd is SideForwardCmd
                        || log.cmd is SideBackwardCmd
            }.lastOrNull()
            // if robot has no move command before, no leaving outside
            ?: return HitRoad.FALSE

        // The logged coordinates must resolve to a scene point, or no leave is detected.
        val from = scene.pointOf(lastlog.state.posX, lastlog.state.posY) ?: return HitRoad.FALSE

        // if robot not inside the road before moving, no leaving outside
        val fromRoad = Rule73MobileShelvingRoadList.hit(scene.sceneid, from.x, from.y) ?: return HitRoad.FALSE

        Rule73MobileShelvingRoadList.hit(
            scene.sceneid,
            dst.x,
            dst.y
        ).let {
            if (it != null) {
                // if robot is still inside the road after moving, no leaving outside
                return HitRoad.FALSE
            }
        }

        // Returns the road the robot moved out of, so the leave request names that road rather
        // than the destination.
        return HitRoad.trueOf(fromRoad)
    }

    /**
     * Each helper tags log entries with the calling method's name, so entries can be filtered per
     * step.
     */
    private fun onChasMovingLog(e: BeforeChasMovingEvent, msg: Any?) = log(e.robot.robotId, "onChasMoving", msg)

    private fun tryGoingInsideLog(robot: SmartAgv2403, msg: Any?) = log(robot.robotId, "tryGoingInside", msg)

    private fun tryLeavingOutsideLog(robot: SmartAgv2403, msg: Any?) = log(robot.robotId, "tryLeavingOutside", msg)

    private fun onChasRotateLog(e: BeforeChasRotateEvent, msg: Any?) = log(e.robot.robotId, "onChasRotate", msg)

    /**
     * The method tag also carries the robot id, road number and action, which identifies the
     * request in every log line it writes.
     */
    private fun toRequestCloseShelfLog(robotid: Long, road: HitRoad, action: ActionCode, msg: Any?) =
        log(robotid, "toRequestCloseShelf robotid=$robotid road=${road.road?.roadno} action=$action", msg)

    private fun toRequestMobileShelvingLog(robotid: Long, road: HitRoad, action: ActionCode, msg: Any?) =
        log(robotid, "toRequestMobileShelving robotid=$robotid road=${road.road?.roadno} action=$action", msg)

    private fun isEnterRequestDoneLog(robotid: Long, msg: Any?) = log(robotid, "isEnterRequestDone", msg)

    private fun isLeavingRequestDoneLog(robotid: Long, msg: Any?) = log(robotid, "isLeavingRequestDone", msg)
}
