/*
 * Measures how long wrapped calls take. begin stores a FuncEntry in the shared entries cache under
 * a fresh handle, runs the action, removes the entry again, and logs it when its duration reaches
 * mincostforlogging. Because entries holds only calls that have not finished, the timer started
 * when the object is initialized scans the cache every 10 seconds and reports the calls that have
 * been running for more than a second.
 */
package com.galsatec.agvserver.server.profiling

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.timer.TimerService
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object FunctionTracker {

    data class FuncEntry(
        val classname: String,
        val methodname: String,
        val lineno: Int,
        val msg: String? = null
    ) {
        /**
         * The handle comes from one counter shared by all entries, so each instance gets its own
         * cache key even when every constructor field matches another entry.
         */
        val handle = HANDLES.incrementAndGet()
        val createtime = System.currentTimeMillis()

        fun cost() = System.currentTimeMillis() - createtime

        fun string() : String {
            return if(msg.isNullOrBlank()){
                "$classname.$methodname ${lineno} cost=${cost()}"
            } else{
                "$classname.$methodname ${lineno} $msg cost=${cost()}"
            }
        }

        companion object{
            val HANDLES = AtomicLong(0)
        }
    }

    /**
     * The cache is bounded to 1024 entries and to 24 hours after insertion, so entries that begin
     * never removes cannot pile up forever.
     */
    val entries = CacheBuilder.newBuilder()
        .expireAfterWrite(24, TimeUnit.HOURS)
        .maximumSize(1024)
        .build<Long, FuncEntry>()

    /**
     * Threshold in milliseconds. With the default of 200, a call taking 199 ms is not logged and
     * one taking 200 ms is.
     */
    @Volatile var mincostforlogging = 200L

    fun info( method: String, msg: Any?){
        InfluxLogger.log(InfluxTable.root, 0L, this.javaClass.simpleName, method, msg)
    }

    private fun toInitLoggingTimer(){
        TimerService.timer(TimeUnit.SECONDS.toMillis(10)){
            showSlowCalls()
            true
        }
    }

    // Logs the oldest (at most 10) calls that are still running after more than a second
    private fun showSlowCalls(){
        FunctionTracker.entries.asMap().let { m ->
            val calls = m.values
                .filter { it.cost() > 1000L }
                .sortedBy { it.createtime }
                .take(10)
                .map { it.string() }
            if(calls.isNotEmpty()){
                info("show", calls)
            }
        }
    }

    init {
        toInitLoggingTimer()
    }
    inline fun<R> begin(self: Any, method: String, lineno: Int, msg: String? = null, action: ()->R ) : R{
        val entry = FuncEntry(self.javaClass.simpleName, method, lineno, msg)
        entries.put(entry.handle, entry)

        val r = action.invoke()

        entries.invalidate(entry.handle)
        if(entry.cost() >= mincostforlogging){
            info("begin", entry.string())
        }
        return r
    }
}
