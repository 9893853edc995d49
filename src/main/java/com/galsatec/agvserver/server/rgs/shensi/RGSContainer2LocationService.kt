/*
 * Reports box movements to an external server: when a box is taken from a cell, it posts a
 * remove-container-from-location request, and when a box is put into a cell, it posts a
 * bind-container-to-location request. run raises "afterrun" at most once, and
 * afterrunthen_100_hookevents subscribes the two notify methods to AfterTakingBoxEvent and
 * AfterPuttingBoxEvent. Each notify method passes a series of early-return checks, then builds the
 * URL, JSON payload and headers, and hands an RGSRequest to RGSNotifyService; the HTTP exchange
 * runs inside that request's action. The notifylogs cache is shared by both methods and suppresses
 * duplicate notifications, and a failed outcome clears its key so a later identical event can try
 * again. Outcomes are published as WmsResponseEvent and RGSLinkingStateEvent, and can also be
 * stored as an RGSNotifyLog.
 */
package com.galsatec.agvserver.server.rgs.shensi

import com.galsatec.agvserver.server.alertcenter.planning.RGSLinkingStateEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import com.galsatec.agvserver.server.event.AfterTakingBoxEvent
import com.galsatec.agvserver.server.event.BeforePublishToWMSAfterPuttingEvent
import com.galsatec.agvserver.server.event.BeforePublishToWMSAfterTakingEvent
import com.galsatec.agvserver.server.ioswap.IOCellAliasMappingService
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.WmsAPI
import com.galsatec.agvserver.server.ioswap.event.WmsResponseEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rgs.BasicRGSResult
import com.galsatec.agvserver.server.rgs.IRGSNotifyLogDataService
import com.galsatec.agvserver.server.rgs.RGSApi
import com.galsatec.agvserver.server.rgs.RGSApiConfig
import com.galsatec.agvserver.server.rgs.RGSNotifyLog
import com.galsatec.agvserver.server.rgs.RGSRequest
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.net.NetHelper
import com.galsatec.common.strings.isJson
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 *  用于管理 sc+/rcs向rgs传送容器占用货位与空闲货位
 */
object RGSContainer2LocationService : Runnable {

    /**
     * Guards run, so compareAndSet lets only the first caller through and "afterrun" is raised at
     * most once, even when run is called repeatedly or from several threads.
     */
    private val runflag = AtomicBoolean(false)

    /**
     * Every entry goes to the rgs table, tagged with this object's simple class name. The method
     * label comes from removeLog or bindLog and carries the robot id and box code.
     */
    private fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.rgs, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * Raises the named event through EventHelper, with this object as the source and the varargs
     * spread through unchanged.
     */
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * A second or concurrent call fails the compareAndSet and returns without raising anything.
     */
    override fun run() {
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        raise("afterrun")
    }

    /**
     * Each taken box is routed to the remove notification and each put box to the bind
     * notification. The handlers receive the event object itself.
     */
    fun afterrunthen_100_hookevents() {
        EventBusService.hook(AfterTakingBoxEvent::class) { this.notifyRemoveContainer2Location(it) }
        EventBusService.hook(AfterPuttingBoxEvent::class) { this.notifyBindContainer2Location(it) }
    }

