/*
 * Reports box task status changes (EXECUTING, COMPLETE, CANCEL) to an RGS server by HTTP POST when
 * robot events fire. run raises "afterrun" once, afterrunthen_100_checkenabled raises
 * "afterenabled", and afterenabledthen_100_hookevents subscribes the handlers on EventBusService.
 * Every handler ends in doNotifyTaskStatus. It filters the event, claims a dedup key in a 24-hour
 * cache, builds the JSON request and hands a retrying RGSRequest to RGSNotifyService. Outcomes go
 * out as WmsResponseEvent and RGSLinkingStateEvent and can also be saved as an RGSNotifyLog row.
 */
package com.galsatec.agvserver.server.rgs.shensi

import com.galsatec.agvserver.server.alertcenter.planning.RGSLinkingStateEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.TaskTransfer
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import com.galsatec.agvserver.server.event.AfterTakingBoxEvent
import com.galsatec.agvserver.server.event.AfterTakingFailedEvent
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapDataService
import com.galsatec.agvserver.server.ioswap.WmsAPI
import com.galsatec.agvserver.server.ioswap.event.WmsResponseEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rcs.event.AfterTaskAbortedEvent
import com.galsatec.agvserver.server.rgs.AfterIOSwapCancelledEvent
import com.galsatec.agvserver.server.rgs.BasicRGSResult
import com.galsatec.agvserver.server.rgs.IRGSNotifyLogDataService
import com.galsatec.agvserver.server.rgs.RGSApi
import com.galsatec.agvserver.server.rgs.RGSApiConfig
import com.galsatec.agvserver.server.rgs.RGSNotifyLog
import com.galsatec.agvserver.server.rgs.RGSRequest
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.net.NetHelper
import com.galsatec.common.strings.isJson
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType

object RGSUpdateTaskStatusService : Runnable {

    /**
     * Writes to the rgs Influx table with id -1, using this object's simple class name as the
     * source and the given method label.
     */
    private fun log(method: String, msg: Any?) {
        val name = this::class.java.simpleName
        InfluxLogger.log(InfluxTable.rgs, -1, name, method, msg)
    }

    /**
     * Raises a named event through EventHelper with this object as sender; the startup chain uses
     * it to move from "afterrun" to "afterenabled".
     */
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * Guards run so that only the first call raises "afterrun"; compareAndSet makes concurrent or
     * repeated calls return without raising it again.
     */
    private val runflag = AtomicBoolean(false)

    override fun run() {

        if (!runflag.compareAndSet(false, true)) {
            return
        }

        raise("afterrun")
    }

    //已发送的通知键, 用于去重
    private val notifylogs: Cache<String, Boolean> = CacheBuilder.newBuilder()
        .expireAfterWrite(24, TimeUnit.HOURS).build()

    /**
     * Handler for AfterTakingBoxEvent: reports EXECUTING for the robot, task, box and cell carried
     * by the event.
     */
    fun doNotifyTaskExecuting(e: AfterTakingBoxEvent) {

        log("doNotifyTaskExecuting", e)

        doNotifyTaskStatus(
            e.robot.robotId, e.taskinfo, e.boxinfo, e.cell,
            STATUS_EXECUTING, RGSNotifyLog.OPSTATUSEXECUTING
        )
    }

