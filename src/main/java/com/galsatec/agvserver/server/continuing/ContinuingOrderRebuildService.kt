/*
 * Collects boxes reported for continuing stocking into timed batches and, for each batch, rebuilds
 * the IOSwap bills that held those boxes into new bills whose source cells are the cells reported
 * for the boxes. Work moves in stages: each step ends by calling raise with a stage name that
 * matches the prefix of the next step's method, from the enable check through the redis reload,
 * event hooking, box caching, batch collection and bill rebuilding. Two Guava caches are the
 * shared state. ordercache records taken and put boxes per task, is saved through save2reis and is
 * reloaded from redis keys on start. boxcache holds each waiting box with its timestamps until its
 * task is done or the box leaves the reported list. Hooks are registered only after the reload
 * stage, so events arriving later find the reloaded entries.
 */
package com.galsatec.agvserver.server.continuing

import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import com.galsatec.agvserver.server.event.AfterTakingBoxEvent
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapDataService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.pubsub.model.continuing.ContinuingOrderNotifyResult
import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.GlobalEventBus
import com.galsatec.common.json.GsonLib
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.strings.isJson
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Continuing stocking order
 *  continuing boxes are collected in batches, then the origin IOSwap bills holding them
 *  are rebuilt into new bills with the boxes' new source cells.
 *  besides the continuing boxes, only boxes of the origin bill still in todo status are kept.
 */
object ContinuingOrderRebuildService : ServiceBase() {

    // After the first box arriving, the timeout period waiting the remaining boxes
    @Volatile
    var BATCH_TIMEOUT_SECONDS: Long = 30L

    /**
     * Taken and putted boxes per task, saved to redis on taking and on putting
     */
    private val ordercache: Cache<Long, OrderEntry> = CacheBuilder.newBuilder()
        .expireAfterWrite(120, TimeUnit.HOURS).build()

    /**
     * Map box key to ContinuingBoxEntry to wait for more boxes of the batch
     */
    private val boxcache: Cache<String, ContinuingBoxEntry> = CacheBuilder.newBuilder()
        .expireAfterWrite(24, TimeUnit.HOURS).build()

    /**
     * Guards against hooking the event handlers twice. Nothing here resets it, so registration
     * happens at most once for the life of the object.
     */
    private val hookflag: AtomicBoolean = AtomicBoolean(false)

    /**
     * Every *_log helper below ends up here. It tags each entry with this class's simple name and
     * the stage name that is passed in.
     */
    private fun info(method: String, msg: Any? = "begin") {
        InfluxLogger.log(InfluxTable.rgs, -1L, javaClass.simpleName, method, msg)
    }

    /**
     * Entry point
     */
    fun afterrunthen_100_checkenabled() {
        // When the flag is off, no afterenabled stage is raised. The later stages are then not
        // started from this path.
        if (!RCSEnv.WMS_ENABLE_GET_TRANSFER_LOCATIONS) {
            afterrunthen_100_checkenabled_log("return !RCSEnv.RGS_ENABLE_GET_TRANSFER_LOCATIONS")
            return
        }
        Helpers.launch {
            raise("afterenabled")
        }
    }

    /**
     * Rebuild Cache with old orders from redis
     */
    fun afterenabledthen_100_rebuildcache() {
        // reload order entries from redis
        RedisService.instance()?.keys("rcs:continuing:OrderEntry:*")?.let { keys ->
            afterenabledthen_100_rebuildcache_log("keys=$keys")
            // Any entry that is not JSON is skipped. A parse failure is logged for that entry
            // only, and the loop goes on with the rest.
            RedisService.instance()?.mget(keys)?.forEach { json ->
                if (json.isJson()) {
                    runCatching {
                        GsonLib.toObject(json, OrderEntry::class.java).let { order ->
                            if (order.taskid > 0L) {
                                afterenabledthen_100_rebuildcache_log("order=$order")
                                ordercache.put(order.taskid, order)
                            }
                        }
                    }.onFailure { it ->
                        afterenabledthen_100_rebuildcache_log("WARNING ${it.stackTraceToString()}")
                    }
                }
            }
        }
        // This is raised even when redis is unavailable or no keys match, so hooking still happens
        // with an empty cache.
        raise("afterRebuildCache")
    }

