/*
 * Tracks, per IO cell, which boxes were last requested and when, and records when boxes and cells
 * report ready for taking or putting, so that callers can ask whether a given box or cell is
 * ready. run() hooks the two ready events once, and their handlers feed onreadytaking and
 * onreadyputting. onrequested and onrequestbatch fill the cells map and the box-to-cell cache
 * under a lock on cells. The isReady*Box checks join the box-to-cell cache, the cell's requested
 * set and a ready timestamp, so a box counts as ready only after it has been requested. Cell keys
 * are upper-cased, so cell lookups ignore case.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.ioswap.event.IOCellReadyPuttingEvent
import com.galsatec.agvserver.server.ioswap.event.IOCellReadyTakingEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**IOCell状态监控 监听事件IOCellReadyTakingEvent/IOCellReadyPuttingEvent*/
@Deprecated(message = "应改用V2版本", replaceWith = ReplaceWith("IOCellStatusServiceV2"))
object IOCellStatusServiceV0 : Runnable {

    /**
     * Every log line goes to the ibox table under this object's simple class name, with the
     * calling method's name.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.ibox,-1, this::class.java.simpleName, method, msg)
    }
    /**
     * Forwards the event name and arguments to EventHelper, with this object as the source.
     */
    fun raise(e: String, vararg args : Any?){
        EventHelper.raise(this, e, *args)
    }

    /**就绪时间可早于请求时间的容差上限*/
    val TIME_MISS_MILLIS = TimeUnit.SECONDS.toMillis(3)
    /**
     * Keyed by the upper-cased cell name and holding the last request for that cell; all reads and
     * writes of this map and of its entries' fields happen inside synchronized(cells).
     */
    private val cells : MutableMap<String, IOCellStatus> = ConcurrentHashMap()
    /**
     * Maps a box code to the cell name exactly as the request gave it; lookups upper-case that
     * name before reading cells. Entries expire 8 hours after they are written, and the cache
     * holds at most 8192 of them.
     */
    private val box2cell : Cache<String, String> =  CacheBuilder.newBuilder()
        .expireAfterWrite(8, TimeUnit.HOURS)
        .maximumSize(8192).build()

    /**
     * Holds the time each box was last reported ready for taking; isReadyTakingBox compares this
     * against the request time.
     */
    private val readyTakeboxCache = CacheBuilder.newBuilder()
        .expireAfterWrite(8, TimeUnit.HOURS)
        .maximumSize(8192).build<String, Long>()
    /**
     * Holds a per-cell flag keyed by the upper-cased name; ready events set it true and
     * resetCellDisabled sets it false.
     */
    private val readyTakecellCache = CacheBuilder.newBuilder()
        .expireAfterWrite(8, TimeUnit.HOURS)
        .maximumSize(8192).build<String, Boolean>()

    private val readyPutboxCache = CacheBuilder.newBuilder()
        .expireAfterWrite(8, TimeUnit.HOURS)
        .maximumSize(8192).build<String, Long>()
    private val readyPutcellCache = CacheBuilder.newBuilder()
        .expireAfterWrite(8, TimeUnit.HOURS)
        .maximumSize(8192).build<String, Boolean>()

    private val runflag = AtomicBoolean(false)
    override fun run() {
        // compareAndSet lets only the first call register the handlers, so repeated run() calls
        // never hook the events twice.
        if(!runflag.compareAndSet(false, true))
            return
        EventBusService.hook(IOCellReadyTakingEvent::class, this::handleIOCellReadyTakingEvent)
        EventBusService.hook(IOCellReadyPuttingEvent::class, this::handleIOCellReadyPuttingEvent)
    }

    /**
     * Upper-casing is idempotent, so applying it again to an already-keyed name, as onreadytaking
     * does, gives the same key.
     */
    fun String.cellkey(): String = this.uppercase()
    private fun handleIOCellReadyTakingEvent(e: IOCellReadyTakingEvent){
        logHandleIOCellReadyTakingEvent(e)
        val cellname = e.cellalias
        val boxcode = e.boxcode
        // A blank alias fails the handler before any cache is touched.
        if(cellname.isNullOrBlank())
            throw IllegalArgumentException("e.cellname required")
        onreadytaking(cellname.cellkey(), boxcode)
    }

    private fun handleIOCellReadyPuttingEvent(e: IOCellReadyPuttingEvent){
        logHandleIOCellReadyPuttingEvent(e)
        val cellname = e.cellalias
        val boxcode = e.boxcode
        if(cellname.isNullOrBlank())
            throw IllegalArgumentException("e.cellname required")
        onreadyputting(cellname.cellkey(), boxcode)
    }

    fun onrequested(cellname: String, boxcode: String? ,  requesttime: Long = Helpers.now()){
        logOnrequested("cell=$cellname box=$boxcode")
        val key = cellname.cellkey()
        synchronized(cells){
            val status = cells[key]
            if(status == null)
                cells[key] = IOCellStatus(cellname, mutableSetOf(boxcode), requesttime)
            else{
                // A new request replaces the whole requested set, so boxes from earlier requests
                // no longer pass the contains check, even while their box2cell entries remain.
                status.requestedset = mutableSetOf(boxcode)
                status.requestedtime = requesttime
            }
            // A null box is still stored in the requested set but gets no box2cell entry, so no
            // box lookup can reach it.
            if(boxcode != null)
                box2cell.put(boxcode, cellname)
        }
    }