    /**
     * Runs its checks in order: box notify switch, dedup key, server info, access token, enabled
     * flag, cell filter, then ignored cell. Only after all of them does it queue the request. The
     * send itself happens when RGSNotifyService runs the submitted task, so this method returns
     * before any HTTP call. cause defaults to an empty string; cancel paths pass their own text.
     */
    private fun doNotifyTaskStatus(
        robotid: Long,
        taskinfo: TaskInfo,
        boxinfo: IOSwapBox,
        cellinfo: CellInfo,
        status: String,
        opflag: Int,
        cause: String? = ""
    ) {

        // Local overload that prefixes each message with the robot id and box code.
        fun log(msg: Any?) {
            log("doNotifyTaskStatus agv:$robotid box=${boxinfo.boxcode}", msg)
        }

        // This check and the ones below return without sending. Those after the config is loaded
        // keep the stored dedup key, so the same status will not be retried for 24 hours.
        if (!boxinfo.notifyflag) {
            //通知开关
            log("return !box.notifyflag")
            return
        }

        // Identifies one status per RGS task, box and RCS task. For example, rgstaskid R1, boxcode
        // B7, taskid 5 and COMPLETE give "rgs=R1,box=B7,rcs=5,status=COMPLETE".
        val logkey =
            "rgs=${boxinfo.rgstaskid},box=${boxinfo.boxcode},rcs=${boxinfo.taskid},status=$status"
        // getIfPresent yields null for an absent or expired key, so only a stored true counts as a
        // duplicate.
        if (notifylogs.getIfPresent(logkey) == true) {
            log("WARNING duplicated $logkey")
            return;
        }

        // The key is written before the request is sent, so a second event with the same RGS task,
        // box, RCS task and status is dropped while the first is still pending. The key is removed
        // again when the server or token is missing or the request fails; a success keeps it for
        // 24 hours.
        notifylogs.put(logkey, true)

        //根据任务来源看任务配置
        val ioserver = RGSTokenService.getRGSServerInfo(taskinfo.caller)
        // The task's caller selects which RGS server entry and token are used.
        if (ioserver == null) {
            log("return rgs server null")
            notifylogs.invalidate(logkey)
            return
        }

        val accesstoken = RGSTokenService.accesstoken(taskinfo.caller);
        if (accesstoken == null) {
            log("return access token null")
            notifylogs.invalidate(logkey)
            return
        }


        // The API settings are parsed from the server's remark text, and they control every later
        // step: paths, protocol, retries, cell filters and logging.
        val config = RGSApiConfig.fromjson(ioserver.remark)
        if (!config.updateTaskStatusEnabled) {
            log("return !rgs.UpdateTaskStatusEnabled")
            return
        }


        //仅通告 unbindableCells 中配置的货位
        if (status == STATUS_EXECUTING || status == STATUS_COMPLETE) {

            // Case-insensitive substring match against either the alias or the cell name. For
            // example, unbindableCells ["ibox"] and alias "IBOX-03" pass. CANCEL skips this filter
            // entirely.
            val cellunbindable = config.unbindableCells.any {
                cellinfo.aliasname?.contains(it, true) == true
                        || cellinfo.cellname?.contains(it, true) == true
            }

            if (!cellunbindable) {
                log("return not unbindable cell ${cellinfo.aliasname}")
                return
            }
        }

        val apipath = config.get(RGSApi.UpdateTaskStatus)
        val url = "${config.httpproto()}://${ioserver.httphost}:${ioserver.httpport}$apipath"

        // The outgoing Message is cut to 40 characters; a null cause stays null.
        val MAXRGSMSGLEN = 40
        val datamap = mapOf(
            "Caller" to "RCS",
            "TaskId" to boxinfo.rgstaskid,
            "AgvCode" to robotid,
            "Status" to status,
            "Message" to cause?.take(MAXRGSMSGLEN)
        )

        val data = MagicHelper.gson.toJson(datamap)
        val headers = HttpHeaders()
        // Bearer token plus a tenant cookie; both are looked up by the same caller as the server
        // info.
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer $accesstoken")
        headers.set(HttpHeaders.COOKIE, "Abp.TenantId=${RGSTokenService.tenantid(taskinfo.caller)}")
        headers.contentType = MediaType.APPLICATION_JSON
        log("url=$url datamap=$data header=${headers.keys}")

        val entity = HttpEntity(data, headers)

        // The log record keeps up to 100 characters of message. statuscode stays -1 unless a
        // response is received.
        val MAXMSGLEN = 100
        val notifylog = RGSNotifyLog()
        notifylog.rgstaskid = boxinfo.rgstaskid
        notifylog.boxcode = boxinfo.boxcode
        notifylog.emptyflag = boxinfo.emptyflag
        notifylog.sceneid = cellinfo.sceneid
        notifylog.cellcode = cellinfo.aliasname
        notifylog.statuscode = -1
        notifylog.opflag = opflag
        notifylog.statusmsg = cause?.take(MAXMSGLEN)

        // Ignored cells are reported to listeners as a successful response without any HTTP call.
        // The dedup key is not removed here, so the same status stays suppressed for 24 hours.
        if (config.isIgnoredCell(cellinfo.aliasname)) {
            EventBusService.raise(
                newWmsResponseEvent(
                    robotid,
                    boxinfo,
                    cellinfo,
                    status,
                    true,
                    "ignored cell",
                )
            )
            log("return ignored: ${cellinfo.aliasname}")
            return
        }

        // The request key combines rgstaskid and status, and requests are pooled per robot as
        // "agv:<robotid>". The lambda's Boolean result tells RGSNotifyService whether the request
        // succeeded.
        val task = RGSRequest(
            api = RGSApi.UpdateTaskStatus,
            key = "${notifylog.rgstaskid}:$status",
            config.requestMaxRetry,
            config.requestExpireSeconds,
            pool = "agv:$robotid"
        ) {

            // Holds the reachability seen by the latest attempt; the linking-state event reads it
            // after the retries end.
            var reached = false
            // tryRunning receives the retry count and interval and returns a Result. The block's
            // true marks success; false marks the attempt as not done.
            RGSNotifyService.tryRunning(
                maxtry = config.requestMaxRetry,
                intervalmillis = config.requestRetryIntervalMillis,
            ) {

                val serverhost = ioserver.httphost
                if (serverhost == null) {
                    log("WARNING rgs.host null")
                    return@tryRunning false
                } else if (!NetHelper.reachable(serverhost).also { reached = it }) {
                    log("WARNING rgs.server not reachable")
                    return@tryRunning false
                }

                // POST with the prepared JSON entity; the body is read as a raw String so it can
                // be validated before parsing.
                val response = RGSNotifyService.getRestClient().exchange(
                    url,
                    HttpMethod.POST,
                    entity,
                    String::class.java
                )
                val body = response.body

                log("response.code=${response.statusCode} body=$body")

                // The HTTP code is recorded before the body checks, so a failed attempt still logs
                // what the server returned.
                notifylog.statuscode = response.statusCode.value()
                // A null, blank or non-JSON body raises a failed event directly, without the
                // status field that newWmsResponseEvent would set.
                if (body == null || body.isBlank() || !body.isJson()) {
                    EventBusService.raise(
                        WmsResponseEvent(
                            ok = false,
                            msg = "Bad Resonse",
                            api = WmsAPI.TaskStatusNotify,
                            robotid = robotid,
                            boxcode = boxinfo.boxcode,
                            wmstaskid = boxinfo.rgstaskid,
                            cellid = cellinfo.cellid,
                            cellalias = cellinfo.aliasname
                        )
                    )
                    log("WARNING body is not json")
                    return@tryRunning false
                }

                // A non-200 code counts as a failure only when the config enables checkStatusCode;
                // otherwise any JSON body is parsed.
                if (config.checkStatusCode && response.statusCode != HttpStatus.OK) {

                    EventBusService.raise(
                        newWmsResponseEvent(
                            robotid,
                            boxinfo,
                            cellinfo,
                            status,
                            succ = false,
                            response.statusCode.toString(),
                        )
                    )
                    log("WARNING response.status != ok")
                    return@tryRunning false
                }

                // The event is raised with succ = true once parsing succeeds, even if
                // result.success is false; that flag is kept only in notifylog.succflag.
                val result = MagicHelper.gson.fromJson(body, BasicRGSResult::class.java)
                notifylog.succflag = result.success
                if (!result.error?.message.isNullOrBlank()) {
                    notifylog.statusmsg = result.error?.message?.take(MAXMSGLEN)
                }

                EventBusService.raise(
                    newWmsResponseEvent(
                        robotid, boxinfo, cellinfo,
                        status,
                        succ = true,
                        result.error?.message,
                    )
                )
                log("result=$result")
                true

            }.onFailure {
                // Only the first five stack frames are logged, so each exception produces a
                // bounded number of log entries.
                log("WARNING error=${it.message}")
                it.stackTrace.take(5).forEach { e ->
                    log(e)
                }

                notifylog.statusmsg = it.message?.take(MAXMSGLEN)

                EventBusService.raise(
                    newWmsResponseEvent(
                        robotid, boxinfo, cellinfo,
                        status,
                        succ = false,
                        it.message,
                    )
                )
            }.apply {

                // The linking state is linked only if the retry block finished without an
                // exception and its last attempt reached the host.
                val result = RGSLinkingStateEvent(
                    robotid,
                    isSuccess && reached,
                    ioserver.httphost,
                    ioserver.httpport
                )
                EventBusService.raise(result)

                // A failed insert is only logged, so it never changes the request outcome.
                if (config.writeNotifyLog) {
                    runCatching {
                        IRGSNotifyLogDataService.instance().insert(notifylog)
                    }.onFailure {
                        log("WARNING failed insert $notifylog")
                    }
                }
            }.run {

                // Success needs both a Result without exception and a value that Helpers.isTrue
                // accepts. A false or failed outcome clears the dedup key so a later identical
                // event can send again.
                val isOk = isSuccess && Helpers.isTrue(getOrNull())
                if (!isOk) {
                    //发送失败则删除该缓存,意味着可以再次发送
                    notifylogs.invalidate(logkey)
                }
                isOk
            }
        }

        // Queues the request; this method does not wait for the response.
        RGSNotifyService.submit(task)

    }

