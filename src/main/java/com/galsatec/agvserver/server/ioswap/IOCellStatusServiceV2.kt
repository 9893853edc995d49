/*
 * Tracks whether IO cells and boxes are ready for taking or putting. It keeps timestamped records
 * in four shared queues: requests, ready-for-taking, ready-for-putting and cell resets. Event
 * handlers registered in run(), plus direct callers, append to these queues, and the query methods
 * compare the timestamps of the matching records. A box query accepts a ready record only if it is
 * not older than the box's matching request minus TIME_MISS_MILLIS, and a cell query only if it is
 * not older than the cell's reset record. Batch putting also keeps per-shelf state in
 * cacheBatchPuttingLogs: onRequestBatchPutting sets it, onReadyPuttingBatch updates it and
 * isWaitingBatchPuttingNotify reads it.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.ioswap.event.IOCellReadyPuttingBatchEvent
import com.galsatec.agvserver.server.ioswap.event.IOCellReadyPuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOCellReadyTakingEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.CacheBuilder
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * IO货位状态服务
 */
object IOCellStatusServiceV2 : Runnable {

        /**
         * Forwards the event name and arguments to EventHelper, with this object as the source.
         */
        fun raise(e: String, vararg args: Any?) {
                EventHelper.raise(this, e, *args)
        }

        override fun run() {
                // compareAndSet lets only the first call register the three handlers; later or
                // concurrent calls return at once, so no handler is hooked twice.
                if (!runflag.compareAndSet(false, true)) return
                EventBusService.hook(IOCellReadyTakingEvent::class, this::handleIOCellReadyTakingEvent)
                EventBusService.hook(IOCellReadyPuttingEvent::class, this::handleIOCellReadyPuttingEvent)
                EventBusService.hook(IOCellReadyPuttingBatchEvent::class, this::handleReadyPuttingBatchEvent)
        }

        /**
         * A null or blank cellalias makes require throw IllegalArgumentException before anything
         * is recorded. A null boxcode is recorded as it is.
         */
        fun handleIOCellReadyTakingEvent(e: IOCellReadyTakingEvent) {
                handleIOCellReadyTakingEvent_log(e)
                val cellname = e.cellalias
                val boxcode = e.boxcode
                require(!cellname.isNullOrBlank()) { "e.cellname required" }
                // cellkey uppercases the alias, so "a-01" is stored as "A-01". The cell queries
                // match ignoring case anyway.
                onReadyTaking(cellname.cellkey(), boxcode)
        }

        /**
         * The boxcode may be partial or null; onReadyPutting resolves it against the request log
         * before it is stored.
         */
        fun handleIOCellReadyPuttingEvent(e: IOCellReadyPuttingEvent) {
                handleIOCellReadyPuttingEvent_log(e)
                val cellname = e.cellalias
                val boxcode = e.boxcode
                require(!cellname.isNullOrBlank()) { "e.cellname required" }
                onReadyPutting(cellname.cellkey(), boxcode)
        }

        /**
         * A null shelf name or an empty cell list is only logged and dropped, so neither a ready
         * record nor a notify mark is written.
         */
        fun handleReadyPuttingBatchEvent(e: IOCellReadyPuttingBatchEvent) {
                handleReadyPuttingBatchEvent_log(e)
                val shelfname = e.shelfname
                if (shelfname == null) {
                        handleReadyPuttingBatchEvent_log("WARNING e.shelfname is null")
                        return
                }
                if (e.celllist.isEmpty()) {
                        handleReadyPuttingBatchEvent_log("WARNING e.celllist is null")
                        return
                }
                onReadyPuttingBatch(shelfname, e.celllist)
        }

        /**
         * Request records are the baseline that the box queries measure ready records against. A
         * ready record that is too old relative to its request is rejected.
         */
        fun onrequested(cellname: String, boxcode: String?, requesttime: Long = Helpers.now()) {
                val it = RequestLog(cellname, boxcode, requesttime)
                onrequested_log(it)
                qRequestLog.push(it)
        }

        /**
         * Every box gets its own record with the same requesttime. An empty list records nothing.
         */
        fun onRequestBatchTaking(cellname: String, boxlist: List<String>, requesttime: Long = Helpers.now()) {
                for (box in boxlist) {
                        val it = RequestLog(cellname, box, requesttime)
                        onRequestBatchTaking_log(it)
                        qRequestLog.push(it)
                }
        }