    fun onrequestbatch(cellname: String, boxlist: List<String>, requesttime: Long = Helpers.now()){
        logOnrequestbatch("cell=$cellname boxlist=$boxlist")
        val key = cellname.cellkey()
        synchronized(cells){
            val status = cells[key]
            if(status == null)
                // toSet removes duplicate codes, so a list such as [A, A, B] becomes the set {A,
                // B}.
                cells[key] = IOCellStatus(cellname, boxlist.toSet().toMutableSet(), requesttime)
            else{
                status.requestedset = boxlist.toSet().toMutableSet()
                status.requestedtime = requesttime
            }
            boxlist.forEach {
                box2cell.put(it, cellname)
            }
        }
    }

    fun onreadytaking(cellname: String, boxcode: String?){
        logOnreadytaking("cell=$cellname box=$boxcode")
        if(boxcode != null)
            readyTakeboxCache.put(boxcode, Helpers.now())
        // The cell flag is set even when boxcode is null.
        readyTakecellCache.put(cellname.cellkey(), true)
    }
    fun onreadyputting(cellname: String, boxcode: String?){
        logOnreadyputting("cell=$cellname box=$boxcode")
        if(boxcode != null)
            readyPutboxCache.put(boxcode, Helpers.now())
        readyPutcellCache.put(cellname.cellkey(), true)
    }

    /**判断货箱是否已就绪可取*/
    fun isReadyTakingBox(boxcode: String): Boolean {
        // A box with no request mapping, or whose mapping expired after 8 hours, is never ready.
        val realcellname = box2cell.getIfPresent(boxcode) ?: return false
        val key = realcellname.cellkey()
        return synchronized(cells){
            //判断就绪时间是否不早于请求时间(允许TIME_MISS_MILLIS容差)
            val status = cells[key] ?: return false
            if(!status.requestedset.contains(boxcode))
                return false
            val tt = readyTakeboxCache.getIfPresent(boxcode) ?: return false
            // Worked example: with a request at 10000 ms and a tolerance of 3000 ms, a ready time
            // of 8000 passes because 8000 ≥ 7000, while a ready time of 6500 fails.
            tt >= status.requestedtime - TIME_MISS_MILLIS
        }
    }

    /**判断Cell是否已就绪可取*/
    fun isReadyTakingCell(cellalias: String?): Boolean {
        if(cellalias.isNullOrBlank())
            return false
        // A cell that has never reported ready, or whose entry has expired, gives null and so
        // returns false.
        return readyTakecellCache.getIfPresent(cellalias.cellkey()) ?: return false
    }

    /**判断货箱是否已就绪可放*/
    fun isReadyPuttingBox(boxcode: String): Boolean {
        val realcellname = box2cell.getIfPresent(boxcode) ?: return false
        val key = realcellname.cellkey()
        return synchronized(cells){
            //判断就绪时间是否不早于请求时间(允许TIME_MISS_MILLIS容差)
            val status = cells[key] ?: return false
            if(!status.requestedset.contains(boxcode))
                return false
            val tt = readyPutboxCache.getIfPresent(boxcode) ?: return false
            tt >= status.requestedtime - TIME_MISS_MILLIS
        }
    }

    /**判断Cell是否已就绪可放*/
    fun isReadyPuttingCell(cellalias: String?): Boolean {
        if(cellalias.isNullOrBlank())
            return false
        return readyPutcellCache.getIfPresent(cellalias.cellkey()) ?: return false
    }


    /**重置Cell为未就绪状态*/
    fun resetCellDisabled(cellalias: String?){
        logResetCellDisabled("cell=$cellalias")
        if (cellalias.isNullOrBlank())
            return
        // Both flags become false instead of being removed, so the cell stays not ready until a
        // new ready event sets its flag true again.
        readyPutcellCache.put(cellalias.cellkey(), false)
        readyTakecellCache.put(cellalias.cellkey(), false)
    }

    //region: logXXXX()
    private fun logHandleIOCellReadyTakingEvent(msg: Any?) = info("handleIOCellReadyTakingEvent", msg)
    private fun logHandleIOCellReadyPuttingEvent(msg: Any?) = info("handleIOCellReadyPuttingEvent", msg)
    private fun logOnrequested(msg: Any?) = info("onrequested", msg)
    private fun logOnrequestbatch(msg: Any?) = info("onrequestbatch", msg)
    private fun logOnreadytaking(msg: Any?) = info("onreadytaking", msg)
    private fun logOnreadyputting(msg: Any?) = info("onreadyputting", msg)
    private fun logResetCellDisabled(msg: Any?) = info("resetCellDisabled", msg)
    //endregion
}