    /**
     * Builds the response event shared by the ignored, status-code, success and exception paths,
     * always tagged TaskStatusNotify and carrying the status string.
     */
    private fun newWmsResponseEvent(
        robotid: Long,
        boxinfo: IOSwapBox,
        cellinfo: CellInfo,
        status: String,
        succ: Boolean,
        msg: String?
    ) = WmsResponseEvent(
        ok = succ,
        msg = msg,
        api = WmsAPI.TaskStatusNotify,
        robotid = robotid,
        boxcode = boxinfo.boxcode,
        wmstaskid = boxinfo.rgstaskid,
        cellid = cellinfo.cellid,
        cellalias = cellinfo.aliasname,
        status = status,
    )

    /**
     * Handler for AfterPuttingBoxEvent: reports COMPLETE for the event's robot, task, box and
     * cell.
     */
    fun doNotifyTaskComplete(e: AfterPuttingBoxEvent) {

        log("doNotifyTaskComplete", e)
        doNotifyTaskStatus(
            e.robot.robotId, e.taskinfo, e.boxinfo, e.cell,
            STATUS_COMPLETE, RGSNotifyLog.OPSTATUSCOMPLETE
        )
    }

    /**
     * A failed take produces CANCEL only at cells whose alias starts with "ibox", ignoring case; a
     * null alias stops here.
     */
    fun handleAfterTakingFailedEvent(e: AfterTakingFailedEvent) {

        log("doNotifyTaskCancel", e)

        val cellinfo = e.cell
        val cellalias = cellinfo.aliasname

        if (cellalias == null) {
            log("doNotifyTaskCancel", "return cell alias null")
            return
        }

        if (!cellalias.startsWith("ibox", true)) {
            log("doNotifyTaskCancel", "return !cellalias.startsWith ibox")
            return
        }

        toNotifyTaskCancelled(e.robot.robotId, e.taskinfo, e.boxinfo, cellinfo, e.cause)
    }

