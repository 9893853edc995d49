/*
 * Builds and stores per-goal cost-to-go estimates. compute runs a Dijkstra-style search backwards
 * from the goal over each point's incoming paths. It adds path weights, plus a fixed penalty when
 * consecutive paths differ in angle, then copies the settled costs into a table keyed by point id.
 * Stored values are interned through a shared buffer keyed by the value rounded to thousandths.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.common.Helpers
import java.util.PriorityQueue
import kotlin.math.roundToInt

class HeuristicsTable(
    val sceneid: Long,
    val goalid: Long
) {
    private val hmap = HashMap<Long, Double>()

    operator fun get(locid: Long): Double {
        // Points not reached backwards from the goal read as 999.0.
        return hmap[locid] ?: MAX_HVALUE
    }

    fun set(locid: Long, hval: Double): Unit {
        hmap[locid] = cached_double_of(hval)
    }

    companion object {

        const val MIN_HVALUE = 0.0
        const val MAX_HVALUE = 999.0

        val double_value_buffer = HashMap<Int, Double>()

        fun cached_double_of(d: Double): Double {
            // For example 2.3456 rounds to key 2346; a later 2.3459 also rounds to 2346 and gets
            // the first stored 2.3456 back, so values equal at thousandths share one value.
            val i = (d * 1000).roundToInt()
            return double_value_buffer.getOrPut(i) { d }
        }

        fun compute(scene: SceneModel, goal: PointModel): HeuristicsTable {
            val t0 = Helpers.nanos()
            val openlist = PriorityQueue<RealHeuristics>()

            val closedlist = mutableMapOf<Long, RealHeuristics>()

            val root = RealHeuristics(goal, null, 0.0)
            openlist.add(root)
            closedlist[goal.pointId] = root

            while (openlist.isNotEmpty()) {
                val curr = openlist.poll()

                val currnodes = curr.loc.comingPathList
                for (nextroad in currnodes) {
                    val childloc = nextroad.src
                    var childcost = curr.cost + nextroad.weight

                    val currpath = curr.path
                    // The goal's root node has no path, so its first expansions are never
                    // penalised.
                    if (currpath != null && !PointHelper.angleequals(currpath.angle, nextroad.angle)) {
                        // penalty for turning between paths
                        childcost += 1.875
                    }

                    val child = RealHeuristics(childloc, nextroad, childcost)

                    // A cheaper route replaces the recorded node and re-queues it so its own
                    // predecessors are relaxed again; an equal or costlier one is dropped.
                    val existingnode = closedlist[childloc.pointId]
                    if (existingnode != null) {
                        val pathcost = existingnode.cost
                        if (pathcost > childcost) {
                            closedlist[childloc.pointId] = child
                            openlist.remove(existingnode)
                            openlist.add(child)
                        }
                        continue
                    } else {
                        closedlist[childloc.pointId] = child
                        openlist.add(child)
                    }
                }
            }

            val htable = HeuristicsTable(scene.info.sceneId, goal.pointId)
            closedlist.forEach {
                val h = it.value
                htable.set(h.loc.pointId, it.value.cost)
            }
            CostLogger.inc(CostTags.astar_compute_heuristics, Helpers.nanos() - t0)
            return htable
        }
    }
}
