/*
 * Tracks which boxes have been requested at each cell and whether that cell has signalled it is
 * ready to take or put them, so callers can poll for readiness. run hooks two event handlers on
 * the event bus; they normalise the cell alias and record a ready timestamp per box and a ready
 * flag per cell. onrequested and onrequestbatch replace a cell's requested box set and request
 * time, and map each box back to its cell. Box queries join these steps: box to cell, cell to
 * request status, then the box's ready time against the request time. Cell queries read only the
 * flag, and cache entries expire eight hours after writing or once a cache passes 8192 entries.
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

@Deprecated("use v2 instead")
object IOCellStatusServiceV1 : Runnable {


    // tolerance for ready signals that arrive slightly before the request time
    val TIME_MISS_MILLIS=TimeUnit.SECONDS.toMillis(3)

    /**
     * Keyed by the uppercased cell name. Every read and write goes through
     * synchronized(requestedcells), so a cell's requested set and request time change together
     * even though the map is concurrent.
     */
    private val requestedcells = ConcurrentHashMap<String,IOCellStatus>()
    /**
     * Maps a box code to the cell name as passed to onrequested or onrequestbatch, not uppercased.
     * A later request for the same box at another cell overwrites the entry.
     */
    private val box2cell:Cache<String, String> = CacheBuilder.newBuilder().expireAfterWrite(8, TimeUnit.HOURS).maximumSize(8192).build<String, String>()
    /**
     * Maps a box code to the Helpers.now() value of its latest ready-to-take event.
     * isReadyTakingBox compares this against the cell's request time.
     */
    private val readyTakeboxCache:Cache<String,Long> = CacheBuilder.newBuilder().expireAfterWrite(8, TimeUnit.HOURS).maximumSize(8192).build<String, Long>()
    /**
     * Maps an uppercased cell key to a ready flag. Each ready-taking event sets it to true, and
     * only resetCellDisabled sets it to false.
     */
    private val readyTakecellCache:Cache<String,Boolean> = CacheBuilder.newBuilder().expireAfterWrite(8, TimeUnit.HOURS).maximumSize(8192).build<String, Boolean>()
    /**
     * Same as readyTakeboxCache, but for ready-to-put events, and read by isReadyPuttingBox.
     */
    private val readyPutboxCache:Cache<String,Long> = CacheBuilder.newBuilder().expireAfterWrite(8, TimeUnit.HOURS).maximumSize(8192).build<String, Long>()
    /**
     * Same as readyTakecellCache, but for ready-to-put events.
     */
    private val readyPutcellCache:Cache<String,Boolean> = CacheBuilder.newBuilder().expireAfterWrite(8, TimeUnit.HOURS).maximumSize(8192).build<String, Boolean>()

    /**
     * Makes run hook the handlers at most once, even when several threads call it.
     */
    private val runflag=AtomicBoolean(false)

    private fun info(method:String,msg:Any?="called")
    {
        InfluxLogger.log(InfluxTable.ibox,-1, javaClass.simpleName,method,msg)
    }

    /**
     * Forwards to EventHelper.raise with this object as the sender.
     */
    fun raise(e:String,vararg args:Any)
    {
        EventHelper.raise(this,e,*args)
    }

    override fun run()
    {

        if(!runflag.compareAndSet(false, true))
        {
            return
        }
        
        EventBusService.hook<IOCellReadyTakingEvent>(this::handleIOCellReadyTakingEvent)
        EventBusService.hook<IOCellReadyPuttingEvent>(this::handleIOCellReadyPuttingEvent)

    }

    /**
     * Normalises cell names to uppercase, so "a1" and "A1" share one entry in requestedcells and
     * in the cell caches.
     */
    fun String.cellkey():String
    {
        val s=this.uppercase()
        return s
    }
    internal fun handleIOCellReadyTakingEvent(e:IOCellReadyTakingEvent)
    {
        handleIOCellReadyTakingEventLog(e)
        var cellname=e.cellalias
        var boxcode=e.boxcode
        // A null or blank alias throws IllegalArgumentException after the event has been logged,
        // so nothing is recorded.
        require(!cellname.isNullOrBlank()){"e.cellname required"}
        onreadytaking(cellname=cellname.cellkey(),boxcode=boxcode)
    }
    internal fun handleIOCellReadyPuttingEvent(e:IOCellReadyPuttingEvent)
    {
        handleIOCellReadyPuttingEventLog(e)
        var cellname=e.cellalias
        var boxcode=e.boxcode
        require(!cellname.isNullOrBlank()){"e.cellname required"}
        onreadyputting(cellname=cellname.cellkey(),boxcode=boxcode)
    }

    

    fun onrequested(cellname:String,boxcode:String?,requesttime:Long=Helpers.now())
    {
        onrequestedLog("cell=${cellname} box=${boxcode}")
        val key=cellname.cellkey()
        synchronized(requestedcells) {
            val status=requestedcells[key]
            if(status==null)
            {
                // A new entry is stamped with the passed requesttime, as is an existing entry.
                requestedcells[key]=IOCellStatus(cellname = cellname, requestedset = mutableSetOf(boxcode), requestedtime = requesttime)
            }
            else
            {
                // Replaces the requested set rather than merging it. Boxes from an earlier request
                // no longer count as requested here, although their box2cell entries remain.
                status.requestedset = mutableSetOf(boxcode)
                status.requestedtime = requesttime
            }
            // A null box is stored in the set but gets no box2cell entry.
            if (boxcode != null) box2cell.put(boxcode,cellname)
        }
    }

    fun onrequestbatch(cellname:String,boxlist:List<String>,requesttime:Long=Helpers.now())
    {
        onrequestbatchLog("cell=${cellname} boxlist=${boxlist}")
        val key=cellname.cellkey()
        synchronized(requestedcells) {
            val status=requestedcells[key]
            if(status==null)
            {
                // toSet drops duplicate box codes, so [B1, B1, B2] becomes {B1, B2}.
                requestedcells[key]=IOCellStatus(cellname = cellname, requestedset = boxlist.toSet().toMutableSet(), requestedtime = requesttime)
            }
            else
            {
                status.requestedset = boxlist.toSet().toMutableSet()
                status.requestedtime = requesttime
            }
            for(i in boxlist)
            {
                box2cell.put(i,cellname)
            }
        }
    }

    fun onreadytaking(cellname:String,boxcode:String?)
    {
        onreadytakingLog("cell=${cellname} box=${boxcode}")
        // A null box still marks the cell ready but records no box timestamp.
        boxcode?.apply{
            readyTakeboxCache.put(this,Helpers.now())
        }
        readyTakecellCache.put(cellname.cellkey(),true)
    }

    fun onreadyputting(cellname:String,boxcode:String?)
    {
        onreadyputtingLog("cell=${cellname} box=${boxcode}")
        boxcode?.apply{
            readyPutboxCache.put(this,Helpers.now())
        }
        readyPutcellCache.put(cellname.cellkey(),true)
    }

    fun isReadyTakingBox(boxcode:String):Boolean
    {
        // Lookup order is box to cell name, cell to request status, box in the requested set, then
        // ready timestamp. Any missing step yields false and logs which step failed.
        var realcellname=box2cell.getIfPresent(boxcode)
        if(realcellname==null)
        {
            isReadyTakingBoxLog("return box2cell[${boxcode}] is null")
            return false
        }
        val key=realcellname.cellkey()
        return synchronized(requestedcells) {
            requestedcells[key]?.let{ status ->
                if(!status.requestedset.contains(boxcode))
                {
                    isReadyTakingBoxLog("return requestedset[${boxcode}] is null")
                    // Because let is inline, this return leaves isReadyTakingBox directly from
                    // inside the lock.
                    return false
                }
                readyTakeboxCache.getIfPresent(boxcode)?.let{ tt ->
                    (tt>=(status.requestedtime-TIME_MISS_MILLIS)).also{
                        if(!it)
                        {
                            isReadyTakingBoxLog("return ${tt} < ${status.requestedtime}")
                        }
                    }
                } ?:run{
                    isReadyTakingBoxLog("return readyTakeboxCache[${boxcode}] is null")
                    false
                }

            } ?:run {
                isReadyTakingBoxLog("return requestedcells[${key}] is null")
                false
            }
        }
    }
    fun isReadyTakingCell(cellalias:String?):Boolean
    {
        if(cellalias.isNullOrBlank()){
            isReadyTakingCellLog("return empty cellalias")
            return false
        }
        val ck=cellalias.cellkey()
        // An absent or expired entry reads as false, so a cell is ready only after a ready-taking
        // event since its last reset, and for eight hours at most.
        val ready=readyTakecellCache.getIfPresent(ck) ?: false
        
        if(!ready)
        {
            isReadyTakingCellLog("return readyTakecellCache[${ck}]=false")
        }
        return ready
    }

    fun isReadyPuttingBox(boxcode:String):Boolean
    {
        var realcellname=box2cell.getIfPresent(boxcode)
        if(realcellname==null)
        {
            isReadyPuttingBoxLog("return box2cell[${boxcode}] is null")
            return false
        }
        val key=realcellname.cellkey()
        return synchronized(requestedcells) {
            requestedcells[key]?.let{ status ->
                if(!status.requestedset.contains(boxcode))
                {
                    isReadyPuttingBoxLog("return requestedset[${boxcode}] is null")
                    return false
                }
                // Uses the same three-second tolerance as isReadyTakingBox.
                readyPutboxCache.getIfPresent(boxcode)?.let{ tt ->
                    (tt>=(status.requestedtime-TIME_MISS_MILLIS)).also{
                        if(!it)
                        {
                            isReadyPuttingBoxLog("return ${tt} < ${status.requestedtime}")
                        }
                    }
                } ?:run{
                    isReadyPuttingBoxLog("return readyPutboxCache[${boxcode}] is null")
                    return false
                }
            } ?:run{
                isReadyPuttingBoxLog("return requestedcells[${key}] is null")
                false
            }
        }
    }
    fun isReadyPuttingCell(cellalias:String?):Boolean
    {
        if(cellalias.isNullOrBlank()){
            isReadyPuttingCellLog("return empty cellalias")
            return false
        }
        val ck=cellalias.cellkey()
        // An absent or expired entry reads as false, just as in isReadyTakingCell.
        val ready=readyPutcellCache.getIfPresent(ck) ?: false
        
        if(!ready)
        {
            isReadyPuttingCellLog("return readyPutcellCache[${ck}]=false")
        }
        return ready
    }

    /**
     * Writes false instead of removing the entries, so both cell queries return false until the
     * next ready event for that cell. Box timestamps are left untouched.
     */
    fun resetCellDisabled(cellalias:String?)
    {
        resetCellDisabledLog("cell=${cellalias}")
        if(cellalias.isNullOrBlank())
        {
            return
        }
        readyPutcellCache.put(cellalias.cellkey(),false)
        readyTakecellCache.put(cellalias.cellkey(),false)
    }



     
    /**
     * Each log helper tags its Influx entry with its method's name through a function reference.
     */
    private fun handleIOCellReadyTakingEventLog(msg:Any?)=info(::handleIOCellReadyTakingEvent.name,msg)
    
     
    private fun handleIOCellReadyPuttingEventLog(msg:Any?)=info(::handleIOCellReadyPuttingEvent.name,msg)
    
     
    private fun onrequestedLog(msg:Any?)=info(::onrequested.name,msg)
    
     
    private fun onrequestbatchLog(msg:Any?)=info(::onrequestbatch.name,msg)
    
     
    private fun onreadytakingLog(msg:Any?)=info(::onreadytaking.name,msg)
    
     
    private fun onreadyputtingLog(msg:Any?)=info(::onreadyputting.name,msg)
    
     
    private fun isReadyTakingBoxLog(msg:Any?)=info(::isReadyTakingBox.name,msg)
    
     
    private fun isReadyTakingCellLog(msg:Any?)=info(::isReadyTakingCell.name,msg)
    
     
    private fun isReadyPuttingBoxLog(msg:Any?)=info(::isReadyPuttingBox.name,msg)
    
     
    private fun isReadyPuttingCellLog(msg:Any?)=info(::isReadyPuttingCell.name,msg)
    
     
    private fun resetCellDisabledLog(msg:Any?)=info(::resetCellDisabled.name,msg)
    

}