    /**
     * Shared entry for every CANCEL path; it passes the cause through, and doNotifyTaskStatus
     * later cuts it to 40 characters for RGS.
     */
    fun toNotifyTaskCancelled(
        robotid: Long,
        taskinfo: TaskInfo,
        boxinfo: IOSwapBox,
        cellinfo: CellInfo,
        cause: String?
    ) {

        doNotifyTaskStatus(
            robotid, taskinfo, boxinfo, cellinfo,
            STATUS_CANCEL, RGSNotifyLog.OPSTATUSCANCEL, cause
        )
    }

    /**
     * Only "ioswap" and "transfer" tasks are handled. The scene and box lookups then run inside
     * Helpers.launch, so this handler returns right after the model check.
     */
    internal fun handleAfterTaskAbortedEvent(e: AfterTaskAbortedEvent) {

        val task = e.task
        if (task.modelCode != "ioswap" && task.modelCode != "transfer") {
            log("handleAfterTaskAbortedEvent", "return task.modelcode=${task.modelCode}")
            return;
        }

        Helpers.launch {

            log("handleAfterTaskAbortedEvent", task)

            val scene = SceneModelService.get(task.sceneId)
            if (scene == null) {
                log("handleAfterTaskAbortedEvent", "WARNING: scene not found ${task.sceneId}")
                return@launch
            }

            if (task.modelCode == "ioswap") {

                // Every box of the ioswap task gets its own CANCEL, keyed by its own box code in
                // the dedup cache.
                val boxes = IOSwapDataService.instance().loadboxlist(task.taskId)
                for (box in boxes) {
                    // The cancel is reported at each box's source cell; a box whose cell cannot be
                    // resolved is skipped and the loop goes on.
                    val cellinfo = scene.cellof(box.srccellid, box.srcalias)
                    if (cellinfo == null) {
                        log("handleAfterTaskAbortedEvent", "WARNING: cell not found ${box.srccellid}/${box.srcalias}")
                        continue
                    }

                    // Robot id 0 is passed because this path has no robot; it also sets the
                    // request pool name to "agv:0".
                    toNotifyTaskCancelled(0, e.task, box, cellinfo, e.cause)
                }

            } else if (task.modelCode == "transfer") {

                val transtask = TaskTransfer.getByTaskID(task.taskId)
                if (transtask == null) {
                    log("handleAfterTaskAbortedEvent", "WARNING: task_transfer(${task.taskId}) not found")
                    return@launch
                }

                // The elvis-run form logs and ends the coroutine when the transfer's source cell
                // is not in the scene.
                val cellinfo = transtask.getSrcCell(scene)?:run{
                    log("handleAfterTaskAbortedEvent", "WARNING: src cell not found ${transtask.srcLocId}")
                    return@launch
                }

                // The transfer record is converted into a box so it can go through the same notify
                // path as ioswap boxes.
                toNotifyTaskCancelled(0, e.task, transtask.toBox(), cellinfo, e.cause)
            }
        }

    }

