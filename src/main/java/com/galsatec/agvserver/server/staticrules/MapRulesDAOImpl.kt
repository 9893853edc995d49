/*
 * Caches the enabled map_rules rows and refreshes them periodically. A timer set up in
 * afterinitthen_100_startautoreload raises aftertimertick at half the reload period, and
 * forcereload calls loadall when the cache is missing or stale. loadall returns cached items
 * immediately and, when they are expired, starts reload in the background. It loads synchronously
 * only when nothing is cached. reload replaces the cache and counts successes, or returns an empty
 * list on failure.
 */
package com.galsatec.agvserver.server.staticrules

import com.galsatec.agvserver.server.constant.RCSOptions
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.threading.ConcurrentLongAdder
import com.galsatec.common.timer.TimerService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

/**
 * 静态规则的数据访问，带定时重新加载的缓存
 */
@Service
class MapRulesDAOImpl : IMapRulesDAO {

    @Autowired
    var jdbc: JdbcTemplate? = null

    /**
     * Volatile so loadall's unlocked path sees a cache written on another thread. It stays null
     * until a reload succeeds.
     */
    @Volatile
    var cache: CacheEntry? = null

    private val rowmapper = BeanPropertyRowMapper(MapRules::class.java)

    private val busyflag = Mutable(false)
    private val reloadflag = ConcurrentLongAdder(0L)

    init {
        EventHelper.raise(this, "afterinit")
    }

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    }

    private fun logLoadall(msg: Any?) = info("loadall", msg)
    private fun logForcereload(msg: Any?) = info("forcereload", msg)

    fun afterinitthen_100_startautoreload() {
        // For example, a 60000 ms reload period gives a 30000 ms timer interval. Odd values round
        // down.
        val intervalmillis = RCSOptions.CONFIG_RELOAD_MILLIS / 2
        TimerService.timer(intervalmillis) {
            EventHelper.raise(this, "aftertimertick")
            true
        }
    }

    fun aftertimertickthen_100_forcereload() {
        logForcereload("begin")
        val t0 = Helpers.now()
        // An expired cache reloads through loadall's background path. With no cache yet, as after a
        // failed first load, loadall loads in the foreground, so each tick retries it.
        if (cache == null || Helpers.isTrue(cache?.expired())) loadall()
        logForcereload("done cost=${Helpers.cost(t0)}")
    }

    data class CacheEntry(
        val items: List<MapRules>,
        var createtime: Long = Helpers.now(),
    ) {
        fun expired() = Helpers.now() - createtime >= RCSOptions.CONFIG_RELOAD_MILLIS
        fun resettimestamp() {
            createtime = Helpers.now()
        }
    }

    override fun reloadflag() = reloadflag.get()

    /**
     * 缓存过期时先返回旧数据并在后台重新加载；还没有缓存时同步加载。
     */
    override fun loadall(): List<MapRules> {
        cache?.let { cache ->
            if (cache.expired()) {
                // Resetting before the reload runs stops other callers from launching duplicates.
                // If the reload fails, the old items are served for another full period.
                cache.resettimestamp()
                Helpers.launchwhenidle(busyflag) {
                    reload()
                }
            }
            return cache.items
        }
        // Re-checking under the lock lets concurrent first callers share one load. A failed load
        // leaves cache null, so the next call retries.
        return synchronized(this) {
            cache?.items ?: reload()
        }
    }

    /**
     * This is the same monitor that loadall's slow path holds, so background and foreground loads
     * never overlap.
     */
    @Synchronized
    private fun reload(): List<MapRules> {
        // The flag is read before the increment, so it logs the number of earlier successful
        // reloads.
        val flag = reloadflag.get()
        logLoadall("reload flag=$flag")
        val t0 = Helpers.now()
        return runCatching {
            val db = jdbc
            require(db != null) { "expecting jdbc != null" }
            val items = db
                .query("select * from map_rules where enableflag=true",
                    rowmapper
                )
            cache = CacheEntry(items)
            items
        }.onSuccess {
            reloadflag.inc(1L)
            logLoadall("reload done flag=$flag rules=${it.size} cost=${Helpers.cost(t0)}")
        }.getOrElse {
            logLoadall("WARNING reload failed: flag=$flag ${it.message}")
            emptyList()
        }
    }

}
