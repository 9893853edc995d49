/*
 * Stores cell aliases in Redis under a wmstaskid and cell name and returns the original cell name.
 * set writes under the key from keyof, and get reads that key and falls back to the given cell
 * when nothing is stored. run registers the object in MagicHelper.beans by its class name.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.redis.RedisService

object IOCellAliasMappingService : Runnable {

    fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    }

    override fun run() {
        MagicHelper.beans[javaClass.simpleName] = this
    }

    fun keyof(wmstaskid: Long, cell: String): String {
        // For wmstaskid 42 and cell A1 this gives rgs:alias:42.A1.
        return "rgs:alias:${wmstaskid}.${cell}"
    }

    fun set(wmstaskid: Long, cell: String, originalcell: String) {
        val key = keyof(wmstaskid, cell)
        put_to_cache(key, originalcell)
    }

    fun put_to_cache(key: String, value: String) {
        RedisService.with_redis { redis ->
            // expires after 15 days
            redis.setex(key, value, 1296000)
        }
    }

    fun get_from_cache(key: String): String? {
        return RedisService.with_redis { redis ->
            return@with_redis redis.get(key)
        }
    }

    fun get(wmstaskid: Long, cell: String): String {
        val key = keyof(wmstaskid, cell)
        // A missing or expired entry yields the cell name passed in.
        return get_from_cache(key) ?: cell
    }
}