    /**
     * Second startup step: after "afterrun" it raises "afterenabled", which leads to the event
     * hooks.
     */
    fun afterrunthen_100_checkenabled() {
        raise("afterenabled")
    }

    /**
     * Registers the five handlers; calling it twice would register them again, and only the dedup
     * cache would stop repeated sends.
     */
    fun afterenabledthen_100_hookevents() {
        EventBusService.hook(AfterTakingBoxEvent::class, this::doNotifyTaskExecuting)
        EventBusService.hook(AfterPuttingBoxEvent::class, this::doNotifyTaskComplete)
        EventBusService.hook(AfterTakingFailedEvent::class, this::handleAfterTakingFailedEvent)
        EventBusService.hook(AfterTaskAbortedEvent::class, this::handleAfterTaskAbortedEvent)
        EventBusService.hook(AfterIOSwapCancelledEvent::class, this::handleAfterIOSwapCancelledEvent)
    }

    /**
     * An RCS-side cancellation is reported as CANCEL with the fixed cause "rcs task cancelled".
     */
    private fun handleAfterIOSwapCancelledEvent(e: AfterIOSwapCancelledEvent){

        log("handleAfterIOSwapCancelledEvent",e)

        toNotifyTaskCancelled(
            e.robot.robotId, e.taskinfo, e.boxinfo,
            e.cellinfo,
            "rcs task cancelled"
        )

    }

    /**
     * These strings are sent as Status to RGS and are also part of the dedup key and the request
     * key.
     */
    const val STATUS_COMPLETE = "COMPLETE"
    const val STATUS_EXECUTING = "EXECUTING"
    const val STATUS_CANCEL = "CANCEL"

}