        /**
         * The shelf is marked before the boxes are recorded, so isWaitingBatchPuttingNotify
         * reports waiting even when boxlist is empty. The shared requesttime is what
         * onReadyPuttingBatch later uses to group these records back together.
         */
        fun onRequestBatchPutting(shelf: String, robotid: Long, taskid: Long, boxlist: List<String>, requesttime: Long = Helpers.now()) {
                // 1. 登记本轮批量入库请求（供轮询检查是否等待响应）
                markBatchPuttingRequested(shelf, robotid, taskid)

                // 2. 逐箱记录请求到 qRequestLog
                for (box in boxlist) {
                        // The shelf name goes into the cellname field, which is how
                        // onReadyPuttingBatch finds these records.
                        val it = RequestLog(shelf, box, requesttime)
                        onRequestBatchPutting_log(it)
                        qRequestLog.push(it)
                }
        }

        fun onReadyTaking(cellname: String, boxcode: String?) {
                // The time is taken when the record is made, not when the event was raised.
                val it = ReadyTakingLog(cellname, boxcode, Helpers.now())
                onReadyTaking_log(it)
                qReadyTaking.push(it)
        }

        fun onReadyPutting(cellname: String, boxcode: String?) {
                // 用最近一次包含该箱号的请求中的完整箱号记录入库
                val boxcode_notnull = if (!boxcode.isNullOrBlank()) boxcode else "EMPTY-BOXCODE"
                // Matching is a case-insensitive substring test. A reported "a12" matches a
                // request for "BOX-A12", and the request's full code is stored instead. If several
                // requests contain the code, the last one in the queue's iteration order is used.
                val q0 = qRequestLog.lastOrNull { it.boxcode?.contains(boxcode_notnull, true) ?: false }
                val log =
                        if (q0 == null)
                                // With no matching request, the placeholder or the reported code
                                // is stored as it is.
                                ReadyPuttingLog(cellname, boxcode_notnull, Helpers.now())
                        else
                                ReadyPuttingLog(cellname, q0.boxcode, Helpers.now())
                onReadyPutting_log(log)
                qReadyPutting.push(log)
        }

        /**
         * IBOX某个货架批量入库
         * @param shelfname:货架名称
         * @param celllist:批量货位号
         */
        fun onReadyPuttingBatch(shelfname: String, celllist: List<Int>) {
                onReadyPuttingBatch_log("shelf=$shelfname celllist=$celllist")
                val now = Helpers.now()
                // This picks the last request whose cellname equals the shelf name, ignoring case;
                // batch putting stores shelf names there.
                val q0 = qRequestLog.lastOrNull { it.cellname.equals(shelfname, true) }
                if (q0 == null) {
                        // No ready records are pushed in this case, but the notify mark below
                        // still runs.
                        onReadyPuttingBatch_log("WARNING none request")
                } else {
                        // 取与最近请求同一时间提交的该货架所有请求
                        val ql = qRequestLog.filter { it.time == q0.time && it.cellname.equals(shelfname, true) }
                        // Example: shelf "S1", celllist [3, 5] and requests B1, B2 give cells
                        // "S1-3" and "S1-5", paired as S1-3/B1 and S1-5/B2 in the order filter
                        // returns them.
                        val cl = LinkedList(celllist.map { "$shelfname-$it" })
                        // If there are more requests than cells, poll returns null and the loop
                        // stops; cells left over get no record.
                        for (q in ql) {
                                // 按顺序将请求的箱号对应到货位号
                                val cellname = cl.poll() ?: break
                                val it = ReadyPuttingLog(cellname, q.boxcode, now)
                                onReadyPuttingBatch_log(it)
                                qReadyPutting.push(it)
                        }
                }
                // Runs whether or not a request was found, so the shelf stops waiting either way.
                markBatchPuttingNotified(shelfname, celllist)
        }

        /**
         * True only when isReadyTakingBoxV2 returns a non-blank cell name.
         */
        fun isReadyTakingBox(boxcode: String, timeoutSeconds: Long = 0L): Boolean {
                val cellname = isReadyTakingBoxV2(boxcode, timeoutSeconds)
                return !cellname.isNullOrBlank()
        }