    /**
     * Runs its gates in order (notify flag, cell alias, server record, unbindable cell, duplicate
     * key, access token, ignored cell), and every gate returns silently apart from logging. Only a
     * request that passes all of them is submitted, and its action does the network work and
     * reports the result.
     */
    fun notifyRemoveContainer2Location(e: AfterTakingBoxEvent) {
        // Logs the whole event first, so every taken box leaves a trace, even one rejected by the
        // gates below.
        this.removeLog(e, e)

        // A box whose notifyflag is false is never reported, and no WmsResponseEvent is raised for
        // it.
        if (!e.boxinfo.notifyflag) {
            this.removeLog(e, "return !box.notifyflag")
            return
        }

        // The alias is required because LocationCode in the payload is looked up from it through
        // IOCellAliasMappingService.
        val cellalias = e.cell.aliasname ?: run {
            this.removeLog(e, "return cell alias null")
            return
        }

        // The server record is chosen by the task's caller. Without one, nothing is sent and no
        // response event is raised.
        val ioserver = RGSTokenService.getRGSServerInfo(e.taskinfo.caller) ?: run {
            this.removeLog(e, "return rgs server null")
            return
        }
        // The per-server options, such as retries, status checking, ignored cells and unbindable
        // cells, are parsed from the server record's remark on every event.
        val config = RGSApiConfig.fromjson(ioserver.remark)
        // Matching is a case-insensitive substring test against either the cell name or the alias.
        // For example, the entry "buf" matches the alias "A-BUF-01". A null name never matches,
        // because the test compares against true.
        val unbindable =
                config.unbindableCells.any {
                    e.cell.cellname?.contains(it, true) == true ||
                            e.cell.aliasname?.contains(it, true) == true
                }
        if (unbindable) {
            this.removeLog(e, "return unbindable cell")
            return
        }

        // Everything below uses these copies, not the event's own objects. The before-publish
        // event is raised with the copies before the payload is built from them.
        val box = e.boxinfo.copy()
        val cell = e.cell.copy()
        EventBusService.raise(BeforePublishToWMSAfterTakingEvent(e.robot, box, cell))

        // The key combines the operation, task id, box code and cell alias; for example, task T1,
        // box B7 and alias L3 give "e=take,rgs=T1,box=B7,cell=L3".
        val logkey = "e=take,rgs=${box.rgstaskid},box=${box.boxcode},cell=${cell.aliasname}"
        // The key is put before the request is even built, so a second identical event arriving
        // while the first is still queued or retrying is dropped here. Early returns after this
        // point leave the key in place for 24 hours, except a missing access token.
        if (notifylogs.getIfPresent(logkey) == true) {
            // The duplicate is logged as a warning and dropped, without raising any response
            // event.
            this.removeLog(e, "WARNING duplicated $logkey")
            return
        }
        notifylogs.put(logkey, true)

        val apipath = config.get(RGSApi.RemoveContainer2Location)

        // Removing the key here is what lets a later identical event pass the duplicate check once
        // a token is available again.
        val accesstoken = RGSTokenService.accesstoken(e.taskinfo.caller) ?: run {
            notifylogs.invalidate(logkey)
            this.removeLog(e, "return access token null")
            return
        }
        // Built from the configured protocol, the server record's host and port, and the API path
        // for RemoveContainer2Location. A null host is written into the string as-is and is caught
        // later inside the action.
        val url = "${config.httpproto()}://${ioserver.httphost}:${ioserver.httpport}${apipath}"
        // The payload sends the mapped location code rather than the raw alias. A null box spec is
        // sent as an empty string, and Caller is always "RCS".
        val datamap =
                MagicHelper.gson.toJson(
                        mapOf(
                                "ContainerCode" to box.boxcode,
                                "LocationCode" to
                                        IOCellAliasMappingService.get(box.rgstaskid, cellalias),
                                "Caller" to "RCS",
                                "TaskId" to box.rgstaskid,
                                "AgvCode" to e.robot.robotId,
                                "EmptyFlag" to box.emptyflag,
                                "ContainerSpec" to (box.boxspec ?: "")
                        )
                )
        // The bearer token and the tenant cookie both depend on the task's caller, so different
        // callers can use different credentials on the same server.
        val headers =
                HttpHeaders().apply {
                    set("Authorization", "Bearer $accesstoken")
                    set("Cookie", "Abp.TenantId=" + RGSTokenService.tenantid(e.taskinfo.caller))
                    contentType = MediaType.APPLICATION_JSON
                }

        // Only the header names are logged, so the token value does not reach the log.
        this.removeLog(e, "url=$url datamap=$datamap header=${headers.keys}")

        val request = HttpEntity(datamap, headers)

        // statuscode starts at -1 and keeps that value whenever no HTTP response arrives, for
        // example when the host is null, the host is unreachable, or the exchange throws.
        val notifylog =
                RGSNotifyLog().apply {
                    this.sceneid = cell.sceneid
                    this.boxcode = box.boxcode
                    this.rgstaskid = box.rgstaskid
                    this.emptyflag = box.emptyflag
                    this.cellcode = cell.aliasname
                    this.statuscode = -1
                    this.opflag = RGSNotifyLog.OPTAKE
                }

        // An ignored cell is reported as ok=true with the message "ignored cell", and no request
        // is sent. The duplicate key stays in the cache, so the same take is also suppressed for
        // the next 24 hours.
        if (config.isIgnoredCell(e.cell.aliasname)) {
            EventBusService.raise(
                    this.removeWmsResponseEvent(e, box, cell, true, "ignored cell")
            )
            this.removeLog(e, "return ignored: ${e.cell.aliasname}")
            return
        }

        // Requests are grouped by robot through pool and identified by box and cell through key.
        // Retry count and expiry come from the same config that tryRunning receives.
        val requestObj =
                RGSRequest(
                        api = RGSApi.RemoveContainer2Location,
                        pool = "agv:${e.robot.robotId}",
                        key = "${notifylog.boxcode}:${notifylog.cellcode}",
                        maxretry = config.requestMaxRetry,
                        maxseconds = config.requestExpireSeconds,
                        action = {
                            var reached = false
                            var result =
                                    RGSNotifyService.tryRunning(
                                            config.requestMaxRetry,
                                            config.requestRetryIntervalMillis
                                    ) {

                                // Each pass of this block is one attempt. Returning false marks
                                // the attempt as failed, and how often it is repeated is left to
                                // tryRunning with requestMaxRetry and requestRetryIntervalMillis.
                                if (ioserver.httphost == null) {
                                    this.removeLog(e, "WARNING rgs.host is null")
                                    return@tryRunning false
                                }
                                // reached holds the result of the latest reachability check. It
                                // stays false when the host is null, and it feeds the
                                // linking-state event below.
                                if (!NetHelper.reachable(ioserver.httphost!!).also { reached = it }) {
                                    this.removeLog(e, "WARNING rgs.host not reachable")
                                    return@tryRunning false
                                }

                                // If the exchange throws, the attempt ends and the exception is
                                // handled in the result.isFailure branch after tryRunning.
                                val response =
                                        RGSNotifyService.getRestClient().exchange(
                                                url,
                                                HttpMethod.POST,
                                                request,
                                                String::class.java
                                        )
                                val body = response.body
                                this.removeLog(
                                        e,
                                        "response.code=${response.statusCode} body=$body"
                                )

                                // The status code is recorded before the body is checked, so a
                                // response with a bad body still leaves its real code in
                                // notifylog.
                                notifylog.statuscode = response.statusCode.value()
                                // A blank or non-JSON body raises an ok=false event on every
                                // attempt that reaches this branch, so one take can produce
                                // several failure events.
                                if (body.isNullOrBlank() || !body.isJson()) {
                                    EventBusService.raise(
                                            this.removeWmsResponseEvent(
                                                    e,
                                                    box,
                                                    cell,
                                                    false,
                                                    "Bad Response"
                                            )
                                    )
                                    this.removeLog(e, "WARNING body is not json")
                                    return@tryRunning false
                                }

                                // The status is enforced only when checkStatusCode is set.
                                // Otherwise a JSON body sent with any status code continues as an
                                // answered request.
                                if (config.checkStatusCode &&
                                                response.statusCode != HttpStatus.OK
                                ) {
                                    EventBusService.raise(
                                            this.removeWmsResponseEvent(
                                                    e,
                                                    box,
                                                    cell,
                                                    false,
                                                    response.statusCode.toString()
                                            )
                                    )
                                    this.removeLog(e, "WARNING response.status != ok")
                                    return@tryRunning false
                                }

                                // succflag records the server's own success field. statusmsg is
                                // overwritten only when the error message is non-blank, so an
                                // earlier message is kept otherwise.
                                val resultobj = MagicHelper.gson.fromJson(body, BasicRGSResult::class.java)
                                notifylog.succflag = resultobj.success
                                resultobj?.error?.let {
                                    if (!it.message.isNullOrBlank()) {
                                        notifylog.statusmsg = it.message
                                    }
                                }

                                // Here ok=true means the server answered with JSON that passed the
                                // checks. The server's success field is not used for ok; only its
                                // error message is passed on.
                                EventBusService.raise(
                                        this.removeWmsResponseEvent(
                                                e,
                                                box,
                                                cell,
                                                true,
                                                resultobj?.error?.message
                                        )
                                )

                                this.removeLog(e, "result=$resultobj")
                                return@tryRunning true
                            }

                            if (result.isFailure) {
                                // Logs the exception message and its first five stack frames, and
                                // keeps the message in notifylog.
                                result.exceptionOrNull()?.let {
                                    this.removeLog(e, "WARNING error=${it.message}")
                                    it.stackTrace.take(5).forEach {
                                        this.removeLog(e, it)
                                    }
                                    notifylog.statusmsg = it.message
                                }
                                // The failure is reported with the exception message, which may be
                                // null.
                                EventBusService.raise(
                                        this.removeWmsResponseEvent(
                                                e,
                                                box,
                                                cell,
                                                false,
                                                result.exceptionOrNull()?.message
                                        )
                                )
                            }

                            EventBusService.raise(
                                    RGSLinkingStateEvent(
                                            e.robot.robotId,
                                            result.isSuccess && reached,
                                            ioserver.httphost,
                                            ioserver.httpport
                                    )
                            )

                            if (config.writeNotifyLog) {
                                // A failed insert is only logged as a warning and does not change
                                // the action's result.
                                kotlin.runCatching {
                                            IRGSNotifyLogDataService.instance().insert(notifylog)
                                        }
                                        .onFailure { this.removeLog(e, "WARNING failed insert $notifylog") }
                            }

                            var flag = result.isSuccess && Helpers.isTrue(result.getOrNull())
                            if (flag) {
                                // do nothing
                            } else {
                                // For example, if every attempt returned false or threw, flag is
                                // false and the key is removed, so the next identical take is sent
                                // again. The value of flag is the action's result.
                                notifylogs.invalidate(logkey)
                            }

                            flag
                        }
                )

        // The action lambda, not this method, carries out the HTTP exchange once RGSNotifyService
        // runs the submitted request.
        RGSNotifyService.submit(requestObj)
    }

