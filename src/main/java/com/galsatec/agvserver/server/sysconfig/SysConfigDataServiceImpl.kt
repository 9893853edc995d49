/*
 * Reads the whole sys_config table through Spring JDBC and keeps it in a Guava cache for thirty
 * seconds after each write. loadall returns the cached list when present. Otherwise it queries
 * through loadfromdb and caches the rows. On any error it logs the message to Influx and returns
 * an empty list.
 */
package com.galsatec.agvserver.server.sysconfig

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
class SysConfigDataServiceImpl : ISysConfigDataService {
    @Autowired
    var jdbc: JdbcTemplate? = null
    private val rowmapper = BeanPropertyRowMapper(SysConfig::class.java)
    private val cache: Cache<Long, List<SysConfig>> = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build()

    private fun info(method: String, msg: Any? = "called"){
        InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, method, msg)
    }

    /**
     * Single fixed cache key, since the whole table is stored as one entry.
     */
    private var keyofall = 0L
    override fun loadall() : List<SysConfig> {

        // A failed load is never put in the cache, so the next call retries the database instead
        // of reusing the empty list.
        return cache.getIfPresent(keyofall)
            ?: try{loadfromdb().also { cache.put(keyofall, it) }}catch (e:Throwable){info("loadall", e.message); null}
            ?: listOf()
    }

    private fun loadfromdb() : List<SysConfig> {
        val db = jdbc
        // A missing JDBC template throws here, and loadall turns that into an empty result.
        require(db != null) { "expecting db != null" }
        return db.query(
            """select config_id as configid, k as "key", v as "value", remark from sys_config""",
            rowmapper
        )
    }
}
