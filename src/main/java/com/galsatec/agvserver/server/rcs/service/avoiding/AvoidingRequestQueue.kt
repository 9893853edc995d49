/*
 * Holds pending avoid requests aimed at one robot in a concurrent first-in, first-out queue, and
 * logs additions and clears to Influx under the current scene id. Callers add requests, prune them
 * with filtered or removeAll, and then pick one with firstOrNull or minByOrNull. The scene id is
 * read from fnsceneid on every log call.
 */
package com.galsatec.agvserver.server.rcs.service.avoiding

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.collision.AvoidRequestV2
import java.util.concurrent.ConcurrentLinkedQueue

internal class AvoidingRequestQueue(
        val robotid: Long,
        val fnsceneid : () -> Long
) {
    private val queue = ConcurrentLinkedQueue<AvoidRequestV2>()

    private fun info(method: String,msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.avoiding, fnsceneid(), this::class.java.simpleName,method,msg)
    }

    fun add(r: AvoidRequestV2) : AvoidingRequestQueue {
        addLog("${r.srcrobotid} requests ${r.dstrobotid} p=${r.priority}")
        queue.add(r)

        return this
    }

    fun removeAll(selector: (AvoidRequestV2) -> Boolean) : AvoidingRequestQueue {
        queue.removeAll(selector)

        return this
    }

    /**
     * Keeps only the requests that pass selector and whose own fnValidate still returns true, and
     * removes every other entry in place.
     */
    fun filtered(selector: (AvoidRequestV2) -> Boolean = {true}) : AvoidingRequestQueue {
        return removeAll { !selector(it) || !it.fnValidate(it) }
    }

    fun firstOrNull() : AvoidRequestV2? {
        return queue.firstOrNull()
    }

    fun isEmpty(): Boolean {
        return queue.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return !queue.isEmpty()
    }

    /**
     * Logs one line per entry before emptying the queue, so cleared requests can still be traced;
     * a blank or null cause is left out of the message.
     */
    fun clear(cause: String? = null) {
        queue.forEach { r ->
            clearLog("$robotid clear from ${r.srcrobotid} p=${r.priority}" + if (cause.isNullOrBlank()) ""  else " cause=$cause")
        }

        queue.clear()
    }

    /**
     * Returns null on an empty queue; on ties the request queued earlier is returned.
     */
    fun <R : Comparable<R>> minByOrNull(selector: (AvoidRequestV2) -> R) : AvoidRequestV2? {
        return queue.minByOrNull(selector)
    }

    fun filter(selector: (AvoidRequestV2) -> Boolean) : List<AvoidRequestV2> {
        return queue.filter(selector)
    }

    fun <R> map(transformer: (AvoidRequestV2) -> R) : List<R> {
        return queue.map(transformer)
    }

    fun size() : Int {
        return queue.size
    }

    private fun addLog(msg : Any?) {
        info("add", msg)
    }

    private fun removeAllLog(msg : Any?) {
        info("removeAll", msg)
    }

    private fun clearLog(msg : Any?) {
        info("clear", msg)
    }
}