        /**
         * Returns the cell of the last ready-taking record for the box, or null if that record is
         * missing, has timed out or is too old relative to the box's last request. Box codes are
         * compared exactly and with case.
         */
        fun isReadyTakingBoxV2(boxcode: String, timeoutSeconds: Long = 0L): String? {
                // 1.查询最近入库表
                val readylog = qReadyTaking.lastOrNull { it.boxcode == boxcode }
                if (readylog == null) {
                        isReadyTakingBoxV2_log("return qReadyTaking.lastOrNull $boxcode")
                        return null
                }
                // 2.入库状态超时处理
                if (timeoutSeconds > 0L) {
                        // Example: timeoutSeconds 30 and now 100000 ms reject records stamped
                        // before 70000. A zero or negative timeout skips this check.
                        val timeMillis = TimeUnit.SECONDS.toMillis(timeoutSeconds)
                        if (readylog.time < (Helpers.now() - timeMillis)) {
                                isReadyTakingBoxV2_log("return readylog.timeout $boxcode")
                                return null
                        }
                }
                // 3.查询最近请求表
                val requestlog = qRequestLog.lastOrNull { it.boxcode == boxcode }
                // Without a request for the box, a ready record alone is not enough.
                if (requestlog == null) {
                        isReadyTakingBoxV2_log("return qRequestLog.lastOrNull $boxcode")
                        return null
                }

                // 如果入库时间(readylog.time)对应的就是当前的请求,那么应该考虑readylog>requestlog的可能性.
//                允许一定的时间差
		val readyflag = (readylog.time >= requestlog.time - TIME_MISS_MILLIS)
		// The tolerance lets a ready record come slightly before its request. With a request at
		// 10000, a ready record at 9500 passes (9500 >= 9000) and one at 8900 fails.
		if (readyflag) return readylog.cellname
                isReadyTakingBoxV2_log("return ready.time(${readylog.time}) < request.time(${requestlog.time}) $boxcode")
                return null
        }

        /**
         * Cell readiness ignores the request log. Only the last reset for the cell can cancel a
         * ready record.
         */
        fun isReadyTakingCell(cellalias: String?): Boolean {
                //根据cellname得到最近入库时间
                if (cellalias.isNullOrBlank()) {
                        isReadyTakingCell_log("return empty cellalias")
                        return false
                }
                // Cell names are compared ignoring case, so this works with the uppercased keys
                // written by the event handler.
                val ready = qReadyTaking.lastOrNull { it.cellname.equals(cellalias, true) }
                if (ready == null) {
                        isReadyTakingCell_log("return qReadyTaking.lastOrNull $cellalias")
                        return false
                }
                val readylog = ready
                //根据cellname得到最近清空货位状态的时间
                val cd = qCellDisabled.lastOrNull { it.cellname.equals(cellalias, true) }
                if (cd == null) {
                        return true
                } else {
                        // 如果最近入库时间比清空货位的时间还要晚新才会返回true
                        val readycd = (readylog.time >= cd.time)
                        // Equal timestamps count as ready, because the test is >=.
                        if (!readycd) isReadyTakingCell_log("return ready.time(${readylog.time}) < disabled.time(${cd.time}) $cellalias")
                        return readycd;
                }
        }

        /**
         * True only when isReadyPuttingBoxV2 returns a non-blank cell name.
         */
        fun isReadyPuttingBox(boxcode: String, timeoutSeconds: Long = 0L): Boolean {
                return !isReadyPuttingBoxV2(boxcode, timeoutSeconds).isNullOrBlank()
        }

        /**
         * Follows the same steps and tolerance as isReadyTakingBoxV2, but uses the ready-putting
         * queue. Because onReadyPutting stores the full code from the request, an exact match with
         * the request's boxcode works here.
         */
        fun isReadyPuttingBoxV2(boxcode: String, timeoutSeconds: Long = 0L): String? {
                val readylog = qReadyPutting.lastOrNull { it.boxcode == boxcode }
                if (readylog == null) {
                        isReadyPuttingBoxV2_log("return qReadyPutting.lastOrNull $boxcode")
                        return null
                }

                if (timeoutSeconds > 0L) {
                        val timeMillis = TimeUnit.SECONDS.toMillis(timeoutSeconds)
                        if (readylog.time < (Helpers.now() - timeMillis)) {
                                isReadyPuttingBoxV2_log("return readylog.timeout $boxcode")
                                return null
                        }
                }

                val requestlog = qRequestLog.lastOrNull { it.boxcode == boxcode }
                if (requestlog == null) {
                        isReadyPuttingBoxV2_log("return qRequestLog.lastOrNull $boxcode")
                        return null
                }

                val readyflag = (readylog.time >= requestlog.time - TIME_MISS_MILLIS)
                if (readyflag) return readylog.cellname
                isReadyPuttingBoxV2_log("return ready.time(${readylog.time}) < request.time(${requestlog.time}) $boxcode")
                return null
        }

