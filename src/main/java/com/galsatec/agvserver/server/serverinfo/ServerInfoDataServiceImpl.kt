/*
 * Serves the enabled server records from a database table and keeps them in memory for 30 seconds.
 * loadall checks the cached entry under the instance lock and calls reload only when the entry is
 * missing or expired. reload runs the query through the row mapper and replaces the whole entry.
 * Callers read the list through the volatile reference after the lock is released.
 */
package com.galsatec.agvserver.server.serverinfo

import com.galsatec.common.Helpers
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.util.concurrent.TimeUnit

@Repository
@Transactional(rollbackFor = [Exception::class])
open class ServerInfoDataServiceImpl : IServerInfoDataService {
    @Autowired
    private var jdbc: JdbcTemplate? = null;
    private val mapper = BeanPropertyRowMapper(ServerInfo::class.java);  //列名和属性名必须相同

    data class CacheEntry(
        val serverlist: List<ServerInfo>,
        val timenanos: Long = Helpers.nanos()
    ) {
        /**
         * Example: an entry stamped at t nanoseconds expires once the clock reaches t +
         * 30,000,000,000.
         */
        fun expired(): Boolean = Helpers.nanos() - timenanos >= gTimeoutNanos
    }

    @Volatile
    private var cache: CacheEntry? = null;

    @Volatile
    private var last_reload_time: Long = Helpers.nanos();

    override fun loadall(): List<ServerInfo> {
        synchronized(this) {
            val cached = cache;
            if (cached != null && !cached.expired()) {
                //直接用以前缓存的结果
            } else {
                //需要重新载入
                reload();
            }
        }//synchronized
        // An empty list comes back only while no query has yet succeeded.
        return cache?.serverlist ?: emptyList();
    }

    override fun get(serverid: Long): ServerInfo? {
        return super.get(serverid); //接口中转
    }

    private fun reload() {
        val now = Helpers.nanos();
        // Skips the query when a cache exists and the last reload started less than 30 seconds
        // ago.
        if (cache != null && now - last_reload_time < gTimeoutNanos) {
            //最近一次有重新载入过, 直接返回
            return;
        }

        val db = jdbc;
        require(db != null) { "expecting db != null" };

        // coalesce turns a null retryseconds into 60, the same as the class default.
        val sql = """
select 
    s.server_id as serverid,
    s.name,
    s.http_host as httphost,
    s.http_port as httpport,
    s.proto,
    cast(s.update_time as char) as updatetime,
    s.uid,
    s.pwd,
    s.remark,
    coalesce(s.retryseconds, 60) as retryseconds
from
    les_server_info s
where
    s.enabled_flag=true""";
        // If the query throws, the exception leaves loadall and the previous entry stays in place.
        val items = db.query(sql, mapper);
        cache = CacheEntry(items)
        last_reload_time = now;
    }

    companion object {
        /**
         * The same 30 seconds sets both entry expiry and the minimum gap between reloads.
         */
        val gTimeoutNanos: Long = TimeUnit.SECONDS.toNanos(30L);
    }
}