    /**
     * Follows the same gates and steps as the remove path, with four differences: the unbindable
     * test goes through config.isUnbindableCell, FinalFlag is added for final-flag cells, the
     * request entity is rebuilt on every attempt, and a failure logs only the exception message.
     */
    fun notifyBindContainer2Location(e: AfterPuttingBoxEvent) {
        // Logs the whole event before any gate, as the take path does.
        this.bindLog(e, e)

        if (!e.boxinfo.notifyflag) {
            this.bindLog(e, "return !box.notifyflag")
            return
        }
        val cellalias = e.cell.aliasname ?: run {
            this.bindLog(e, "return cell alias null")
            return
        }
        val ioserver = RGSTokenService.getRGSServerInfo(e.taskinfo.caller) ?: run {
            this.bindLog(e, "return rgs server null")
            return
        }
        val config = RGSApiConfig.fromjson(ioserver.remark)
        // Either the cell name or the alias can mark the cell as unbindable. How the match is made
        // is decided by RGSApiConfig.
        if (config.isUnbindableCell(e.cell.cellname) ||
                        config.isUnbindableCell(e.cell.aliasname)
        ) {
            this.bindLog(e, "return unbindable cell")
            return
        }

        // The copies feed both the before-publish event and the payload built after it.
        val box = e.boxinfo.copy()
        val cell = e.cell.copy()
        EventBusService.raise(BeforePublishToWMSAfterPuttingEvent(e.robot, box, cell))

        // The "e=put" prefix keeps put keys apart from take keys, so a take and a put of the same
        // box at the same cell never block each other.
        val logkey = "e=put,rgs=${box.rgstaskid},box=${box.boxcode},cell=${cell.aliasname}"
        if (notifylogs.getIfPresent(logkey) == true) {
            this.bindLog(e, "WARNING duplicated $logkey")
            return
        }
        notifylogs.put(logkey, true)

        val apipath = config.get(RGSApi.BindContainer2Location)

        // Clearing the key on a missing token lets the same put be retried by a later event.
        val accesstoken = RGSTokenService.accesstoken(e.taskinfo.caller) ?: run {
            notifylogs.invalidate(logkey)
            this.bindLog(e, "return access token null")
            return
        }
        val url = "${config.httpproto()}://${ioserver.httphost}:${ioserver.httpport}${apipath}"
        // A mutable map is used so FinalFlag can be added after the base fields are set.
        val datamap =
                MagicHelper.gson.toJson(
                        mutableMapOf<String, Any?>(
                                        "ContainerCode" to box.boxcode,
                                        "LocationCode" to
                                                IOCellAliasMappingService.get(
                                                        box.rgstaskid,
                                                        cellalias
                                                ),
                                        "Caller" to "RCS",
                                        "TaskId" to box.rgstaskid,
                                        "AgvCode" to e.robot.robotId,
                                        "EmptyFlag" to box.emptyflag,
                                        "ContainerSpec" to (box.boxspec ?: "")
                                )
                                .apply {
                                    // FinalFlag is included only when the cell name or the alias
                                    // is a configured final-flag cell. For any other cell the key
                                    // is absent from the JSON.
                                    if (config.isFinalFlagCell(cell.cellname) ||
                                                    config.isFinalFlagCell(cell.aliasname)
                                    ) {
                                        this["FinalFlag"] = e.finalflag
                                    }
                                }
                )
        // Carries the same bearer token and tenant cookie as the take path, here copied into
        // HttpHeaders with a loop.
        val headermap =
                mapOf(
                        "Authorization" to "Bearer $accesstoken",
                        "Cookie" to "Abp.TenantId=" + RGSTokenService.tenantid(e.taskinfo.caller)
                )
        val headers =
                HttpHeaders().apply {
                    for (it in headermap) {
                        set(it.key, it.value)
                    }
                    contentType = MediaType.APPLICATION_JSON
                }
        // Only the header names are logged, so the token value stays out of the log.
        this.bindLog(e, "url=$url data=$datamap header=${headers.keys}")

        // Same starting state as the take log, except that opflag marks this log as a put.
        val notifylog =
                RGSNotifyLog().apply {
                    this.sceneid = cell.sceneid
                    this.boxcode = box.boxcode
                    this.rgstaskid = box.rgstaskid
                    this.emptyflag = box.emptyflag
                    this.cellcode = cell.aliasname
                    this.statuscode = -1
                    this.opflag = RGSNotifyLog.OPPUT
                }

        // Reported as ok=true without sending anything. The key stays cached, so an identical put
        // is suppressed for 24 hours.
        if (config.isIgnoredCell(e.cell.aliasname)) {
            EventBusService.raise(this.bindWmsResponseEvent(e, box, cell, true, "ignored cell"))
            this.bindLog(e, "return ignored: ${e.cell.aliasname}")
            return
        }

        val requestObj =
                RGSRequest(
                        api = RGSApi.BindContainer2Location,
                        pool = "agv:${e.robot.robotId}",
                        key = "${notifylog.boxcode}:${notifylog.cellcode}",
                        maxretry = config.requestMaxRetry,
                        maxseconds = config.requestExpireSeconds,
                        action = {
                            var reached = false
                            var result =
                                    RGSNotifyService.tryRunning(
                                            config.requestMaxRetry,
                                            config.requestRetryIntervalMillis
                                    ) {

                                // A null host fails the attempt before any network call, and
                                // reached stays false.
                                if (ioserver.httphost == null) {
                                    this.bindLog(e, "WARNING rgs.host is null")
                                    return@tryRunning false
                                }
                                // reached keeps the latest reachability result for the
                                // linking-state event.
                                if (!NetHelper.reachable(ioserver.httphost!!).also { reached = it }) {
                                    this.bindLog(e, "WARNING rgs.host not reachable")
                                    return@tryRunning false
                                }

                                // A new HttpEntity is made on each attempt from the same payload
                                // string and headers.
                                val response =
                                        RGSNotifyService.getRestClient().exchange(
                                                url,
                                                HttpMethod.POST,
                                                HttpEntity(datamap, headers),
                                                String::class.java
                                        )
                                val body = response.body
                                this.bindLog(e, "response.code=${response.statusCode} body=$body")

                                // The code is recorded before the body check, so a bad body still
                                // stores the real status.
                                notifylog.statuscode = response.statusCode.value()
                                // A blank or non-JSON body raises an ok=false event on each
                                // attempt that reaches this branch.
                                if (body.isNullOrBlank() || !body.isJson()) {
                                    EventBusService.raise(
                                            this.bindWmsResponseEvent(
                                                    e,
                                                    box,
                                                    cell,
                                                    false,
                                                    "Bad Response"
                                            )
                                    )
                                    this.bindLog(e, "WARNING body is not json")
                                    return@tryRunning false
                                }

                                // Applies only when checkStatusCode is set; otherwise any status
                                // with a JSON body passes.
                                if (config.checkStatusCode &&
                                                response.statusCode != HttpStatus.OK
                                ) {
                                    EventBusService.raise(
                                            this.bindWmsResponseEvent(
                                                    e,
                                                    box,
                                                    cell,
                                                    false,
                                                    response.statusCode.toString()
                                            )
                                    )
                                    this.bindLog(e, "WARNING response.status != ok")
                                    return@tryRunning false
                                }

                                // The server's success field goes only into succflag. The response
                                // event below still uses ok=true.
                                val resultobj = MagicHelper.gson.fromJson(body, BasicRGSResult::class.java)

                                notifylog.succflag = resultobj.success
                                // statusmsg is overwritten only by a non-blank error message.
                                resultobj?.error?.let {
                                    if (!it.message.isNullOrBlank()) {
                                        notifylog.statusmsg = it.message
                                    }
                                }

                                EventBusService.raise(
                                        this.bindWmsResponseEvent(
                                                e,
                                                box,
                                                cell,
                                                true,
                                                resultobj?.error?.message
                                        )
                                )

                                this.bindLog(e, "result=$resultobj")

                                // Returning true signals a delivered answer to tryRunning.
                                return@tryRunning true
                            }

                            if (result.isFailure) {
                                // Unlike the take path, this branch logs only the message and no
                                // stack frames.
                                result.exceptionOrNull()?.let {
                                    notifylog.statusmsg = it.message
                                    this.bindLog(e, "WARNING error=${it.message}")
                                }
                                EventBusService.raise(
                                        this.bindWmsResponseEvent(
                                                e,
                                                box,
                                                cell,
                                                false,
                                                result.exceptionOrNull()?.message
                                        )
                                )
                            }

                            EventBusService.raise(
                                    RGSLinkingStateEvent(
                                            e.robot.robotId,
                                            result.isSuccess && reached,
                                            ioserver.httphost,
                                            ioserver.httpport
                                    )
                            )

                            if (config.writeNotifyLog) {
                                // A failed insert is logged and ignored, so it does not change the
                                // action's result.
                                kotlin.runCatching {
                                            IRGSNotifyLogDataService.instance().insert(notifylog)
                                        }
                                        .onFailure { this.bindLog(e, "WARNING failed insert $notifylog") }
                            }

                            var flag = result.isSuccess && Helpers.isTrue(result.getOrNull())
                            if (flag) {
                                // do nothing
                            } else {
                                // A failed or false outcome clears the key so that a later
                                // identical put is sent again. The value of flag becomes the
                                // action's result.
                                notifylogs.invalidate(logkey)
                            }

                            flag
                        }
                )

        // The HTTP work happens in the action once RGSNotifyService runs the submitted request.
        RGSNotifyService.submit(requestObj)
    }