        /**
         * Follows the same rule as isReadyTakingCell, but uses the ready-putting queue. Both share
         * qCellDisabled, so one reset cancels both kinds of readiness.
         */
        fun isReadyPuttingCell(cellalias: String?): Boolean {
                if (cellalias.isNullOrBlank()) {
                        isReadyPuttingCell_log("return empty cellalias")
                        return false
                }
                // Batch records have names like "S1-3", so the alias must include the shelf prefix
                // to match them.
                val ready = qReadyPutting.lastOrNull { it.cellname.equals(cellalias, true) }
                if (ready == null) {
                        isReadyPuttingCell_log("return qReadyPutting.lastOrNull $cellalias")
                        return false
                }
                val readylog = ready
                val cd = qCellDisabled.lastOrNull { it.cellname.equals(cellalias, true) }
                if (cd == null) {
                        return true
                } else {
                        val readycd = (readylog.time >= cd.time)
                        if (!readycd) isReadyPuttingCell_log("return ready.time(${readylog.time}) < disabled.time(${cd.time}) $cellalias")
                        return readycd;
                }
        }

        // 清空指定货位的所有入库备货状态
        // 记录清空时间，早于该时间的入库状态视为无效
        fun resetCellDisabled(cellalias: String?) {
                resetCellDisabled_log("cell=$cellalias")
                // A blank alias is logged and ignored. Nothing is removed from the queues; a ready
                // record stamped at or after the reset makes the cell ready again.
                if (cellalias.isNullOrBlank()) return
                qCellDisabled.push(CellDisabledLog(cellalias, Helpers.now()))
        }

 /**
         * 标记立即放回-启动标记
         * @param shelf  货架名称（非空）
         * @param robotid 机器人（非空）
         * @param taskid 任务（非空）
         */
        fun markBatchPuttingRequested(shelf: String?, robotid: Long, taskid: Long) {
                // The key is lowercased so that shelf lookups ignore case. A new request for the
                // same shelf replaces the previous entry, even one from another robot or task.
                if (!shelf.isNullOrBlank()) {
                        markBatchPuttingRequested_log(shelf, robotid, taskid, "ok")
                        cacheBatchPuttingLogs.put(
                                shelf.lowercase(),
                                BatchPuttingLog(shelf, robotid, taskid)
                        )
                } else {
                        markBatchPuttingRequested_log(shelf, robotid, taskid, "WARNING empty shelf")
                }
        }

        /**
         * 标记立即放回中货位已收到-通知标记
         * @param shelf  货架名称（非空-需要对应上markBatchPuttingRequested的登记）
         * @param cells 已收到货位号
         */
        fun markBatchPuttingNotified(shelf: String?, cells: List<Int>) {
                if (!shelf.isNullOrBlank()) {
                        markBatchPuttingNotified_log(shelf, "cells=$cells")
                        // If there is no entry for the shelf, or it expired after seven days, the
                        // notification is only logged.
                        cacheBatchPuttingLogs.getIfPresent(shelf.lowercase())?.respond(cells)
                } else {
                        markBatchPuttingNotified_log(shelf, "WARNING empty shelf")
                }
        }

        /**
         * 立即放回标记是否存在且仍在等待通知
         * @param shelf  货架名称（非空-货位信息前缀对应）
         * @param robotid 机器人（非空）
         * @param taskid 任务（非空）
         */
        fun isWaitingBatchPuttingNotify(shelf: String?, robotid: Long, taskid: Long): Boolean {
                if (shelf.isNullOrBlank()) {
                        isWaitingBatchPuttingNotify_log(shelf, robotid, taskid, "WARNING empty shelf")
                        return false
                }
                // The lowercased key matches the one written by markBatchPuttingRequested.
                val log = cacheBatchPuttingLogs.getIfPresent(shelf.lowercase())
                        ?: run {
                                isWaitingBatchPuttingNotify_log(shelf, robotid, taskid, "false: none request log")
                                return false
                        }
                // 请求已完成（已收到通知）
                if (log.ended()) {
                        isWaitingBatchPuttingNotify_log(shelf, robotid, taskid, "false: request ended")
                        return false
                }
                // 对应机器人响应上
                if (log.robotid == robotid && log.taskid == taskid) {
                        isWaitingBatchPuttingNotify_log(shelf, robotid, taskid, "true: waiting")
                        return true
                }
                isWaitingBatchPuttingNotify_log(shelf, robotid, taskid, "false: log.robot=${log.robotid} log.task=${log.taskid}")
                return false
        }

