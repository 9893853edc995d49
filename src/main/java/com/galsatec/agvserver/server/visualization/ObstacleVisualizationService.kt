/*
 * Keeps, for each scene id, the latest denial areas sent to the outer planner and exposes them to
 * scripts as plain maps. A hook on BeforeOuterPlanningRequestEvent copies the request's denial
 * area list into a Snapshot stamped with the current time, replacing any earlier snapshot for that
 * scene. Readers get updatedAt or a nested map of zones and rectangles, with 0 and an empty list
 * when a scene has no snapshot yet.
 */
package com.galsatec.agvserver.server.visualization

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeOuterPlanningRequestEvent
import com.galsatec.agvserver.server.outerplanner.DenialAreaPayload
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Maintains a per-scene snapshot of obstacle visualization data
 * (go-around zones + obstacles).
 */
object ObstacleVisualizationService: Runnable {

  private val runflag = AtomicBoolean(false)

  override fun run() {
    // compareAndSet lets only the first call raise afterRun; every later run returns at once.
    if (!runflag.compareAndSet(false, true)) return
    EventHelper.raise(this, "afterRun")
  }

  data class Snapshot(
    val updatedAt: Long,
    val areas: List<DenialAreaPayload>
  )

  private const val OBSTACLE_PREFIX = "go-around-obstacle:"

  private val snapshots = ConcurrentHashMap<Long, Snapshot>()

  /**
   * Hooks the outer planner request at priority 900 to capture the denial
   * areas sent to it.
   */
  fun afterRunThen_120_hookOuterPlanner() {
    EventBusService.hook(BeforeOuterPlanningRequestEvent::class, 900.0) { e ->
      onBeforeOuterPlanning(e)
    }
  }

  fun onBeforeOuterPlanning(e: BeforeOuterPlanningRequestEvent){
    val sid = e.sceneId
    val updatedAt = System.currentTimeMillis()
    // toList copies the list, so later changes to the request's list do not alter the stored
    // snapshot; a null list is stored as empty.
    val areas = e.request.denialAreaList?.toList() ?: emptyList()
    snapshots[sid] = Snapshot(updatedAt = updatedAt, areas = areas)
  }

  fun updatedAt(sceneid: Long): Long = snapshots[sceneid]?.updatedAt ?: 0L

  fun snapshotForScript(sceneid: Long): Map<String, Any?> {
    val snap = snapshots[sceneid]
    val areas = snap?.areas ?: emptyList()
    return mapOf(
      "updatedAt" to (snap?.updatedAt ?: 0L),
      "items" to areas.map { area ->
        mapOf(
          "zoneid" to area.zoneid,
          "type" to typeOf(area.zoneid),
          "rects" to area.rects.map { rect ->
            mapOf(
              "x0" to rect.x0,
              "y0" to rect.y0,
              "x1" to rect.x1,
              "y1" to rect.y1
            )
          }
        )
      }
    )
  }

  /**
   * Example: "go-around-obstacle:7" gives "obstacle", while "dock-1" gives "zone".
   */
  fun typeOf(zoneid: String): String = if (zoneid.startsWith(OBSTACLE_PREFIX)) "obstacle" else "zone"

}