    fun afterRebuildCacheThen_100_HookEvents() {
        // Only the first caller flips false to true and registers the hooks. Every later call logs
        // a warning and returns.
        if (!hookflag.compareAndSet(false, true)) {
            `afterRebuildCacheThen-100-HookEvents-log`("WARNING: already hooked")
            return
        }
        `afterRebuildCacheThen-100-HookEvents-log`("begin")
        EventBusService.hook(AfterTakingBoxEvent::class, this::handleAfterTakingBoxEvent)
        EventBusService.hook(AfterPuttingBoxEvent::class, this::handleAfterPuttingBoxEvent)
        EventBusService.hook(TaskEndEvent::class, this::handleTaskEndEvent)
        EventBusService.hook(ContinuingOrderEvent::class, this::handleContinuingOrderEvent)
        GlobalEventBus.hook(ContinuingOrderNotifyResult::class, this::handleContinuingOrderNotifyResult)
    }

    /**
     * The global notify result is turned into a ContinuingOrderEvent. Both sources then go through
     * the same afterContinuingOrderEvent stage.
     */
    fun handleContinuingOrderNotifyResult(r: ContinuingOrderNotifyResult) {
        handleContinuingOrderNotifyResult_log(r.toString())
        val order = ContinuingOrderEvent().apply {
            boxlist = r.boxlist
        }
        raise("afterContinuingOrderEvent", order)
    }

    fun handleContinuingOrderEvent(e: ContinuingOrderEvent) {
        handleContinuingOrderEvent_log(e.toString())
        raise("afterContinuingOrderEvent", e)
    }

    fun handleAfterTakingBoxEvent(e: AfterTakingBoxEvent) {
        handleAfterTakingBoxEvent_log(e)
        // The box is keyed by task, box code and rgstaskid. The whole OrderEntry is written to
        // redis after every change, so a restart can rebuild it in
        // afterenabledthen_100_rebuildcache.
        val box = BoxEntry(e.boxinfo.taskid, e.boxinfo.boxcode, e.boxinfo.rgstaskid)
        val order = getCachedOrderEntry(e.boxinfo.taskid)
        order.takenset.add(box)
        order.save2reis()
    }

    private fun getCachedOrderEntry(taskid: Long): OrderEntry {
        // Creates and caches an empty entry the first time a task is seen, so the taking and
        // putting handlers never get null.
        return ordercache.getIfPresent(taskid) ?: (OrderEntry(taskid).apply { ordercache.put(taskid, this) })
    }

    fun handleAfterPuttingBoxEvent(e: AfterPuttingBoxEvent) {
        handleAfterPuttingBoxEvent_log(e)
        val box = BoxEntry(e.boxinfo.taskid, e.boxinfo.boxcode, e.boxinfo.rgstaskid)
        val order = getCachedOrderEntry(e.boxinfo.taskid)
        // This mirrors the taking handler but records into puttedset.
        order.puttedset.add(box)
        order.save2reis()
    }


    fun handleTaskEndEvent(e: TaskEndEvent) {
        handleTaskEndEvent_log("robot=${e.robot.robotId} task=${e.task.taskId}/${e.task.modelCode}/status=${e.task.statusId}/${e.task.remark}")
        val task = e.task
        // Only finished ioswap tasks go on to afterTaskDone. Empty tasks, other models and any
        // status other than done are ignored.
        if (task.isempty()) return
        if (task.modelCode != "ioswap") return
        if (task.statusId.toInt() != TaskStatus.done.code) return
        /*
         * handle the end of ioswap task event
         */
        raise("afterTaskDone", task)
    }

    /**
     * Clear cache for finished order
     */
    fun afterTaskDoneThen_100_ClearTaskCache(task: TaskInfo) {
        // 所有关联的OrderEntry清掉
        ordercache.invalidate(task.taskId)
        // redis的OrderEntry数据删除
        OrderEntry.remove2redis(task.taskId)

        // Cached waiting boxes of the finished task are removed, using the same boxcode:rgstaskid
        // key form. A box that is reported again later starts a fresh wait.
        IOSwapDataService.instance().loadboxlist(task.taskId).map { "${it.boxcode}:${it.rgstaskid}" }.let {
            boxcache.invalidateAll(it)
        }
    }