        private val runflag = AtomicBoolean(false)

        /**
         * Each of the four queues is created with a capacity of 8 * 1024 = 8192.
         */
        val MAX_QUEUE_SIZE = 8 * 1024
        // 允许入库时间早于请求时间的误差
        val TIME_MISS_MILLIS = TimeUnit.SECONDS.toMillis(1)

        /**
         * Every record has the time defaulting to now, but the methods above pass the time
         * explicitly.
         */
        data class RequestLog(val cellname: String, val boxcode: String?, val time: Long = Helpers.now())
        data class ReadyTakingLog(val cellname: String, val boxcode: String?, val time: Long = Helpers.now())
        data class ReadyPuttingLog(val cellname: String, val boxcode: String?, val time: Long = Helpers.now())
        data class CellDisabledLog(val cellname: String, val time: Long = Helpers.now())

	/**
	 * These queues are shared by all callers and written by both the event handlers and the public
	 * methods.
	 */
	val qRequestLog = SizeLimitedQueue<RequestLog>(MAX_QUEUE_SIZE)
	val qReadyTaking = SizeLimitedQueue<ReadyTakingLog>(MAX_QUEUE_SIZE)
	val qReadyPutting = SizeLimitedQueue<ReadyPuttingLog>(MAX_QUEUE_SIZE)
	val qCellDisabled = SizeLimitedQueue<CellDisabledLog>(MAX_QUEUE_SIZE)

	/**
	 * Every log entry goes to the ibox table with id -1, the object's simple class name and the
	 * method label.
	 */
	private fun info(method: String, msg: Any? = "called") {
		InfluxLogger.log(InfluxTable.ibox, -1, this.javaClass.simpleName, method, msg)
	}

	private fun handleIOCellReadyTakingEvent_log(msg: Any?) = info("handleIOCellReadyTakingEvent", msg)


	private fun handleIOCellReadyPuttingEvent_log(msg: Any?) = info("handleIOCellReadyPuttingEvent", msg)


	private fun handleReadyPuttingBatchEvent_log(msg: Any?) = info("handleReadyPuttingBatchEvent", msg)

	private fun onrequested_log(msg: Any?) = info("onrequested", msg)


	private fun onRequestBatchTaking_log(msg: Any?) = info("onRequestBatchTaking", msg)


	private fun onRequestBatchPutting_log(msg: Any?) = info("onRequestBatchPutting", msg)


	private fun onReadyTaking_log(msg: Any?) = info("onReadyTaking", msg)

	private fun onReadyPutting_log(msg: Any?) = info("onReadyPutting", msg)


	private fun onReadyPuttingBatch_log(msg: Any?) = info("onReadyPuttingBatch", msg)

	private fun isReadyTakingBoxV2_log(msg: Any?) = info("isReadyTakingBoxV2", msg)


	private fun isReadyTakingCell_log(msg: Any?) = info("isReadyTakingCell", msg)


	private fun isReadyPuttingBoxV2_log(msg: Any?) = info("isReadyPuttingBoxV2", msg)


	private fun isReadyPuttingCell_log(msg: Any?) = info("isReadyPuttingCell", msg)


	private fun resetCellDisabled_log(msg: Any?) = info("resetCellDisabled", msg)

	/**
	 * The shelf, robot and task go into the method label, not the message, so one entry shows the
	 * whole key.
	 */
	private fun markBatchPuttingRequested_log(shelf: String?, robotid: Long, taskid: Long, msg: Any?) =
		info("markBatchPuttingRequest shelf=$shelf robot=$robotid task=$taskid", msg)


	private fun markBatchPuttingNotified_log(shelf: String?, msg: Any?) = info("markBatchPuttingNotified shelf=$shelf", msg)


	private fun isWaitingBatchPuttingNotify_log(shelf: String?, robotid: Long, taskid: Long, msg: Any?) =
		info("isWaitingBatchPuttingNotify shelf=$shelf robot=$robotid task=$taskid", msg)

	// 以货架名称的小写形式为键存储货架的批量入库放回状态，写入7天后过期
	val cacheBatchPuttingLogs = CacheBuilder.newBuilder()
		.expireAfterWrite(7, TimeUnit.DAYS)
		.build<String, BatchPuttingLog>()

	/**
	 * Only the single-cell event handlers use this; batch cell names keep the shelf name's
	 * original case.
	 */
	fun String.cellkey(): String = this.uppercase()
}
