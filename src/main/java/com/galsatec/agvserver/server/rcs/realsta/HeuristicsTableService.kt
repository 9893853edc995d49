/*
 * Caches HeuristicsTable results per scene handle and goal point id so each pair is computed once,
 * with all access guarded by the items monitor. init raises afterinit.
 * afterinitthen_100_startcleaningtimer starts a 30-second timer that raises aftertimertick.
 * aftertimertickthen_100_cleanuselessitems drops the cached scenes whose handle no robot in
 * RobotLsmService still uses.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit

object HeuristicsTableService {
    private val items = HashMap<Long, HashMap<Long, HeuristicsTable>>(100)

    init {
        raise("afterinit")
    }

    private fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    fun of(scene: SceneModel, goal: PointModel): HeuristicsTable {
        // compute runs while holding the lock, so concurrent callers wait even when they ask for
        // different goals.
        return synchronized(items) {
            val k1 = scene.handle
            val k2 = goal.pointId
            val smap = items[k1]
            if (null == smap) {
                val table2 = HeuristicsTable.compute(scene, goal)
                val map = HashMap<Long, HeuristicsTable>(scene.pointMap.size * 2)
                items[k1] = map
                map[k2] = table2
                table2
            } else {
                val ht = smap[k2]
                if (null == ht) {
                    val table2 = HeuristicsTable.compute(scene, goal)
                    smap[k2] = table2
                    table2
                } else {
                    ht
                }
            }
        }
    }

    fun afterinitthen_100_startcleaningtimer() {
        val busy = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(30)) {
            Helpers.launchwhenidle(busy) {
                raise("aftertimertick")
            }
            true
        }
    }

    fun aftertimertickthen_100_cleanuselessitems() {
        synchronized(items) {
            // Keys are copied to a list first so removing entries does not modify the map while it
            // is being iterated.
            for (scenehandle in items.keys.toList()) {
                if (!isuseful(scenehandle)) {
                    items.remove(scenehandle)
                }
            }
        }
    }

    private fun isuseful(scenehandle: Long): Boolean {
        return RobotLsmService
            .any { it.scenemodel().handle == scenehandle }
    }
}
