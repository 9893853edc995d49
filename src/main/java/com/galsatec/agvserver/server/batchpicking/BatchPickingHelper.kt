/*
 * Runs batch-picking tasks for AGVs: for each robot it picks the next shelf point to drive to,
 * lifts, takes boxes into the cage, moves boxes between cage layers, releases them, records cell
 * IO state and ends the task when all boxes are moved. run installs a hook that raises
 * "afterdispatch" with the robot after each DefaultEventLoop event. Each public
 * afterDispatchThen_* step takes the robot, checks readiness, then either returns early or sends
 * one RCS command. The task's picking list comes from BatchPickingTaskStore, and cage contents
 * come from the stackingState string, with slot 0 as the working slot. Task-scoped context beans
 * on the robot hold the last target points, the current picking point, the control logs and the
 * cell IO logs, and each is reset when the robot's task id changes.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.alertcenter.planning.AgvPoseInvalidHelper
import com.galsatec.agvserver.server.angleadjust.QueryAngleAdjustEvent
import com.galsatec.agvserver.server.celliostate.CellIOStateEntity
import com.galsatec.agvserver.server.celliostate.CellIOStateService
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.BoxReleaseModes
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.MapLocation
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.VMapPoint
import com.galsatec.agvserver.server.domain.service.ShelfCellService
import com.galsatec.agvserver.server.domain.store.Height2StackStore
import com.galsatec.agvserver.server.domain.store.LiftAngleStore
import com.galsatec.agvserver.server.domain.store.MapLocationStore
import com.galsatec.agvserver.server.domain.store.MapShelfStore
import com.galsatec.agvserver.server.event.BeforeBatchPuttingEvent
import com.galsatec.agvserver.server.event.BeforeBatchTakingEvent
import com.galsatec.agvserver.server.event.BeforePuttingBoxEvent
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.BatchPickingChasArriveEvent
import com.galsatec.agvserver.server.model.BatchPickingTaskDoneMsg
import com.galsatec.agvserver.server.model.PuttingBoxMsg
import com.galsatec.agvserver.server.model.TakingBoxMsg
import com.galsatec.agvserver.server.projectsetting.boxcheck.ProjectBoxcheckService
import com.galsatec.agvserver.server.projectsetting.scanmode.ProjectScanModeService
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LifterReleaseCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LifterTakeCmd
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.model.ControlLogs
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.stacklog.AgvStackLogService
import com.galsatec.agvserver.server.staticrules.rules.Rule26PickingFromFarGoalInRoadway
import com.galsatec.agvserver.server.staticrules.rules.Rule51DisableReselectTarget
import com.galsatec.agvserver.server.staticrules.rules.Rule75LiftBeforeParking
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension
import com.google.common.cache.CacheBuilder

import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt

object BatchPickingHelper : Runnable {

  /**
   * Guards run so the DefaultEventLoop hook is installed at most once: only the first caller flips
   * false to true.
   */
  private val runflag = AtomicBoolean(false)

  /**
   * Holds the distance order of a set of taking point ids. The key is only the sorted id list, so
   * an order computed from one position and chassis angle is handed back for any later call with
   * the same point set until it expires after five minutes. The cache holds at most 4096 entries.
   */
  private val sortTakingPointsCache = CacheBuilder.newBuilder()
    .expireAfterWrite(5, TimeUnit.MINUTES)
    .maximumSize(4096)
    .build<String, List<Long>>()

  /**
   * Same as the taking cache, but for putting points sorted by sortPuttingPoints.
   */
  private val sortPuttingPointsCache = CacheBuilder.newBuilder()
    .expireAfterWrite(5, TimeUnit.MINUTES)
    .maximumSize(4096)
    .build<String, List<Long>>()

  /**
   * Writes one row to the Influx robot table, tagged with this object's simple name and the given
   * method label; msg defaults to "called".
   */
  private fun info(robotId: Long,
                   method: String, msg: Any? = "called") {
    val robot = InfluxTable.robot
    InfluxLogger.log(robot, robotId, javaClass.simpleName, method, msg)
  }

  /**
   * Forwards an event name and its arguments to EventHelper, with this object as the source.
   */
  fun raise(e: String, vararg args: Any?) {
    EventHelper.raise(this, e, *args)
  }

  override fun run() {
    if (!this.runflag.compareAndSet(false, true)) return

    // A failing handler is caught by runCatching and logged with its first five stack frames, so
    // the hook keeps running on the next loop event.
    EventBusService.hook(DefaultEventLoop::class) { e ->
      val r = runCatching { raise("afterdispatch", e.robot) }
      r.onFailure { error ->
        info(e.robot.robotId, "run", "WARNING error=${error.message} stack=${error.stackTrace.take(5).joinToString("\r\n")}")
      }
    }
  }

  /**
   * The bean under this key is a LongArray of [taskId, pointId], so a point stored for one task is
   * never returned for another.
   */
  private val KeyOfLastTakingPoint = javaClass.simpleName + ".lastTakingPoint"

  /**
   * Returns 0 when no taking point has been stored for the current task. A stale array is reset in
   * place: stored [7, 1203] while the robot now runs task 8 becomes [8, 0] and returns 0.
   */
  fun getLastTakingPoint(robot: SmartAgv2403): Long {
    val it = robot.require(KeyOfLastTakingPoint) {
      LongArray(2) { 0 }.apply { this[0] = robot.taskid() }
    }
    if (it[0] != robot.taskid()) {
      it[0] = robot.taskid()
      it[1] = 0
    }
    return it[1]
  }

  /**
   * Replaces the bean with a fresh array tagged with the current task id rather than mutating the
   * old one.
   */
  fun setLastTakingPoint(robot: SmartAgv2403, pointid: Long) {
    robot.setcontextbean(KeyOfLastTakingPoint, longArrayOf(robot.taskid(), pointid))
  }

  private val KeyOfLastPuttingPoint = javaClass.simpleName + ".lastPuttingPoint"

  /**
   * Same task-scoped lookup as getLastTakingPoint, for the last chosen putting point; it returns 0
   * after a task change.
   */
  fun getLastPuttingPoint(robot: SmartAgv2403): Long {
    val it = robot.require(KeyOfLastPuttingPoint) {
      LongArray(2) { 0 }.apply { this[0] = robot.taskid() }
    }
    if (it[0] != robot.taskid()) {
      it[0] = robot.taskid()
      it[1] = 0
    }
    return it[1]
  }

  fun setLastPuttingPoint(robot: SmartAgv2403, pointid: Long) {
    robot.setcontextbean(KeyOfLastPuttingPoint, longArrayOf(robot.taskid(), pointid))
  }

  /**
   * Chooses the source shelf point of a box still to be taken. Candidates are checked in order: a
   * single candidate, then the robot's own point, then the first candidate on the planned path
   * (returned at once), then the closest by path weight. After that, rule 26 may switch to the
   * point nearest the roadway's far end. The choice is stored as the last taking point. With rule
   * 51 enabled, a stored last point is kept while it is still pending and the planned path passes
   * no other pending point.
   */
  fun getNearestTakingPoint(
    robot: SmartAgv2403,
    scene: SceneModel,
    task: TaskInfo,
    curPoint: PointModel,
  ): PointModel? {
    getNearestTakingPoint_log(robot, "taskId=${task.taskId}, pos=${curPoint.pointId}")

    val pos = robot.pos() ?: run {
      getNearestTakingPoint_log(robot, "return pos null")
      return null
    }
    // The chassis angle is rounded to whole degrees because the path search and the sort caches
    // take it as an Int.
    val chasangle = robot.chasangle().roundToInt()
    val pickingList = BatchPickingTaskStore.listByTaskID(task.taskId)
    // This local shadows the scene parameter, so every lookup below uses the robot's own scene
    // model.
    val scene = robot.scenemodel()
    // Only pickings whose box is not yet taken count. A picking whose source location has no
    // shelf, or whose shelf point is missing from the scene, is dropped silently, and several
    // boxes on one shelf give repeated points.
    val srcPointList = pickingList.filter { !hasTakenBox(robot, it.boxCode) }
      .mapNotNull { picking ->
        scene.shelfof(picking.srcLocId)?.run { scene.pointOf(pointId) }
      }
    val spset = srcPointList.map { it.pointId }.toSet()
    val planpl = getPlannedPoints(robot)
    // The stored point is kept only if it is still a candidate and no other candidate lies on the
    // planned path. A candidate on the path would otherwise be reached first, so the target is
    // chosen again.
    if (Rule51DisableReselectTarget.enabled(scene.info.sceneId)) {
      val last = getLastTakingPoint(robot)
      if (srcPointList.any { it.pointId == last }
        && planpl.none { spset.contains(it.pointId) && it.pointId != last }) {
        val model = scene.pointOf(last)
        if (model != null) {
          getNearestTakingPoint_log(robot, "return last=$model")
          return model
        }
        return null
      }
    }
    if (srcPointList.isEmpty()) {
      getNearestTakingPoint_log(robot, "return srcPointList.isEmpty")
      return null
    }
    var nearest = if (srcPointList.size == 1) {
      srcPointList.first()
    } else if (srcPointList.any { it.pointId == pos.pointId }) {
      srcPointList.first { it.pointId == pos.pointId }.also {
        getNearestTakingPoint_log(robot, "pos in srcPointList")
      }
    } else {
      // A candidate the robot will pass anyway is returned at once, so this branch skips rule 26
      // and does not update the last taking point.
      if (planpl.isNotEmpty()) {
        planpl.firstOrNull { spset.contains(it.pointId) }?.let { passing ->
          getNearestTakingPoint_log(robot, "return passing=$passing")
          return passing
        }
      }
      sortTakingPoints(robot, pos, chasangle, srcPointList).first()
    }
    // Rule 26 applies only when there is a choice. If the chosen point lies in a roadway of the
    // rule, the roadway point nearest its far end wins. For example, with A 2 m and B 6 m from the
    // far end, both in the roadway, a nearest pick of B becomes A.
    if (srcPointList.size > 1) {
      Rule26PickingFromFarGoalInRoadway.cachedlist.bysceneid(scene.info.sceneId)
        .firstNotNullOfOrNull { it.hits(nearest.x, nearest.y) }?.let { roadway ->
          val pointsInSameRoad = srcPointList.filter { roadway.hits(it.x, it.y) }
          if (pointsInSameRoad.size > 1) {
            nearest = pointsInSameRoad
              .minBy { PointHelper.getPoint2PointDistance(it.x, it.y, roadway.farx, roadway.fary) }
            getNearestTakingPoint_log(robot, "rule26 ${roadway.name} far=$nearest")
          }
        } ?: getNearestTakingPoint_log(robot, "rule26 none rule hits $nearest")
    }
    // Recording the choice lets rule 51 hold this target on later passes.
    setLastTakingPoint(robot, nearest.pointId)

    val goal = scene.pointOf(nearest.pointId)
    return goal?.also {
      getNearestTakingPoint_log(robot, it)
    }
  }

  /**
   * A box counts as taken if it is in the cage now (case-insensitive) or appears in any stack log
   * of this robot and task. It therefore stays taken after it has been released from the cage.
   */
  fun hasTakenBox(robot: SmartAgv2403, boxcode: String?): Boolean {
    val state = robot.robotstate()
    val stacklist = getStackingBoxList(state?.stackingState)
    if (stacklist.any { it.equals(boxcode, true) }) {
      return true // 已取货
    }

    val stacklist2 = AgvStackLogService.getStackLogs(robot.robotId, robot.taskid())
    if (stacklist2.any { it.stackList?.contains(boxcode) == true }) {
      return true  // 已取货
    }

    return false // 未取货
  }

  /**
   * A box still in the cage is never put. Otherwise it counts as put only if a stack log of this
   * task lists it, so a box never loaded returns false.
   */
  fun hasPuttedBox(robot: SmartAgv2403, boxcode: String?): Boolean {
    val state = robot.robotstate()
    val stacklist = getStackingBoxList(state?.stackingState)
    if (stacklist.any { it.equals(boxcode, true) }) {
      return false // 未放货
    }

    val sloglist = AgvStackLogService.getStackLogs(robot.robotId, robot.taskid())
    if (sloglist.any { it.stackList?.contains(boxcode) == true }) {
      return true  // 已放货
    }

    return false // 未放货
  }

  /**
   * The cache key is the sorted ids joined by ", "; ids [12, 5, 9] give "5, 9, 12". A cached order
   * is used only if every cached id maps back to a point in the list. Otherwise the points are
   * sorted by getRealDistance and the new order is cached.
   */
  fun sortTakingPoints(robot: SmartAgv2403, pos: PointModel, chasAngle: Int, pointList: List<PointModel>): List<PointModel> {
    val cacheKey = pointList.map { it.pointId }.sorted().joinToString()
    val cachedlist = sortTakingPointsCache.getIfPresent(cacheKey)
    if (cachedlist != null) {
      val cached = cachedlist.mapNotNull { id ->
        pointList.firstOrNull { it.pointId == id }
      }
      if (cached.size == pointList.size) {
        sortTakingPoints_log(robot, "cache hit: ${cached.map { it.pointId }}")
        return cached
      }
    }

    val scene = robot.scenemodel()
    val sortedlist = pointList.sortedBy {
      getRealDistance(robot.robotId, scene, pos, it, chasAngle)
    }
    sortTakingPointsCache.put(cacheKey, sortedlist.map { it.pointId })
    return sortedlist
  }

  /**
   * Works like sortTakingPoints, except that points the scene does not know sort last (false
   * before true) and the rest sort by path weight.
   */
  fun sortPuttingPoints(robot: SmartAgv2403, pos: PointModel, chasAngle: Int, pointList: List<PointModel>): List<PointModel> {
    val cacheKey = pointList.map { it.pointId }.sorted().joinToString()
    val cachedlist = sortPuttingPointsCache.getIfPresent(cacheKey)
    if (cachedlist != null) {
      val cached = cachedlist.mapNotNull { id ->
        pointList.firstOrNull { it.pointId == id }
      }
      if (cached.size == pointList.size) {
        sortPuttingPoints_log(robot, "cache hit: ${cached.map { it.pointId }}")
        return cached
      }
    }

    val scene = robot.scenemodel()
    val sortedlist = pointList.sortedWith(
      compareBy<PointModel> { scene.pointOf(it.pointId) == null }
        .thenBy { getRealDistance(robot.robotId, scene, pos, it, chasAngle) }
    )
    sortPuttingPointsCache.put(cacheKey, sortedlist.map { it.pointId })
    return sortedlist
  }

  /**
   * 获取表面规划的路径所有点
   */
  fun getPlannedPoints(robot: SmartAgv2403): List<PointModel> {
    val pl = robot.plannedPathList()
    return when {
      pl.isEmpty() -> emptyList()
      else -> listOf(pl.first().src)
        .plus(pl.map { it.dst })
        .distinctBy { it.pointId }
    }
  }

  /**
   * 获取两点之间的距离, p2在地图中时按路径计算, 否则使用两点之间的曼哈顿距离.
   */
  fun getRealDistance(
    robotid: Long,
    scene: SceneModel,
    p1: PointModel,
    p2: VMapPoint,
    chasangle: Int,
  ): Double {
    // When p2's id resolves in the scene, the result comes from the path-weighted PointModel
    // overload; otherwise it falls back to the Manhattan distance to posX/posY, which ignores
    // walls and one-way paths.
    val model = scene.pointOf(p2.pointId)
    if (model != null) {
      val realDistance = getRealDistance(robotid, scene, p1, model, chasangle)
      getRealDistance_log(robotid, "path ${p1.pointId} to ${p2.pointId} = ${DoubleExtension.format(realDistance, 2)}")
      return realDistance
    }
    val manhattanDistance = PointHelper.getManhattanDistance(p1.x, p1.y, p2.posX, p2.posY)
    getRealDistance_log(robotid, "WARNING none path ${p1.pointId} to ${p2.pointId}, manhattan = ${DoubleExtension.format(manhattanDistance, 2)}")
    return manhattanDistance
  }

  /**
   * 获取两点之间的距离, 如果有路径, 使用路径按角度的权重, 否则使用两点之间的曼哈顿距离.
   */
  fun getRealDistance(
    robotid: Long,
    scene: SceneModel,
    p1: PointModel,
    p2: PointModel,
    chasangle: Int,
  ): Double {
    // Identical ids cost 0 without a path search. Side moves are allowed only when the robot is
    // found in RobotLsmService and its info says it can side-move. A found path is weighted by the
    // chassis angle, so turning costs count, and no path falls back to Manhattan distance.
    if (p1.pointId == p2.pointId) {
      getRealDistance_log2(robotid, "return 0: src == dst")
      return 0.0
    }
    val agv = RobotLsmService.get(robotid)
    val canSideMove = agv?.info?.canSideMove() ?: false
    val model = scene.findShortestPath(p1, p2, chasangle, 0, emptySet(), canSideMove)
    if (model != null) {
      val weightByAngle = model.weightByAngle(chasangle.toDouble())
      getRealDistance_log2(robotid, "return ${p1.pointId} to ${p2.pointId}: weight=${DoubleExtension.format(weightByAngle, 2)}")
      return weightByAngle
    }
    val manhattanDistance = PointHelper.getManhattanDistance(p1, p2)
    getRealDistance_log2(robotid, "WARNIGN none path ${p1.pointId} to ${p2.pointId}: manhattan=${DoubleExtension.format(manhattanDistance, 2)}")
    return manhattanDistance
  }

  /**
   * Wraps the string in single quotes: abc becomes 'abc'.
   */
  fun String.withSingleQuotes() = "'" + this + "'"
  /**
   * Chooses the destination shelf point of a box now in the cage. It follows the same order of
   * checks, rule 51 and rule 26 handling as getNearestTakingPoint, but uses the passed scene and
   * pos and needs the robot state instead of the robot position.
   */
  fun getNearestPuttingPoint(
    robot: SmartAgv2403,
    scene: SceneModel,
    task: TaskInfo,
    pos: PointModel,
  ): PointModel? {
    getNearestPuttingPoint_log(robot, "taskId=${task.taskId}, pos=$pos")

    val state = robot.robotstate() ?: run {
      getNearestPuttingPoint_log(robot, "return state null")
      return null
    }
    val chasangle = robot.chasangle().roundToInt()
    val pickingList = BatchPickingTaskStore.listByTaskID(task.taskId)
    val stacklist = getStackingBoxList(state.stackingState)
    // When every cage slot holds a box, only the box in slot 0 can be released, so its destination
    // is returned directly. If that box has no picking or no shelf, the result is null.
    if (stacklist.all { it.isNotBlank() }) {
      val box0 = stacklist.first()
      // The box code is matched exactly here, while the candidate list below ignores case.
      pickingList.firstOrNull { it.boxCode == box0 }?.let { picking ->
        scene.shelfof(picking.dstLocId)?.run {
          return scene.pointOf(pointId)
        }
      }
      getNearestPuttingPoint_log(robot, "WARNING stack full: $stacklist")
      return null
    }

    // A picking becomes a destination candidate only if its box is in the cage, compared without
    // case. A missing shelf or scene point drops it.
    val dstPointList = pickingList.mapNotNull { picking ->
      val inStack = stacklist.any { it.equals(picking.boxCode, true) }
      if (inStack) {
        scene.shelfof(picking.dstLocId)?.run {
          scene.pointOf(pointId)
        }
      }
      else null
    }

    getNearestPuttingPoint_log(robot, "dstPointList=${dstPointList.map { "${it.pointId}@${DoubleExtension.format(it.x, 2)},${DoubleExtension.format(it.y, 2)}" }}")

    val dpset = dstPointList.map { it.pointId }.toSet()
    val planpl = getPlannedPoints(robot)
    // Keeps the last putting point under the same rule 51 conditions used for taking.
    if (Rule51DisableReselectTarget.enabled(scene.info.sceneId)) {
      val last = getLastPuttingPoint(robot)
      if (dstPointList.any { it.pointId == last }
        && planpl.none { dpset.contains(it.pointId) && it.pointId != last }) {
        val model = scene.pointOf(last)
        if (model != null) {
          getNearestPuttingPoint_log(robot, "return last=$model")
          return model
        }
        return null
      }
    }
    if (dstPointList.isEmpty()) {
      getNearestPuttingPoint_log(robot, "return dstPointList.isEmpty")
      return null
    }
    var nearest = if (dstPointList.size == 1) {
      dstPointList.first()
    } else if (dstPointList.any { it.pointId == pos.pointId }) {
      dstPointList.first { it.pointId == pos.pointId }.also {
        getNearestPuttingPoint_log(robot, "pos in dstPointList")
      }
    } else {
      // A destination on the planned path is returned at once, skipping rule 26 and not updating
      // the last putting point.
      if (planpl.isNotEmpty()) {
        planpl.firstOrNull { dpset.contains(it.pointId) }?.let { passing ->
          getNearestPuttingPoint_log(robot, "return passing=$passing")
          return passing
        }
      }
      sortPuttingPoints(robot, pos, chasangle, dstPointList).first()
    }
    // Rule 26 for putting: among destinations in the same roadway, the one nearest the far end
    // replaces the chosen point.
    if (dstPointList.size > 1) {
      Rule26PickingFromFarGoalInRoadway.cachedlist.bysceneid(scene.info.sceneId)
        .firstNotNullOfOrNull { it.hits(nearest.x, nearest.y) }?.let { roadway ->
          val pointsInSameRoad = dstPointList.filter { roadway.hits(it.x, it.y) }
          if (pointsInSameRoad.size > 1) {
            nearest = pointsInSameRoad
              .minBy { PointHelper.getPoint2PointDistance(it.x, it.y, roadway.farx, roadway.fary) }
            getNearestPuttingPoint_log(robot, "rule26 ${roadway.name} far=$nearest")
          }
        } ?: getNearestPuttingPoint_log(robot, "rule26 none rule hits $nearest")
    }

    setLastPuttingPoint(robot, nearest.pointId)

    val goal = scene.pointOf(nearest.pointId)
    getNearestPuttingPoint_log(robot, goal)
    return goal
  }

  /**
   * 根据boxcode, 定位放货点
   */
  fun getPuttingPointByBoxCode(scene: SceneModel, taskId: Long, boxCode: String): PointModel? {
    val pickingList = BatchPickingTaskStore.listByTaskID(taskId)
    pickingList.firstOrNull { it.boxCode == boxCode }
      ?.let {
        MapShelfStore.get(it.dstLocId)?.run {
          return scene.pointOf(pointId)
        }
      }
    return null
  }

  /**
   * Index 0 of the parsed list is the slot that take and release commands work with. Taking needs
   * it empty, and putting releases the box in it.
   */
  fun getStackingBoxList(stackingState: String?): BoxCodeList {
    return BoxCodeList.ofstring(stackingState)
  }

  /**
   * 判断dst是否是取货点
   */
  fun isTakingPoint(robot: SmartAgv2403, dst: PointModel, result: PickingInfo): Boolean {
    val pickinglist = BatchPickingTaskStore.listByTaskID(robot.taskid())
    if (pickinglist.isEmpty()) {
      return false
    }

    val scene = robot.scenemodel()

    return pickinglist
      .filter { !hasTakenBox(robot, it.boxCode) }
      .filter {
        val shelf = scene.shelfof(it.srcLocId)
        shelf != null && shelf.pointId == dst.pointId
      }
      .sortedWith(BatchPickingHelperIsTakingPointComparator())
      .firstNotNullOfOrNull { picking ->
        scene.shelfof(picking.srcLocId)?.let { shelf ->
          result.picking = picking
          result.shelf = shelf
          MapLocationStore.get(picking.srcLocId)?.let {
            result.location = it
            true
          }
        }
      } ?: false
  }

  /**
   * 判断curPoint是否是放货点. boxCode, 可选的boxcode参数，如果有，只放boxCode这个箱子
   */
  fun isPuttingPoint(robot: SmartAgv2403, curPoint: PointModel, result: PickingInfo, boxCode: String? = null): Boolean {
    val scene = robot.scenemodel()
    val pickinglist = BatchPickingTaskStore.listByTaskID(robot.taskid())

    if (pickinglist.isEmpty()) {
      return false
    }

    val state = robot.robotstate() ?: return false
    val stacklist = getStackingBoxList(state.stackingState)
    return pickinglist.mapNotNull { job ->
      if ((boxCode.isNullOrBlank() || boxCode == job.boxCode)
        && stacklist.any { it.equals(job.boxCode, true) }) job
      else null
    }.filter {
      val shelf = scene.shelfof(it.dstLocId)
      shelf != null && shelf.pointId == curPoint.pointId
    }.sortedWith(BatchPickingHelperIsPuttingPointComparator())
      .firstNotNullOfOrNull { picking ->
        result.picking = picking
        MapLocationStore.get(picking.dstLocId)?.let { loc ->
          result.location = loc
          scene.shelfof(picking.dstLocId)?.let { shelf ->
            result.shelf = shelf
            true
          }
        }
      } ?: false
  }

  /**
   * True only while the task has pickings and at least one box is not yet taken.
   */
  fun anymoretotake(robot: SmartAgv2403): Boolean {
    val pickinglist = BatchPickingTaskStore.listByTaskID(robot.taskid())
    if (pickinglist.isEmpty()) {
      return false // 没有任务
    }
    val restpickinglist = pickinglist
      .filter { !hasTakenBox(robot, it.boxCode) }
    return restpickinglist.isNotEmpty()
  }

  /**
   * 货笼除第一格外是否还有空格
   */
  fun hasMoreEmptyCab(state: RobotState): Boolean {
    val stackingBoxList = getStackingBoxList(state.stackingState)
    if (stackingBoxList.isEmpty()) {
      return false
    }
    return stackingBoxList.subList(1, stackingBoxList.size).any { isEmptyBox(it) }
  }

  /**
   * Null, blank and the literal "[]" all mean an empty slot.
   */
  fun isEmptyBox(boxNo: String?) = boxNo.isNullOrBlank() || boxNo == "[]"
  /**
   * Builds the cell number from the location name and the stack number for that height: location
   * A01 with stack 3 gives "A01-3". It returns null when the location or the height mapping is
   * missing.
   */
  fun getCellNo(locationId: Long, height: Double): String? {
    val location = MapLocationStore.get(locationId) ?: return null
    val stack = Height2StackStore.get(location.locationId, height) ?: return null
    return location.locationName + "-" + stack.stackNo
  }

  /**
   * Lowercased context key for the current picking point; the other keys keep their case.
   */
  private val keyofpickingpoint = "${javaClass.simpleName}.pickingpoint".lowercase()
  /**
   * Returns the task's current target, created empty on first use. When the task id changes, the
   * same object is reset in place to the empty point.
   */
  fun getpickingpoint(robot: SmartAgv2403): PickingPoint {
    return robot.require(keyofpickingpoint) {
      PickingPoint(robot.taskid(), PointModel.gEmptyPoint)
    }.apply {
      if (taskid != robot.taskid()) {
        taskid = robot.taskid()
        point = PointModel.gEmptyPoint
      }
    }
  }
  /**
   * Mutates the shared PickingPoint, so the lift and store steps that read getpickingpoint see the
   * new target.
   */
  fun setpickingpoint(robot: SmartAgv2403, point: PointModel) {
    getpickingpoint(robot).point = point
  }

  /**
   * Drives toward the next working point and stores it as the current picking point for the lift,
   * store and pick steps. When the robot is already there and the point may rotate, it turns the
   * chassis square to the shelf instead of driving.
   */
  fun afterDispatchThen_200100_TryBatchPickingMove(robot: SmartAgv2403) {
    // 判断agv是有行进的能力
    if (!robot.isReadyForChas(TaskModelCode.batchpicking)) {
      return
    }
    afterDispatchThen_200100_TryBatchPickingMove_log(robot, "taskId=${robot.taskid()}")

    // 获取agv的状态
    val state = robot.robotstate() ?: run {
      afterDispatchThen_200100_TryBatchPickingMove_log(robot, "return state is null")
      return
    }

    val scene = robot.scenemodel()

    val pos = robot.pos() ?: run {
      afterDispatchThen_200100_TryBatchPickingMove_log(robot, "return pos is null")
      // A missing position raises a pose alert, and a valid one below closes it.
      AgvPoseInvalidHelper.raise(robot, javaClass.simpleName, 559)
      return
    }

    // 位置有效
    AgvPoseInvalidHelper.close(robot)

    // 判断取货任务，排序所有的取货点和放货点
    val dst = getNextWorkingPoint(robot) ?: run {
      afterDispatchThen_200100_TryBatchPickingMove_log(robot, "return nextworkingpoint == null")
      return
    }

    // The stored picking point is replaced only when the target id changes, so the later steps
    // keep reading the same object.
    if (getpickingpoint(robot).point.pointId != dst.pointId) {
      setpickingpoint(robot, dst)
      afterDispatchThen_200100_TryBatchPickingMove_log(robot, "set picking point ${dst.pointId}")
    }

    // Arrival is judged by the id field, not by pointId as elsewhere.
    if (pos.id == dst.id) {
      val picking = PickingInfo()
      // Either check fills picking with the shelf whose direction decides the rotation; if neither
      // matches, the robot stays put.
      if (!isTakingPoint(robot, dst, picking) && !isPuttingPoint(robot, dst, picking)) {
        afterDispatchThen_200100_TryBatchPickingMove_log(robot, "WARNING not taking/putting point")  // 在存放点，但是没找到
        return
      }
      val shelfdir = picking.shelf.direction.toDouble()
      if (pos.rotateFlag && !afterDispatchThen_200100_TryBatchPickingMove_isAngleMatchesShelf(scene, shelfdir, state.chasOrientation)) {
        afterDispatchThen_200100_TryBatchPickingMove_log(robot, "shelf.angle=${DoubleExtension.format(shelfdir, 1)} chas.angle=${DoubleExtension.format(state.chasOrientation, 1)}")

        // Picks the first leaving path whose angle is square to the shelf. A path driven in
        // reverse (forwardFlag false) turns the chassis to the path angle plus 180 degrees, passed
        // through normalize_degree_180.
        val path = pos.leavingPathList.firstOrNull {
          afterDispatchThen_200100_TryBatchPickingMove_isAngleMatchesShelf(scene, shelfdir, it.angle)
        } ?: run {
          afterDispatchThen_200100_TryBatchPickingMove_log(robot, "WARNING none path.angle matches shelf")
          return
        }
        val angle = if (path.forwardFlag) {
          path.angle
        } else {
          PointHelper.normalize_degree_180(path.angle + 180)
        }
        afterDispatchThen_200100_TryBatchPickingMove_log(robot, "rotate.angle=${DoubleExtension.format(angle, 1)}")
        robot.tryRotateNow(angle)
        return
      }
      afterDispatchThen_200100_TryBatchPickingMove_log(robot, "return pos == dst")
      return
    }
    afterDispatchThen_200100_TryBatchPickingMove_log(robot, "setTargetPoint $dst")
    robot.setTargetPoint(scene, pos, dst)
  }

  /**
   * The chassis must stand at a right angle to the shelf within the scene tolerance. With
   * maxAngleMiss 5, the absolute inter-angle must fall in 85..95, so 92 passes and 80 fails.
   */
  private fun afterDispatchThen_200100_TryBatchPickingMove_isAngleMatchesShelf(scene: SceneModel, shelfdir: Double, angle: Double): Boolean {
    val angleMismatch = (90 - scene.info.maxAngleMiss)..(90 + scene.info.maxAngleMiss)
    return angleMismatch.contains(abs(PointHelper.getInterAngle(shelfdir, angle)))
  }

  /**
   * Taking comes first: a putting point is searched only when no usable taking point exists.
   * Calling getNearestTakingPoint also stores the last taking point.
   */
  fun getNextWorkingPoint(robot: SmartAgv2403): PointModel? {
    val scene = robot.scenemodel()
    val pos = robot.pos() ?: run {
      getNextWorkingPoint_log(robot, "return pos null")
      return null
    }
    getNextWorkingPoint_log(robot, "taskId=${robot.taskid()} pos=$pos")
    val minTakingPoint: PointModel? = getNearestTakingPoint(robot, scene, robot.task(), pos)

    val minPuttingPoint: PointModel?
    if (minTakingPoint != null && !minTakingPoint.isEmpty()) {
      minPuttingPoint = null
    } else {
      minPuttingPoint = getNearestPuttingPoint(robot, scene, robot.task(), pos).also {
        getNextWorkingPoint_log(robot, "getNearestPuttingPoint = ${it?.pointId}")
      }
    }

    val dst = when {
      minTakingPoint == null && minPuttingPoint == null -> {  // 没有取货点和放货点
        getNextWorkingPoint_log(robot, "return none taking/putting point")
        null
      }
      minTakingPoint == null -> minPuttingPoint
      minPuttingPoint == null -> minTakingPoint
      else -> {  // 比较两者的距离，选择较近的作为最终的取放货点
        // With both present, the straight-line distance decides, and a tie goes to the taking
        // point.
        if (PointHelper.getDistance(pos.x, pos.y, minTakingPoint.x, minTakingPoint.y)
          <= PointHelper.getDistance(pos.x, pos.y, minPuttingPoint.x, minPuttingPoint.y)
        ) {
          getNextWorkingPoint_log(robot, "taking point=${minTakingPoint.pointId}")
          minTakingPoint
        } else {
          getNextWorkingPoint_log(robot, "putting point=${minPuttingPoint.pointId}")
          minPuttingPoint
        }
      }
    }

    return dst
  }

  /**
   * Raises the lift toward the source height while the robot drives to a taking point, once per
   * box and task. It needs an empty slot 0, a location whose name lacks the "TSJ" prefix, and no
   * earlier LiftForTaking success logged for the box.
   */
  fun afterDispatchThen_200110_TryLiftForTaking(robot: SmartAgv2403) {
    // 是否允许升降
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }

    val state = robot.robotstate() ?: run {
      afterDispatchThen_200110_TryLiftForTaking_log(robot, "return state null")
      return
    }
    val dst = getpickingpoint(robot).point
    if (dst.isEmpty()) {
      afterDispatchThen_200110_TryLiftForTaking_log(robot, "return dst.isEmpty")
      return
    }

    val info = PickingInfo()
    if (!isTakingPoint(robot, dst, info)) {
      afterDispatchThen_200110_TryLiftForTaking_log(robot, "return !isTakingPoint")
      return
    }
    if (islifterzone(info.location)) {
      afterDispatchThen_200110_TryLiftForTaking_log(robot, "return islifterzone")
      return
    }

    val stackingBoxList = getStackingBoxList(state.stackingState)
    // Only a truly empty string counts as free here; "[]" in slot 0 blocks the lift.
    if (stackingBoxList.isNotEmpty() && stackingBoxList.first().isNotEmpty()) {
      afterDispatchThen_200110_TryLiftForTaking_log(robot, "return stackingBoxList.first.isNotEmpty")
      return
    }
    val controllogs = getControlLogs(robot)

    if (controllogs.succeeded(AgvActionFlag.LiftForTaking,
        info.picking.boxCode,
      )
    ) {
      afterDispatchThen_200110_TryLiftForTaking_log(robot, "return already lifted")
      return
    }

    // Farther than maxXyMiss from the target, the height is capped by rule 75, with the limit
    // clamped to 0.01..10. For example, a 3.2 height with a 1.5 limit at 2 m away (maxXyMiss 0.1)
    // lifts to 1.5.
    var height = info.picking.srcHeight
    // 距离目标点距离超过预设值, 执行限高提升动作
    val heightLimit = Rule75LiftBeforeParking.ruleOf(robot.info).prepare_height_limit.coerceIn(0.01, 10.0)
    if (PointHelper.getPoint2PointDistance(dst.x, dst.y, robot.posx(), robot.posy()) > robot.scenemodel().info.maxXyMiss) {
      height = height.coerceAtMost(heightLimit)
    }

    val angle = LiftAngleStore.get(robot.robotId, info.shelf.direction, dst)

    val task = robot.task()
    val cmd = LiftRevolveCmd(height, angle, task.scanontaking(), robot.inccmdno())
    afterDispatchThen_200110_TryLiftForTaking_log(robot, "cmd=$cmd")
    // The command is logged under LiftForTaking and this box before it is sent, so the succeeded
    // check above can match it later.
    controllogs.put(AgvActionFlag.LiftForTaking, info.picking.boxCode, cmd)
    robot.toSendRcsCmd(cmd)
  }

  /**
   * Raises the lift toward the destination height once nothing is left to take. The box in slot 0
   * must be the one due at the current putting point, and PickBox must be logged as succeeded for
   * it; tryStoreBox sets that flag when the box is already in place.
   */
  fun afterDispatchThen_200120_TryLiftForPutting(robot: SmartAgv2403) {  // 判断是否自动升降.
    // 是否允许升降
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }

    val state = robot.robotstate() ?: return
    robot.scenemodel()

    if (anymoretotake(robot)) {
      afterDispatchThen_200120_TryLiftForPutting_log(robot, "return more to take")
      return
    }

    val dst = getpickingpoint(robot).point
    if (dst.isEmpty()) {
      afterDispatchThen_200120_TryLiftForPutting_log(robot, "return dst.isEmpty")
      return
    }

    val zone = PickingInfo()
    if (!isPuttingPoint(robot, dst, zone)) {
      afterDispatchThen_200120_TryLiftForPutting_log(robot, "return !isPuttingPoint")
      return
    }

    val boxCode = zone.picking.boxCode ?: return
    val controllogs = getControlLogs(robot)
    if (!controllogs.succeeded(AgvActionFlag.PickBox, zone.picking.boxCode)) {
      afterDispatchThen_200120_TryLiftForPutting_log(robot, "return undone picking")
      return
    }

    val stackingBoxList = getStackingBoxList(state.stackingState)
    // Slot 0 must hold exactly this box code (case-sensitive); otherwise tryPickingBox still has
    // to move it there.
    if (stackingBoxList.isEmpty() || stackingBoxList.first().isEmpty() || stackingBoxList.first() != boxCode) {
      afterDispatchThen_200120_TryLiftForPutting_log(robot, "return stackingBoxList.first.isEmpty")
      return
    }

    if (controllogs.succeeded(AgvActionFlag.LiftForPutting,
        zone.picking.boxCode,
      )
    ) {
      afterDispatchThen_200120_TryLiftForPutting_log(robot, "return already lifted")
      return
    }

    // Uses the same rule 75 height cap as taking, applied to the destination height.
    var height = zone.picking.dstHeight
    // 距离目标点距离超过预设值, 执行限高提升动作
    val heightLimit = Rule75LiftBeforeParking.ruleOf(robot.info).prepare_height_limit.coerceIn(0.01, 10.0)
    if (PointHelper.getPoint2PointDistance(dst.x, dst.y, robot.posx(), robot.posy()) > robot.scenemodel().info.maxXyMiss) {
      height = height.coerceAtMost(heightLimit)
    }

    val angle = LiftAngleStore.get(robot.robotId, zone.shelf.direction, dst)

    val task = robot.task()
    val cmd = LiftRevolveCmd(height, angle, task.scanonputting(), robot.inccmdno())
    afterDispatchThen_200120_TryLiftForPutting_log(robot, "cmd=$cmd")
    controllogs.put(AgvActionFlag.LiftForPutting, zone.picking.boxCode, cmd)
    robot.toSendRcsCmd(cmd)
  }

  /**
   * Sends TakeBoxCmd when the robot stands at a pending source shelf with slot 0 empty. On the way
   * it raises the arrival event for IO cells and lets BeforeBatchTakingEvent,
   * QueryAngleAdjustEvent and BeforeTakingBoxEvent cancel. A disabled cell also stops it, and a
   * "TSJ" location is left to tryDemoLifterTake.
   */
  fun afterDispatchThen_210100_tryTakingBox(robot: SmartAgv2403) {  // 取货
    // 是否允许自动行驶
    if (!robot.isReadyForChas(TaskModelCode.batchpicking)) {
      return
    }
    // 是否允许自动提升
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }

    val state = robot.robotstate() ?: return
    val pos = robot.pos() ?: run {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return position null")
      return
    }
    val zone = PickingInfo()
    if (!isTakingPoint(robot, pos, zone)) {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return !isTakingPoint")
      return
    }

    val boxCode = zone.picking.boxCode ?: run {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return picking.box null")
      return
    }

    val boxNo = boxCode

    // 判断库位，箱子是否在货笼中
    val stackingBoxList = getStackingBoxList(state.stackingState)
    if (stackingBoxList.any { it.equals(boxNo, true) }) {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return already in stack $boxNo")
      return // 已经在货笼了
    }
    // 判断第一格位置是否为空
    if (!isEmptyBox(stackingBoxList.first())) {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return stackingBoxList.first.isNotEmpty")
      return  // 第一格位置有箱子，不能取货
    }

    if (islifterzone(zone.location)) {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return islifterzone")
      return
    }

    val cellNo = getCellNo(zone.picking.srcLocId, zone.picking.srcHeight) ?: run {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return cell not found")
      return
    }

    // The arrival event is raised only when savetasklog accepts the entry for this location.
    if (ShelfCellService.isIOCell(cellNo)) {
      val logGotoShelf = "${BatchPickingChasArriveEvent::class.java.simpleName} ${zone.location.locationId}"
      if (robot.savetasklog(logGotoShelf)) {
        EventBusService.raise(
          BatchPickingChasArriveEvent(robot.robotId, zone.picking.taskId, zone.location.locationId)
        )
      }
    }

    val scene = robot.scenemodel()

    val cell = scene.cellof(zone.picking.srcLocId, zone.picking.srcHeight)

    val task = robot.task()
    val beforeTakingEvent = BeforeBatchTakingEvent(robot, task, zone.picking, false)
    EventBusService.raise(beforeTakingEvent)
    if (beforeTakingEvent.cancelled) {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return BeforeBatchTakingEvent.cancelled")
      return
    }
    val e = QueryAngleAdjustEvent(robot, pos)
    EventBusService.raise(e)
    if (e.cancelled) {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return QueryAngleAdjustEvent.cancelled")
      return
    }

    // Runs after both events, so listeners still see attempts on disabled cells.
    if (ShelfCellService.isDisabled(cellNo)) {
      afterDispatchThen_210100_tryTakingBox_log(robot, "return cell $cellNo disabled")
      return
    }

    // inccmdno is consumed here even if a later event cancels the command.
    val cmd = TakeBoxCmd(
      zone.location.posX,
      zone.location.posY,
      zone.picking.srcHeight,
      zone.shelf.direction.toInt(),
      boxNo,
      ProjectBoxcheckService.getCheckingMode(scene.sceneid, cell?.aliasname, boxNo),
      getTakingScanMode(robot, zone.picking.srccellid),
      cmdno = robot.inccmdno(),
    )

    // TakingBoxMsg for IO cells goes out before BeforeTakingBoxEvent, so a cancellation there
    // still leaves the message raised.
    if (ShelfCellService.isIOCell(cellNo)) {
      EventBusService.raise(
        TakingBoxMsg(robot.robotId, robot.taskid(), cmd.taskNo, cellNo, boxNo)
      )
    }

    if (true) {
      val event = BeforeTakingBoxEvent(robot, robot.taskid(), zone.picking.stepId, boxNo, zone.picking.srccellid, cmd)
      EventBusService.raise(event)
      if (event.cancelled) {
        afterDispatchThen_210100_tryTakingBox_log(robot, "WARNING BeforeTakingBoxEvent.cancelled")
        return
      }
    }

    afterDispatchThen_210100_tryTakingBox_log(robot, "cmd=$cmd")
    robot.toSendRcsCmd(cmd)
  }

  /**
   * Scan mode comes from the cell alias for this scene and falls back to 1 when the cell or its
   * alias is missing.
   */
  fun getTakingScanMode(robot: SmartAgv2403, cellid: Long): Int {
    val scene = robot.scenemodel()
    return scene.cellof(cellid)?.aliasname?.let {
      ProjectScanModeService.getTakingMode(scene.sceneid, it)
    } ?: 1
  }

  fun getPuttingScanMode(robot: SmartAgv2403, cellid: Long): Int {
    val scene = robot.scenemodel()
    return scene.cellof(cellid)?.aliasname?.let {
      ProjectScanModeService.getPuttingMode(scene.sceneid, it)
    } ?: 1
  }

  /**
   * A location counts here only when its name starts with "TSJ". Those locations are served by the
   * LifterTake and LifterRelease commands instead of the shelf commands.
   */
  private fun islifterzone(loc: MapLocation): Boolean {
    return Helpers.isTrue(loc.locationName?.startsWith("TSJ"))
  }

  /**
   * Handles the box sitting in slot 0. If the next job at the current picking point is for another
   * box, it stores this box into a cage layer. If the next putting job is for this box, it marks
   * StoreBox and PickBox as succeeded so tryLiftForPutting can proceed.
   */
  fun afterDispatchThen_210200_tryStoreBox(robot: SmartAgv2403) {
    // 是否允许自动提升
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }

    val state = robot.robotstate() ?: return
    // 判断货笼有货
    val stackingBoxList = getStackingBoxList(state.stackingState)
    val controllogs = getControlLogs(robot)
    // The box in slot 0 is the only one this step ever moves.
    if (stackingBoxList.isEmpty() || isEmptyBox(stackingBoxList.first())) {
      afterDispatchThen_210200_tryStoreBox_log(robot, "return stackingBoxList.first.isEmpty")
      return
    }
    val boxcode = stackingBoxList.firstOrNull() ?: return

    val dst = getpickingpoint(robot).point
    if (dst.isEmpty()) {
      afterDispatchThen_210200_tryStoreBox_log(robot, "return dst.isEmpty")
      return
    }
    // 先判断是否是取货
    val info = PickingInfo()
    // Taking is checked first, so a point that is both a taking and a putting shelf is handled as
    // taking.
    if (isTakingPoint(robot, dst, info)) {
      if (info.picking.boxCode != boxcode) {
        // 如果是取货点, 判断下一个取货目标的boxcode
        afterDispatchThen_210200_tryStoreBox_log(robot, "next taking=${info.picking.boxCode}) curr=$boxcode")
        afterDispatchThen_210200_tryStoreBox_toStoreBox(controllogs, boxcode, robot, stackingBoxList)
      }
      else {
        afterDispatchThen_210200_tryStoreBox_log(robot, "expect taking == curr($boxcode), nothing to do")  // 下一个你就是你, 待命即可
      }
    }
    else if (isPuttingPoint(robot, dst, info)) {
      if (info.picking.boxCode != boxcode) {
        // 如果是放货点, 判断下一个放货目标的boxcode
        afterDispatchThen_210200_tryStoreBox_log(robot, "next putting=${info.picking.boxCode} curr=$boxcode")
        afterDispatchThen_210200_tryStoreBox_toStoreBox(controllogs, boxcode, robot, stackingBoxList)
      }
      else {
        afterDispatchThen_210200_tryStoreBox_log(robot, "expect putting == curr($boxcode)")  // 下一个你就是你, 待命即可
        // Both flags are set together, so a logged StoreBox without PickBox (or the reverse) is
        // repaired to both.
        if (!controllogs.succeeded(AgvActionFlag.PickBox, boxcode) || !controllogs.succeeded(AgvActionFlag.StoreBox, boxcode)) {
          controllogs.succeed(AgvActionFlag.StoreBox, boxcode)
          controllogs.succeed(AgvActionFlag.PickBox, boxcode)
        }
      }
    }
  }

  /**
   * 从任务列表中算出要提升到哪个层的最合适的层去
   */
  private fun afterDispatchThen_210200_tryStoreBox_getbestlayerno(
    robot: SmartAgv2403,
    stackingBoxList: BoxCodeList,
    boxcode: String,
  ): Int {
    val pickinglist = BatchPickingTaskStore.listByTaskID(robot.taskid())

    if (pickinglist.isEmpty()) {
      afterDispatchThen_210200_tryStoreBox_log(robot, "return pickingList.isEmpty")
      return -1
    }

    val picking = pickinglist.find { it.boxCode == boxcode } ?: run {
      afterDispatchThen_210200_tryStoreBox_log(robot, "return box not found")
      return -1
    }

    val layerNo = if (picking.layerNo == 0) {
      stackingBoxList.indexOfFirst { it.isEmpty() }
    }
    else {
      picking.layerNo
    }
    if (layerNo < 0 || layerNo >= stackingBoxList.size) {
      afterDispatchThen_210200_tryStoreBox_log(robot, "return invalid layerNo")
      return -1
    }

    return when {
      stackingBoxList[layerNo].isNotEmpty() -> stackingBoxList.indexOfFirst { it.isEmpty() }
      else -> layerNo
    }
  }

  /**
   * Clears the box's StoreBox and PickBox entries first, so tryLiftForPutting waits until the box
   * is brought back to slot 0. It then logs and sends StoreBoxCmd from slot 0 to the chosen layer.
   */
  private fun afterDispatchThen_210200_tryStoreBox_toStoreBox(
    controllogs: ControlLogs,
    box1: String,
    robot: SmartAgv2403,
    stackingBoxList: BoxCodeList,
  ) {

    controllogs.remove(AgvActionFlag.StoreBox, box1)
    controllogs.remove(AgvActionFlag.PickBox, box1)

    val layerno = afterDispatchThen_210200_tryStoreBox_getbestlayerno(robot, stackingBoxList, box1)

    if (layerno < 0) {
      afterDispatchThen_210200_tryStoreBox_log(robot, "return layerno<0")
      return
    }
    val cmd = StoreBoxCmd(box1, 0, layerno, robot.inccmdno())
    afterDispatchThen_210200_tryStoreBox_log(robot, "cmd=$cmd")
    controllogs.put(AgvActionFlag.StoreBox, box1, cmd)
    robot.toSendRcsCmd(cmd)
  }

  /**
   * Brings a box from its cage layer to slot 0 once nothing is left to take and the current
   * picking point is its putting point. Slot 0 must be empty and the location must not be a "TSJ"
   * one.
   */
  fun afterDispatchThen_220100_tryPickingBox(robot: SmartAgv2403) {  // 放货前, 把箱子移到第一格
    // 是否允许自动提升
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }

    val state = robot.robotstate() ?: return

    val stackingBoxList = getStackingBoxList(state.stackingState)

    if (anymoretotake(robot)) {
      afterDispatchThen_220100_tryPickingBox_log(robot, "return more to take")
      return
    }

    val dst = getpickingpoint(robot).point
    val info = PickingInfo()
    if (!isPuttingPoint(robot, dst, info)) {
      afterDispatchThen_220100_tryPickingBox_log(robot, "return !isPuttingPoint")
      return
    }

    val boxNo = info.picking.boxCode ?: return
    // 判断库位，箱子是否在货笼中
    if (stackingBoxList.none { it.equals(boxNo, true) }) {
      afterDispatchThen_220100_tryPickingBox_log(robot, "return not in stack: $boxNo")
      return
    }

    if (islifterzone(info.location)) {
      afterDispatchThen_220100_tryPickingBox_log(robot, "return islifterzone")
      return
    }

    // 判断第一格位置是否为空
    if (stackingBoxList.first().isNotEmpty()) {
      afterDispatchThen_220100_tryPickingBox_log(robot, "return stackingBoxList.first.isNotEmpty")
      return
    }

    // indexOf compares exactly, while the check above ignores case, so a box stored in a different
    // case stops here with -1.
    val layerNo = stackingBoxList.indexOf(boxNo)

    if (layerNo < 0) {
      afterDispatchThen_220100_tryPickingBox_log(robot, "box=${boxNo}, return layerNo < 0")
      return
    }

    if (layerNo == 0) {
      afterDispatchThen_220100_tryPickingBox_log(robot, "box=${boxNo}, return layerNo == 0")
      return
    }

    // The command is sent without a control-log entry; PickBox is marked succeeded by tryStoreBox
    // once the box is in slot 0.
    val cmd = PickBoxCmd(boxNo, 0, layerNo, robot.inccmdno())
    afterDispatchThen_220100_tryPickingBox_log(robot, "cmd=$cmd")
    robot.toSendRcsCmd(cmd)
  }

  /**
   * Created on first use with the robot and task ids. A task change clears the items in place, so
   * flags from an earlier task never count.
   */
  fun getControlLogs(robot: SmartAgv2403): ControlLogs {
    return robot.require(keyofcontrollogs) { ControlLogs(robot.robotId, robot.taskid()) }.apply {
      if (taskid != robot.taskid()) {
        taskid = robot.taskid()
        items.clear()
      }
    }
  }

  val keyofcontrollogs = "${javaClass.simpleName}.controllogs".lowercase()

  /**
   * Sends ReleaseBoxCmd for the box in slot 0 when the robot stands at that box's destination
   * shelf. The shelf's downflag selects the falling release mode over the normal one. Cancellation
   * points and the disabled-cell check match tryTakingBox, but the PuttingBoxMsg goes out only
   * after BeforePuttingBoxEvent passes.
   */
  fun afterDispatchThen_230100_tryPuttingBox(robot: SmartAgv2403) {  // 放货
    // 是否允许自动行驶
    if (!robot.isReadyForChas(TaskModelCode.batchpicking)) {
      return
    }
    // 是否允许自动提升
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }

    val state = robot.robotstate() ?: return
    val pos = robot.pos() ?: return

    val stackingBoxList = getStackingBoxList(state.stackingState)
    if (stackingBoxList.isEmpty() || stackingBoxList.first().isEmpty()) {
      afterDispatchThen_230100_tryPuttingBox_log(robot, "return stackingBoxList.first.isEmpty")
      return
    }

    val boxCode = stackingBoxList.first()

    val info = PickingInfo()
    // Passing slot 0's box limits the match to that box's own job.
    if (!isPuttingPoint(robot, pos, info, boxCode)) {
      afterDispatchThen_230100_tryPuttingBox_log(robot, "return !isPuttingPoint")
      return
    }

    if (islifterzone(info.location)) {
      afterDispatchThen_230100_tryPuttingBox_log(robot, "return islifterzone")
      return
    }

    // 获取货架信息
    val cellNo = getCellNo(info.picking.dstLocId, info.picking.dstHeight)

    if (cellNo == null) {
      afterDispatchThen_230100_tryPuttingBox_log(robot, "return cell not found")
      return
    }

    // Raises the arrival event only when savetasklog accepts the entry for this location, as when
    // taking.
    if (ShelfCellService.isIOCell(cellNo)) {
      val logGotoShelf = "${BatchPickingChasArriveEvent::class.java.simpleName} ${info.location.locationId}"
      if (robot.savetasklog(logGotoShelf)) {
        EventBusService.raise(
          BatchPickingChasArriveEvent(robot.robotId, info.picking.taskId, info.location.locationId)
        )
      }
    }

    val task = robot.task()
    val beforePuttingEvent = BeforeBatchPuttingEvent(robot, task, info.picking, false)
    EventBusService.raise(beforePuttingEvent)
    if (beforePuttingEvent.cancelled) {
      afterDispatchThen_230100_tryPuttingBox_log(robot, "return BeforeBatchPuttingEvent.cancelled")
      return
    }
    val e = QueryAngleAdjustEvent(robot, pos)
    EventBusService.raise(e)
    if (e.cancelled) {
      afterDispatchThen_230100_tryPuttingBox_log(robot, "return QueryAngleAdjustEvent.cancelled")
      return
    }

    if (ShelfCellService.isDisabled(cellNo)) {
      afterDispatchThen_230100_tryPuttingBox_log(robot, "return cell $cellNo disabled")
      return
    }

    val boxNo = info.picking.boxCode ?: return
    if (boxCode != boxNo) {
      afterDispatchThen_230100_tryPuttingBox_log(robot, "return boxCode != boxNo")
      return
    }

    val cmd = ReleaseBoxCmd(
      info.location.posX,
      info.location.posY,
      info.picking.dstHeight,
      info.shelf.direction.toInt(),
      boxCode,
      0,
      getPuttingScanMode(robot, info.picking.dstcellid),
      if (info.shelf.downflag) BoxReleaseModes.FALLING.code else BoxReleaseModes.NORMAL.code,
      cmdno = robot.inccmdno(),
    )

    if (true) {
      val event = BeforePuttingBoxEvent(robot, robot.taskid(), info.picking.stepId, boxCode, info.picking.dstcellid, cmd)
      EventBusService.raise(event)
      if (event.cancelled) {
        afterDispatchThen_230100_tryPuttingBox_log(robot,
          "WARNING BeforePuttingBoxEvent.cancelled")
        return
      }
    }

    if (ShelfCellService.isIOCell(cellNo)) {
      EventBusService.raise(
        PuttingBoxMsg(robot.robotId, robot.taskid(), cmd.taskNo, cellNo, boxCode)
      )
    }


    afterDispatchThen_230100_tryPuttingBox_log(robot, "cmd=$cmd")
    robot.toSendRcsCmd(cmd)
  }

  /**
   * At a "TSJ" taking location with slot 0 empty, it asks the lifter to hand over every pending
   * box whose source is this location, sorted by code, in one LifterTakeCmd.
   */
  fun afterDispatchThen_240100_tryDemoLifterTake(robot: SmartAgv2403) {
    // 是否允许自动行驶
    if (!robot.isReadyForChas(TaskModelCode.batchpicking)) {
      return
    }
    // 是否允许自动提升
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }

    val state = robot.robotstate() ?: run {
      afterDispatchThen_240100_tryDemoLifterTake_log(robot, "return state null")
      return
    }
    val pos = robot.pos() ?: run {
      afterDispatchThen_240100_tryDemoLifterTake_log(robot, "return pos null")
      return
    }

    // 判断货笼是否有货，有货不处理
    val stackingBoxList = getStackingBoxList(state.stackingState)
    if (!isEmptyBox(stackingBoxList.first())) {
      afterDispatchThen_240100_tryDemoLifterTake_log(robot, "return stackingBoxList.first.isNotEmpty")
      return
    }

    val zone = PickingInfo()
    if (!isTakingPoint(robot, pos, zone)) {
      afterDispatchThen_240100_tryDemoLifterTake_log(robot, "return !isTakingPoint")
      return
    }

    // 是否在提升机区域
    if (!islifterzone(zone.location)) {
      afterDispatchThen_240100_tryDemoLifterTake_log(robot, "return !islifterzone")
      return
    }
    // 是否有可取的箱
    val pickinglist = BatchPickingTaskStore.listByTaskID(robot.taskid())

    // Collects all boxes of this location, not only the picking that isTakingPoint chose.
    val boxlist = pickinglist.filter { it.srcLocId == zone.location.locationId }
      .filter { !hasTakenBox(robot, it.boxCode) }
    if (boxlist.isEmpty()) {
      afterDispatchThen_240100_tryDemoLifterTake_log(robot, "return boxlist.isEmpty")
      return
    }
    // 提升
    val cmd = LifterTakeCmd(
      zone.location.locationId,
      zone.location.posX,
      zone.location.posY,
      zone.shelf.direction.toInt(),
      boxlist.mapNotNull { it.boxCode }.sorted(),
      robot.inccmdno(),
    )


    afterDispatchThen_240100_tryDemoLifterTake_log(robot, "cmd=$cmd")
    robot.toSendRcsCmd(cmd)
  }

  /**
   * At a "TSJ" putting location, it releases every cage box that has a putting job here and is not
   * yet put, in one LifterReleaseCmd.
   */
  fun afterDispatchThen_240200_tryDemoLifterPut(robot: SmartAgv2403) {  // 放货
    // 是否允许自动行驶
    if (!robot.isReadyForChas(TaskModelCode.batchpicking)) {
      return
    }
    // 是否允许自动提升
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }

    val state = robot.robotstate() ?: run {
      afterDispatchThen_240200_tryDemoLifterPut_log(robot, "return state null")
      return
    }
    val pos = robot.pos() ?: run {
      afterDispatchThen_240200_tryDemoLifterPut_log(robot, "return pos null")
      return
    }

    val stacklist = getStackingBoxList(state.stackingState)
    if (stacklist.any { it.isNotEmpty() }) {
      val info = PickingInfo()
      // Each call of isPuttingPoint overwrites info, so the location checked below is the one of
      // the last cage entry tested.
      val boxlist = stacklist
        .filter { isPuttingPoint(robot, pos, info, it) }
        .filter { !hasPuttedBox(robot, it) }
      if (boxlist.isEmpty()) {
        afterDispatchThen_240200_tryDemoLifterPut_log(robot, "return !isPuttingPoint")
        return
      }

      // 是否在提升机区域
      if (!islifterzone(info.location)) {
        afterDispatchThen_240200_tryDemoLifterPut_log(robot, "return !islifterzone")
        return
      }

      val cmd = LifterReleaseCmd(
        info.location.posX,
        info.location.posY,
        info.shelf.direction.toInt(),
        boxlist,
        robot.inccmdno(),
      )
      afterDispatchThen_240200_tryDemoLifterPut_log(robot, "cmd=$cmd")
      robot.toSendRcsCmd(cmd)
    } else {
      afterDispatchThen_240200_tryDemoLifterPut_log(robot, "return stacklist.isEmpty")
      return
    }
  }

  /**
   * Context key made from this object's name and the CellIOLogs class name.
   */
  fun keyOfCellIOLogs() = "${javaClass.simpleName}.${CellIOLogs::class.java.simpleName}"

  /**
   * Unlike the other task-scoped beans, a stale CellIOLogs is replaced with a new object stored
   * under the same key instead of being cleared in place.
   */
  fun getCellIOLogs(robot: SmartAgv2403): CellIOLogs {
    return robot.require(keyOfCellIOLogs()) {
      CellIOLogs(robot.taskid())
    }.run {
      if (taskid == robot.taskid()) {
        this
      } else {
        CellIOLogs(robot.taskid()).also {
          robot.setcontextbean(keyOfCellIOLogs(), it)
        }
      }
    }
  }

  /**
   * Saves take and put times for boxes not yet recorded in CellIOLogs, in one batch. Boxes are
   * appended to the logs only after the save succeeds, so a failed save is retried on the next
   * call.
   */
  fun afterDispatchThen_280100_toSaveIOState(robot: SmartAgv2403) {
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }
    val picklist = BatchPickingTaskStore.listByTaskID(robot.taskid())
    val logs = getCellIOLogs(robot)
    val sceneid = robot.info.sceneId
    val robotid = robot.robotId

    // A box already put also counts as taken, so one pass can report the same box in both lists.
    val takenlist = picklist
      .filter { hasTakenBox(robot, it.boxCode) }
      .filter { !logs.contains(it.boxCode, AgvActionFlag.TakeBox) }
    val puttedlist = picklist
      .filter { hasPuttedBox(robot, it.boxCode) }
      .filter { !logs.contains(it.boxCode, AgvActionFlag.PutBox) }
    if (takenlist.isEmpty() && puttedlist.isEmpty()) {
      return
    }

    val tl = takenlist.map { picking ->
      CellIOStateEntity().also {
        it.cellid = picking.srccellid
        it.sceneid = sceneid
        it.pickerid = robotid
        it.picktime = LocalDateTime.now()
      }
    }
    val pl = puttedlist.map { picking ->
      CellIOStateEntity().also {
        it.cellid = picking.srccellid
        it.sceneid = sceneid
        it.shipperid = robotid
        it.shiptime = LocalDateTime.now()
      }
    }

    // runCatching keeps a database failure from escaping; it is only logged with five stack
    // frames.
    val r = runCatching {
      CellIOStateService.batchSaveCellIOState(tl, pl)
    }

    if (r.isSuccess) {
      takenlist.forEach { picking ->
        logs.append(picking.boxCode, AgvActionFlag.TakeBox)
        afterDispatchThen_280100_toSaveIOState_log(robot, "taken ${picking.boxCode}")
      }
      puttedlist.forEach { picking ->
        logs.append(picking.boxCode, AgvActionFlag.PutBox)
        afterDispatchThen_280100_toSaveIOState_log(robot, "putted ${picking.boxCode}")
      }
    } else {
      r.exceptionOrNull()?.let {
        afterDispatchThen_280100_toSaveIOState_log(robot, "WARNING ${it.message}")
        afterDispatchThen_280100_toSaveIOState_log(robot, it.stackTrace.take(5))
      }
    }
  }

  /**
   * Ends the task once every box is both taken and put. The end log must be saved before
   * BatchPickingTaskDoneMsg and afterTaskDone are raised, so a failed save lets a later pass try
   * again. An empty picking list passes both checks.
   */
  fun afterDispatchThen_290100_tryEndTask(robot: SmartAgv2403) {
    // 是否允许自动行驶
    if (!robot.isReadyForChas(TaskModelCode.batchpicking)) {
      return
    }
    // 是否允许自动提升
    if (!robot.isReadyForLift(TaskModelCode.batchpicking)) {
      return
    }
    if (!allboxtaken(robot) || !allboxreleased(robot)) {
      afterDispatchThen_290100_tryEndTask_log(robot, "return !all.done")
      return
    }
    val endlog = robot.gentaskendlog(true)
    if (robot.savetasklog(endlog)) {
      EventBusService.raise(BatchPickingTaskDoneMsg(robot.taskid()))
      afterDispatchThen_290100_tryEndTask_log(robot, "task done, taskid=${robot.taskid()}")
      robot.raise("afterTaskDone")
    } else {
      afterDispatchThen_290100_tryEndTask_log(robot, "return !saving endlog")
    }
  }

  private fun allboxtaken(robot: SmartAgv2403): Boolean {
    val pickinglist = BatchPickingTaskStore.listByTaskID(robot.taskid())
    return pickinglist.all { hasTakenBox(robot, it.boxCode) }
  }

  private fun allboxreleased(robot: SmartAgv2403): Boolean {
    val pickinglist = BatchPickingTaskStore.listByTaskID(robot.taskid())
    return pickinglist.all { hasPuttedBox(robot, it.boxCode) }
  }

  /**
   * These helpers send each step's messages to info under a short label, such as
   * TryBatchPickingMove for the 200100 step.
   */
  private fun getNearestTakingPoint_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "getNearestTakingPoint", msg)
  }

  private fun sortTakingPoints_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "sortTakingPoints", msg)
  }

  private fun sortPuttingPoints_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "sortPuttingPoints", msg)
  }

  private fun getRealDistance_log(robotid: Long, msg: Any?) {
    info(robotid, "getRealDistance", msg)
  }

  /**
   * Shares the getRealDistance label with the VMapPoint overload's logger, so both overloads log
   * under one name.
   */
  private fun getRealDistance_log2(robotid: Long, msg: Any?) {
    info(robotid, "getRealDistance", msg)
  }

  private fun getNearestPuttingPoint_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "getNearestPuttingPoint", msg)
  }

  private fun hasTakenBox_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "hasTakenBox", msg)
  }

  private fun hasPuttedBox_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "hasPuttedBox", msg)
  }

  private fun afterDispatchThen_200100_TryBatchPickingMove_log(
    robot: SmartAgv2403,
    msg: Any?,
  ) {
    info(robot.robotId, "TryBatchPickingMove", msg)
  }

  private fun getNextWorkingPoint_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "getNextWorkingPoint", msg)
  }

  private fun afterDispatchThen_200110_TryLiftForTaking_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "TryLiftForTaking", msg)
  }

  private fun afterDispatchThen_200120_TryLiftForPutting_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "TryLiftForPutting", msg)
  }

  private fun afterDispatchThen_210100_tryTakingBox_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "tryTakingBox", msg)
  }

  private fun afterDispatchThen_210200_tryStoreBox_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "tryStoreBox", msg)
  }

  private fun afterDispatchThen_220100_tryPickingBox_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "tryPickingBox", msg)
  }

  private fun afterDispatchThen_230100_tryPuttingBox_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "tryPuttingBox", msg)
  }

  private fun afterDispatchThen_240100_tryDemoLifterTake_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "tryDemoLifterTake", msg)
  }

  private fun afterDispatchThen_240200_tryDemoLifterPut_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "tryDemoLifterPut", msg)
  }

  private fun afterDispatchThen_280100_toSaveIOState_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "toSaveIOState", msg)
  }

  private fun afterDispatchThen_290100_tryEndTask_log(robot: SmartAgv2403, msg: Any?) {
    info(robot.robotId, "tryEndTask", msg)
  }
}