    /**
     * Builds a method label from the robot id and box code; for example, robot 7 with box B1 gives
     * "doAfterTake agv:7 box=B1".
     */
    private fun removeLog(e: AfterTakingBoxEvent, msg: Any?) {
        log("doAfterTake agv:${e.robot.robotId} box=" + e.boxinfo.boxcode, msg)
    }

    /**
     * Builds the BoxTakenNotify event; cell may be null, in which case its id is sent as 0 and its alias
     * as null.
     */
    private fun removeWmsResponseEvent(
            e: AfterTakingBoxEvent,
            box: IOSwapBox,
            cell: CellInfo?,
            ok: Boolean,
            msg: String?
    ): WmsResponseEvent {
        // The ok flag and message pass through unchanged. The BoxTakenNotify tag is what separates
        // these events from put notifications.
        return WmsResponseEvent(
                ok,
                msg,
                WmsAPI.BoxTakenNotify,
                e.robot.robotId,
                box.boxcode,
                box.rgstaskid,
                cell?.cellid ?: 0,
                cell?.aliasname
        )
    }

    /**
     * Builds the same kind of label as removeLog, with the "doAfterPut" prefix.
     */
    private fun bindLog(e: AfterPuttingBoxEvent, msg: Any?) {
        log("doAfterPut agv:${e.robot.robotId} box=" + e.boxinfo.boxcode, msg)
    }

    /**
     * Builds the BoxPuttedNotify event; cell may be null, in which case its id is sent as 0 and its alias
     * as null.
     */
    private fun bindWmsResponseEvent(
            e: AfterPuttingBoxEvent,
            box: IOSwapBox,
            cell: CellInfo?,
            ok: Boolean,
            msg: String?
    ): WmsResponseEvent {
        // Mirrors the take builder, with BoxPuttedNotify as the API tag.
        return WmsResponseEvent(
                ok,
                msg,
                WmsAPI.BoxPuttedNotify,
                e.robot.robotId,
                box.boxcode,
                box.rgstaskid,
                cell?.cellid ?: 0,
                cell?.aliasname
        )
    }

    /**
     * Shared by both notify methods. The stored value is always true, so only the key's presence
     * matters. Each entry expires 24 hours after it is written unless a failure or a missing token
     * invalidates it earlier.
     */
    private val notifylogs: Cache<String, Boolean> =
            CacheBuilder.newBuilder().expireAfterWrite(24, TimeUnit.HOURS).build<String, Boolean>()
}
