/*
 * Holds an in-memory list of scan mode rows from the project_scanmode table and answers which
 * taking or putting mode applies to a scene and cell. The numbered afterRunThen steps load the
 * rows, register this object in MagicHelper.beans, and start a 30-second timer that reloads them.
 * Lookups filter by scene, then try cell-key matches, then a row keyed "default", then the passed
 * default.
 */
package com.galsatec.agvserver.server.projectsetting.scanmode

import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit

object ProjectScanModeService : ServiceBase() {
    const val DEFAULT_CELLKEY = "default"
    const val DEFAULT_TAKINGMODE = 1
    const val DEFAULT_PUTTINGMODE = 1

    fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, method, msg)
    }

    /**
     * Replaced as a whole list on each reload, and volatile, so reader threads see the newest list
     * without locking.
     */
    @Volatile
    var items = emptyList<ProjectScanModeItem>()

    /**
     * Compiled patterns keyed by cell key text, so lookups reuse them; an entry not read for seven
     * days is dropped.
     */
    private val cachedCellKeys = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS)
        .build<String, Regex>()

    fun afterRunThen_100_toInitSetting() {
        toReloadSetting()
    }

    fun afterRunThen_200_toRegisterBean() {
        MagicHelper.beans[ProjectScanModeService::class.java.simpleName] = this
    }

    fun afterRunThen_300_toStartReloadTimer() {
        val timermillis = Duration.ofSeconds(30).toMillis()
        // Created once and shared by every tick of this timer.
        val busyflag = Mutable(false)
        TimerService.timer(timermillis) {
            Helpers.launchwhenidle(busyflag, true) {
                toReloadSetting()
            }
            true
        }
    }

    fun toReloadSetting() {
        runCatching {
            // A null context or a failed query leaves items holding the previous list.
            IWoodORM.instance().context()?.apply {
                items = table("project_scanmode s")
                    .selectList("s.*", ProjectScanModeItem::class.java)
            }
        }.onFailure {
            log("toReloadSetting", "WARNING ${it.message}")
            // Only the first five stack frames are logged, one entry each.
            it.stackTrace.take(5).forEach { log("toReloadSetting", it) }
        }
    }

    fun getCachedCellKeyRegex(key: String) = cachedCellKeys.get(key) { key.toRegex() }

    fun bySceneID(sceneid: Long) = items.filter { it.sceneid == sceneid }

    fun getTakingMode(sceneid: Long, cell: String?) = getScanMode(sceneid, cell, DEFAULT_TAKINGMODE) { it.takingmode }
    fun getPuttingMode(sceneid: Long, cell: String?) = getScanMode(sceneid, cell, DEFAULT_TAKINGMODE) { it.puttingmode }


    /**
     * First row in list order wins. Example: scene 5 has rows "A1"→2, "^B"→3, "default"→4. Cell
     * "a1" gives 2 (equal ignoring case), "B07" gives 3 (regex found), "C2" gives 4 (default row),
     * and a null cell skips both tests and also gives 4.
     */
    fun getScanMode(sceneid: Long, cell: String?, defaultmode: Int, fnmode: (ProjectScanModeItem) -> Int): Int {
        val modelist = bySceneID(sceneid)
        if (modelist.isEmpty()) {
            log("getScanMode", "WARNING: none setting found, returning default mode=${defaultmode} for sceneid=${sceneid} cell=${cell}")
            return defaultmode
        }

        // a cell key matches when equal to the cell (ignoring case) or as a regex found in the cell
        val item = modelist.firstOrNull {
            it.cellkey?.equals(cell, true) ?: false
                    || it.cellkey?.let {
                if (cell != null) {
                    getCachedCellKeyRegex(it).containsMatchIn(cell)
                } else {
                    false
                }
            } ?: false
        }
        if (item != null) {
            return fnmode(item)
        }

        // Reached only when no cell key matched, though the "default" row is itself tried as a key
        // above.
        val defaultitem = modelist.firstOrNull { it.cellkey?.equals(DEFAULT_CELLKEY, true) == true }
        if (defaultitem != null) {
            return fnmode(defaultitem)
        }

        log("getScanMode", "WARNING: none matching setting, returning default mode=${defaultmode} for sceneid=${sceneid} cell=${cell}")
        return defaultmode
    }
}
