/*
 * Each RedirectLogQueue keeps a map of the robots that currently block robotid, keyed by blocker
 * id, and answers whether a given robot is one of them. Entries come in through add. trim prunes
 * them before every add, emptiness check, allow and list, dropping entries whose RedirectLog
 * reports isnotactive or expired. Adds and removals are logged to the avoiding Influx table under
 * the scene id from fnsceneid. All map access locks on logs.
 */
package com.galsatec.agvserver.server.rcs.service.avoiding

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers

class RedirectLogQueue(val robotid: Long, val fnsceneid:()->Long) {
    private val logs: MutableMap<Long, RedirectLog> = mutableMapOf()

    private fun info(method:String, msg: Any? = "called"){
        InfluxLogger.log(InfluxTable.avoiding,fnsceneid(), this::class.java.simpleName,method,msg)
    }

    /**
     * Trims first, then stores a new entry, so a second add for the same blocker replaces the
     * earlier timestamp and validator.
     */
    fun add(blockingrobotid: Long,fnvalidate: ()->Boolean) {
        synchronized(logs) {
            trim()
            logs[blockingrobotid] = RedirectLog(blockingrobotid,Helpers.now(),fnvalidate)
        }
        info("add","$robotid add blocker $blockingrobotid")
    }

    fun trim() {
        synchronized(logs) {
            // 移除已失效或已过期的阻挡记录
            val remove = logs.filterValues {  it.isnotactive() ||  it.expired() }
            // filterValues returns a separate map, so removing from logs inside this loop never
            // modifies the map being iterated.
            remove.forEach {
                val blockingrobotid = it.value.robotid
                logs.remove(it.value.robotid)
                info("trim","$robotid remove blocker $blockingrobotid")
            }
        }
    }

    fun isempty(): Boolean {
        synchronized(logs){
            // An empty map returns at once, skipping trim and its logging.
            if (logs.isEmpty()) return true
            trim()
            return logs.isEmpty()
        }
    }

    fun isnotempty(): Boolean = !isempty()

    @Synchronized
    fun allow(robotid: Long): Boolean {
        // With no remaining blockers every robot is allowed; otherwise only robots not recorded as
        // blockers are allowed.
        if (isempty()) return true
        synchronized(logs) {
            return !logs.containsKey(robotid)
        }
    }

    fun denied(robotid: Long)= !allow(robotid)
    fun robotidlist():List<Long> {
        if (isempty()) return emptyList()
        synchronized(logs) {
            return logs.keys.toList()
        }
    }

    fun clear() {
        synchronized(logs) {
            logs.clear()
        }
    }
}
