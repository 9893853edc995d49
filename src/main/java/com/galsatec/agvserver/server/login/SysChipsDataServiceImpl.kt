/*
 * Spring service that reads chip codes from the sys_chips table and keeps them in a 60-second
 * in-memory cache. all() returns the cached set until it is 60 seconds old; after that, reload()
 * queries the database under a lock and refreshes both the set and its timestamp. A failed query
 * is logged and returns an empty set while leaving the cache and timestamp unchanged, so the next
 * call tries again.
 */
package com.galsatec.agvserver.server.login

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
@Suppress("SqlResolve")
class SysChipsDataServiceImpl: ISysChipsDataService {
    @Autowired
    private var jdbc: JdbcTemplate? = null
    private fun info(msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, "", msg)
    }

    @Volatile
    private var lastReloadTime = 0L
    private fun isCacheExpired(): Boolean {
        // Because lastReloadTime starts at 0, the first call always counts as expired.
        return (Helpers.now() - lastReloadTime) >= TimeUnit.SECONDS.toMillis(60)
    }

    @Volatile
    private var cachedlist: Set<String> = setOf()

    override fun all(): Set<String> {
        val db = jdbc
        require(db != null) { "expecting db != null" }
        if (isCacheExpired()) {
            return reload(db)
        } else {
            return cachedlist
        }
    }

    private fun reload(db: JdbcTemplate): Set<String> {
        return runCatching {
            // The lock plus the re-check let concurrent callers that saw expiry reuse the first
            // caller's fresh result instead of querying again.
            synchronized(this@SysChipsDataServiceImpl) {
                // re-check under the lock so only one caller reloads
                if (isCacheExpired()) {
                    val newlist = db
                        .queryForList("select chipcode from sys_chips", String::class.java)
                    // The set is written before the timestamp, so any reader that sees the new
                    // timestamp also sees the new set.
                    cachedlist = newlist.toSet()
                    lastReloadTime = Helpers.now()
                    cachedlist
                } else {
                    cachedlist
                }
            }
        }.onFailure {
            info("WARNING ${it.stackTraceToString()}")
        }.getOrNull() ?: setOf()
    }


}
