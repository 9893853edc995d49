/*
 * Caches translations from the sys_i18n table in memory and queues unknown keys so they can be
 * inserted back into it. run starts the service once by raising afterRun. The afterRunThen_
 * methods load every row, start a 60-second timer that reloads only newer rows, and start a
 * 30-second timer that flushes queued keys. get reads mapping and queues misses in appends, and
 * toFlushAppends drains that queue into the table.
 */
package com.galsatec.agvserver.server.i18n

import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.SQLHelper
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.noear.wood.DataItem

object I18nService : Runnable {
    /**
     * Lets only the first run call raise afterRun.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Keyed by the cn text; reloads overwrite entries but never remove them.
     */
    val mapping: MutableMap<String, I18nRow> = ConcurrentHashMap<String, I18nRow>()
    @Volatile
    var updatetime: String? = null
    /**
     * Used as a set: only key presence matters.
     */
    val appends: MutableMap<String, Boolean> = ConcurrentHashMap<String, Boolean>()

    override fun run() {
        if (!runflag.compareAndSet(false, true)) {
            return
        }

        raise("afterRun")
    }

    fun afterRunThen_100_toStartReloadTimer() {
        val gStartupDelay = Duration.ofSeconds(5)
        val gReloadInterval = Duration.ofSeconds(60)
        val busyflag = Mutable(false)
        TimerService.timer(
            startupDelay = gStartupDelay.toMillis(),
            frequency = gReloadInterval.toMillis(),
        ) {
            Helpers.launchwhenidle(busyflag) {
                // Reads the field, so each tick fetches rows newer than the last successful load.
                toReloadAll(updatetime)
            }
            true
        }
    }

    fun afterRunThen_200_toReloadAll() {
        toReloadAll(null)
    }

    fun afterRunThen_300_toStartAppendTimer() {
        val gReloadInterval = Duration.ofSeconds(30)
        val busyflag = Mutable(false)
        TimerService.timer(
            frequency = gReloadInterval.toMillis(),
        ) {
            Helpers.launchwhenidle(busyflag) {
                toFlushAppends()
            }
            true
        }
    }

    /**
     * A null or blank updatetime loads every page '-' row; otherwise only rows whose updatetime
     * string compares greater.
     */
    fun toReloadAll(updatetime: String?) {
        try {
            val db = IWoodORM.instance().context()
            val query = db.table("sys_i18n s")
            val items = query
                .where(
                    if (updatetime.isNullOrBlank())
                        "page='-'"
                    else
                        "page='-' and s.updatetime>'" + updatetime + "'"
                )
                .selectList(
                    "s.cn, s.en, s.jp, s.ko, " + SQLHelper.format_time("s.updatetime") + " as updatetime",
                    I18nRow::class.java
                )
            // Rows with a null cn are skipped.
            items.forEach { mapping[it.cn ?: return@forEach] = it }
            // throws on an empty result, so the last known updatetime is kept
            this.updatetime = items.mapNotNull { it.updatetime }.max()
        } catch (x: Throwable) {
            // Failures that have no message are not logged.
            x.message?.let { toReloadAll_log("WARNING $it") }
        }
    }

    fun get(cn: String?): String? {
        return get(cn, RCSEnv.RCS_LANG)
    }

    /**
     * Null or blank keys come back unchanged, and unknown languages fall back to cn. For en, ko or
     * jp, a missing or blank translation returns the key and queues it even when a row exists. For
     * example, get("开始", "en") against a row with en="" returns "开始".
     */
    fun get(cn: String?, lang: String?): String? {
        if (cn.isNullOrBlank())
            return cn

        return when (Languages.of(lang)) {
            Languages.cn -> {
                // Chinese text is the key itself, so it is only queued when no row exists.
                if (!mapping.containsKey(cn)) toAppendItem(cn)
                cn
            }

            Languages.en -> {
                mapping[cn]?.en?.takeIf { it.isNotBlank() } ?: run {
                    toAppendItem(cn)
                    cn
                }
            }

            Languages.ko -> {
                mapping[cn]?.ko?.takeIf { it.isNotBlank() } ?: run {
                    toAppendItem(cn)
                    cn
                }
            }

            Languages.jp -> {
                mapping[cn]?.jp?.takeIf { it.isNotBlank() } ?: run {
                    toAppendItem(cn)
                    cn
                }
            }
        }
    }

    /**
     * The unlocked check skips the lock for keys already queued. The locked check stops a
     * duplicate put.
     */
    fun toAppendItem(cn: String) {
        if (appends.containsKey(cn))
            return

        synchronized(appends) {
            if (!appends.containsKey(cn))
                appends.put(cn, true)
        }
    }

    fun toFlushAppends() {
        val ss: List<String>
        if (appends.isEmpty())
            return

        // Snapshot and clear share the lock with toAppendItem, so a key queued now lands in this
        // batch or the next. Keys are cleared before the insert, so keys from a failed insert
        // return only when get queues them again.
        synchronized(appends) {
            ss = appends.keys.toTypedArray().toList()
            appends.clear()
        }

        if (ss.isEmpty())
            return

        toFlushAppends_log("keys=$ss")
        try {
            val db = IWoodORM.instance().context()
            val query = db.table("sys_i18n")

            // Keys that already have a row are dropped, which covers keys queued for a missing
            // translation.
            val exists =
                db.table("sys_i18n")
                .whereIn("cn", ss)
                .selectArray<Any>("cn")
                .map { it as String }
                .toSet()
            val newKeys =
                ss.filter {
                    val ok = exists.contains(it) == false
                    ok
                }
            if (newKeys.isNotEmpty()) {
                // Page '-' is set so that later reloads pick these rows up.
                query.insertList(newKeys.map { DataItem().set("cn", it).set("page", "-") })
            }
        } catch (x: Throwable) {
            x.message?.let { toFlushAppends_log("WARNING $it") }
        }
    }

    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)
    fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.root, 0L, this::class.java.simpleName, method, msg)
    private fun toReloadAll_log(msg: Any?) = log("toReloadAll", msg)
    private fun toFlushAppends_log(msg: Any?) = log("toFlushAppends", msg)
}