    fun afterContinuingOrderEventThen_100_CacheBoxList(e: ContinuingOrderEvent) {
        // A null list leaves the cache untouched. An empty list falls through, clears every cached
        // box at the next step, and then returns at the empty check.
        val bl = e.boxlist ?: return
        `afterContinuingOrderEventThen-100-CacheBoxList-log`(bl)
        val keyset = bl.map { it.key() }.toSet()
        // drop cached boxes that are no longer in the list
        boxcache.asMap().keys.filter { !keyset.contains(it) }.let {
            boxcache.invalidateAll(it)
        }

        // Collect entries of the listed boxes, reusing cached ones
        val el: MutableList<ContinuingBoxEntry> = mutableListOf()
        bl.forEach { box ->
            val key = box.key()
            // A reused entry keeps its createtime, so the wait is measured from the box's first
            // arrival, not from this event.
            boxcache.getIfPresent(key)?.apply {
                this.updatetime = Helpers.now()
                el.add(this)
            } ?: ContinuingBoxEntry(box).apply {
                boxcache.put(key, this)
                el.add(this)
            }
        }
        if (el.isEmpty()) {
            `afterContinuingOrderEventThen-100-CacheBoxList-log`("return no boxes")
            return
        }
        // A batch is raised only when every listed box has timed out. This is checked only when an
        // event reaches this method. For example, with 30 s, boxes first seen at t=0 and t=20 are
        // both ready only on an event at t=50 or later.
        if (el.any { !it.timeout() }) {
            val waitingboxcodeList = el.filter { !it.timeout() }.map { it.box.boxcode }
            // got new boxes, but not the time to raise afterBatchCollected() event
            `afterContinuingOrderEventThen-100-CacheBoxList-log`("return got new boxes and wait: $waitingboxcodeList")
            return
        }
        // fire complete event
        `afterContinuingOrderEventThen-100-CacheBoxList-log`("box batch collected")
        // Stamping handletime restarts each box's window. On the next event the same boxes look
        // fresh again, so they are not re-raised for another BATCH_TIMEOUT_SECONDS.
        el.forEach {
            it.handletime = Helpers.now()
        }
        raise("afterBatchCollected", el.map { it.box })
    }

    fun afterBatchCollectedThen_100_RebuildOrders(el: List<ContinuingBoxInfo>) {
        `afterBatchCollectedThen-100-RebuildOrders-log`(el)
        // runCatching is inline, so each return inside it leaves the whole method. Any exception
        // not caught per bill is logged at the end.
        runCatching {
            // 1. Filter new boxes
            val pollingboxlist = IContinuingDataService.instance().loadPoolingBoxes()
            val pollingset = pollingboxlist.map { "${it.boxcode}:${it.rgstaskid}" }.toSet()
            // Boxes already returned by loadPoolingBoxes are dropped by boxcode:rgstaskid. Only
            // the rest are rebuilt.
            val newel = el.filter { !pollingset.contains(it.key()) }
            `afterBatchCollectedThen-100-RebuildOrders-log`("newel=$newel")
            if (newel.isEmpty()) {
                `afterBatchCollectedThen-100-RebuildOrders-log`("return newel.isEmpty")
                return
            }
            // A single box without a cell alias aborts the whole batch, not just that box.
            if (newel.any { it.cellalias.isNullOrBlank() }) {
                `afterBatchCollectedThen-100-RebuildOrders-log`("WARNING: newel.any it.cellalias.isNullOrBlank")
                return
            }
            // 2. Find origin bills containing the boxes
            val billlist = IContinuingDataService.instance().loadOriginBills(newel)
            if (billlist.isEmpty()) {
                `afterBatchCollectedThen-100-RebuildOrders-log`("WARNING: origin bills empty")
                return
            }
            `afterBatchCollectedThen-100-RebuildOrders-log`("billlist=${billlist.map { "${it.taskinfo.taskId}/${it.taskinfo.remark}" }}")
            // 3. Find cell from scene
            val sceneid = billlist.first().taskinfo.sceneId
            val scene = SceneModelService.get(sceneid).let {
                if (it == null) {
                    `afterBatchCollectedThen-100-RebuildOrders-log`("WARNING: scene not found $sceneid")
                    return
                }
                it
            }
            // Aliases the scene cannot resolve are silently dropped here. They are caught by the
            // missing-cell check below.
            val celllist = newel.mapNotNull { scene.cellof(it.cellalias ?: "") }
            // cells keyed by lowercased alias, cells without alias are skipped
            val cellmap = mutableMapOf<String, CellInfo>()
            celllist.forEach { cell ->
                cell.aliasname?.lowercase()?.let { cellmap[it] = cell }
            }
            // Matching is by lowercased alias. If any new box has no resolved cell, the whole
            // batch stops before any bill is touched.
            newel.firstOrNull { !cellmap.containsKey(it.cellalias?.lowercase()) }?.apply {
                `afterBatchCollectedThen-100-RebuildOrders-log`("WARNING: cell not found $cellalias")
                return
            }
            // 4. Update box sources
            val keyset = newel.map { it.key() }
            billlist.forEach { bill ->
                bill.boxlist.filter { isContinuingBox(keyset, it) || isUntakenBox(it) }
                    .takeIf { it.isNotEmpty() }?.let { newboxlist ->
                        newboxlist.forEach { swapbox ->
                            if (isContinuingBox(keyset, swapbox)) {
                                // update box source cell
                                val box = newel.first { it.key() == "${swapbox.boxcode}:${swapbox.rgstaskid}" }
                                // The earlier check guarantees both that newel has a matching box
                                // and that this lookup hits. The source fields are then set on the
                                // IOSwapBox taken from the loaded bill.
                                val cell = cellmap[box.cellalias!!.lowercase()]
                                cell?.let {
                                    swapbox.srccellid = cell.cellid
                                    swapbox.srcshelfid = cell.locationid
                                    swapbox.srczoneid = 0L
                                    swapbox.srcheight = cell.height
                                    swapbox.srcalias = cell.aliasname
                                    // depth from the shelf, outer when the shelf is unknown
                                    val shelf = scene.shelfof(cell.locationid)
                                    // The depth comes from the cell's shelf. If the scene has no
                                    // such shelf, the Outer depth code is used.
                                    swapbox.srcdepth = shelf?.depth ?: DualDepthFlag.Outer.code
                                }
                            }
                        }
                        // 5. Gen new order
                        val newbill = BillInfo(bill.taskinfo, newboxlist)
                        `afterBatchCollectedThen-100-RebuildOrders-log`("newbill from=${bill.taskinfo.taskId} boxes=${newboxlist.map { "${it.boxcode}/${it.srccellid} to ${it.dstcellid}/${it.rgstaskid}" }}")
                        // A failing genNewBill is logged with a trace cut to 500 characters. The
                        // loop then goes on with the next bill.
                        newbill.runCatching {
                            val newbillid = IContinuingDataService.instance().genNewBill(newbill)
                            `afterBatchCollectedThen-100-RebuildOrders-log`("newbillid=$newbillid")
                        }.onFailure {
                            `afterBatchCollectedThen-100-RebuildOrders-log`("WARNING genNewBill: ${it.stackTraceToString().take(500)}")
                        }
                    }
            }
        }.onFailure {
            `afterBatchCollectedThen-100-RebuildOrders-log`(it.stackTraceToString())
        }
    }


