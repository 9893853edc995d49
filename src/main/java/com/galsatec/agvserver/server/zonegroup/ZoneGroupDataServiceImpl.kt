/*
 * Serves zone groups from one query whose full result stays cached under a single key for 30
 * seconds after it is written; get scans that cached list by id. A failed query is logged and
 * yields an empty list that is not cached, so the next call tries the database again.
 */
package com.galsatec.agvserver.server.zonegroup

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
class ZoneGroupDataServiceImpl : IZoneGroupDataService {
    @Autowired
    var jdbc: JdbcTemplate? = null

    private val cache: Cache<Long, List<ZoneGroup>> =
        CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build()
    /**
     * Only key ever used; the whole table is held as one cache entry.
     */
    private var KEYOFALL = 0L

    private val ROWMAPPER = BeanPropertyRowMapper(ZoneGroup::class.java)

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, 0, this.javaClass.simpleName, method, msg)
    }

    override fun get(zoneid: Long): ZoneGroup? {
        // Returns null when no row has this id, including after a failed load.
        return loadall().find { it.zoneid == zoneid }
    }

    override fun loadall(): List<ZoneGroup> {
        val ret = cache.getIfPresent(KEYOFALL)
        if (ret != null) return ret

        return runCatching {
            loadfromdb().also {
                cache.put(KEYOFALL, it)
            }
        }.onFailure {
            info("loadall ERROR", it.message)
        }.getOrNull() ?: listOf()
    }

    private fun loadfromdb(): List<ZoneGroup> {
        // Throws IllegalArgumentException if injection has not happened yet; runCatching in
        // loadall turns that into an empty list.
        require(jdbc != null)
        return jdbc!!.query("select z.* from zonegroup z", ROWMAPPER)
    }
}
