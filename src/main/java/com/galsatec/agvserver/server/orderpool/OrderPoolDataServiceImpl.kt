/*
 * Serves order pools from a Guava cache that keeps the full list read from the orderpool table
 * under one key, and reloads it from the database when the entry is missing or 30 seconds after it
 * was written. get scans that cached list for a matching id, so every lookup goes through loadall.
 * On a cold cache, even a single-pool lookup reads the whole table.
 */
package com.galsatec.agvserver.server.orderpool

import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
class OrderPoolDataServiceImpl : IOrderPoolDataService
{
    @Autowired private var jdbc : JdbcTemplate? = null

    private val cache = CacheBuilder.newBuilder()
        .expireAfterWrite(30, TimeUnit.SECONDS)
        .build<Long, List<OrderPool>>()

    // Returns null when no pool has the id.
    override fun get(poolid: Long) = loadall().firstOrNull { it.poolid == poolid }

    override fun loadall() = cache.getIfPresent(KEYOFALL) ?: loadfromdb().also { cache.put(KEYOFALL, it) }

    companion object
    {
        private val POOLROWMAPPER = BeanPropertyRowMapper(OrderPool::class.java)
        // cache key under which the complete pool list is stored
        const val KEYOFALL = 0L
    }

    private fun loadfromdb(): List<OrderPool> {
        val db = jdbc
        // Throws IllegalArgumentException if Spring has not injected the template.
        require(db != null) { "expecting jdbc != null" }
        // The timestamps are cast to char, so the mapper receives them as text.
        val list = db.query("""select
    a.poolid,
    a.poolname,
    a.sceneid,
    a.minworkers,
    a.maxworkers,
    a.maxorders,
    cast(a.createtime as char) as createtime,
    cast(a.updatetime as char) as updatetime
from
    orderpool a""",
            POOLROWMAPPER)
        return list
    }
}
