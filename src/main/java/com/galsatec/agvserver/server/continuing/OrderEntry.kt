/*
 * Records, per task id, which boxes were taken and which were put, each identified by box code
 * plus rgstaskid. The entry is stored in Redis as JSON under a prefixed key with a five-day
 * expiry. Writes and deletes run in launched blocks, and their failures are logged to the rgs
 * Influx table, not thrown.
 */
package com.galsatec.agvserver.server.continuing

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib

data class OrderEntry(var taskid: Long, var takenset: MutableSet<BoxEntry> = mutableSetOf(), var puttedset: MutableSet<BoxEntry> = mutableSetOf())
{

    /**
     * True when any taken entry matches both the box code and rgstaskid; isputted checks the put
     * set the same way.
     */
    fun istaken(boxcode: String?, rgstaskid: Long): Boolean
    {
        return takenset.any { x -> x.boxcode == boxcode && x.rgstaskid == rgstaskid }
    }

    fun isputted(boxcode: String?, rgstaskid: Long): Boolean
    {
        return puttedset.any { x -> x.boxcode == boxcode && x.rgstaskid == rgstaskid }
    }

    fun save2reis()
    {
        save2redis(this)
    }

    companion object
    {

        private fun info(method: String, msg: Any? = "begin")
        {
            InfluxLogger.log(InfluxTable.rgs, -1, OrderEntry::class.java.simpleName, method, msg)
        }

        const val REDIS_PREFIX = "rcs:continuing:OrderEntry:"

        // Example: taskid 42 gives "rcs:continuing:OrderEntry:42".
        fun keyof(taskid: Long): String
        {

            return "$REDIS_PREFIX$taskid"
        }

        fun save2redis(e: OrderEntry)
        {
            // Returns at once; the JSON is built inside the launched block, so it reflects the
            // entry as it is when the block runs, not at call time.
            Helpers.launch {
                runCatching {
                    // entry expires after 432000 s
                    RedisService.instance()?.setex(keyof(e.taskid), GsonLib.toJson(e), 432000)
                }.onFailure { r ->
                    saveLog("WARNING taskid=${e.taskid}: ${r.stackTraceToString()}")
                }
            }
        }

        fun remove2redis(taskid: Long)
        {
            // Logged before the delete is queued, so this record appears even if the delete later
            // fails.
            removeLog(taskid)
            Helpers.launch {
                runCatching {
                    RedisService.instance()?.del(keyof(taskid))
                }.onFailure { r ->
                    info("remove $taskid", r.stackTraceToString())
                }
            }
        }

        private fun saveLog(msg: Any?)
        {
            info("save", msg)
        }

        private fun removeLog(msg: Any?)
        {
            info("remove", msg)
        }
    }
}