    /**
     * Tracks one waiting box. createtime marks its first arrival and handletime marks when it was
     * last sent in a batch. Both start equal, so a new box waits one full timeout.
     */
    data class ContinuingBoxEntry(
        val box: ContinuingBoxInfo,
        val createtime: Long = Helpers.now(),
        var updatetime: Long = createtime,
        var handletime: Long = createtime,
    ) {
        fun timeout(): Boolean {
            // The timeout is read on every call, so a change to BATCH_TIMEOUT_SECONDS takes effect
            // at once. For 30 s this gives 30000 ms, and both createtime and handletime must be at
            // least that old.
            val ms = TimeUnit.SECONDS.toMillis(BATCH_TIMEOUT_SECONDS)
            return (Helpers.now() - createtime >= ms) && (Helpers.now() - handletime >= ms)
        }
    }

    private fun `afterRebuildCacheThen-100-HookEvents-log`(msg: Any?) = info("afterRebuildCacheThen_100_HookEvents", msg)

    private fun `afterContinuingOrderEventThen-100-CacheBoxList-log`(msg: Any?) =
        info("afterContinuingOrderEventThen_100_CacheBoxList", msg)

    private fun handleAfterPuttingBoxEvent_log(msg: Any?) = info("handleAfterPuttingBoxEvent", msg)

    private fun handleContinuingOrderEvent_log(msg: Any?) = info("handleContinuingOrderEvent", msg)

    private fun afterrunthen_100_checkenabled_log(msg: Any?) = info("afterrunthen_100_checkenabled", msg)

    private fun `afterBatchCollectedThen-100-RebuildOrders-log`(msg: Any?) =
        info("afterBatchCollectedThen_100_RebuildOrders", msg)

    private fun handleAfterTakingBoxEvent_log(msg: Any?) = info("handleAfterTakingBoxEvent", msg)

    private fun handleContinuingOrderNotifyResult_log(msg: Any?) = info("handleContinuingOrderNotifyResult", msg)

    private fun afterenabledthen_100_rebuildcache_log(msg: Any?) {
        info("afterenabledthen_100_rebuildcache", msg)
    }

    private fun handleTaskEndEvent_log(msg: Any?) {
        info("handleTaskEndEvent", msg)
    }

    /**
     * The key is built as boxcode:rgstaskid and searched in a list, so each check scans the whole
     * key list.
     */
    private fun isContinuingBox(
        keyset: List<String>,
        it: IOSwapBox
    ) = keyset.contains("${it.boxcode}:${it.rgstaskid}")


    private fun isUntakenBox(it: IOSwapBox) =
        it.statusflag in arrayOf(IOBoxStatus.todo.code) // 只考虑todo状态的箱子

}
