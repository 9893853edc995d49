package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.alertcenter.planning.RCSCellNotFoundEvent
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.BeforeApplyRule41Event
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetWhenTaskBoundEvent
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.galsatec.agvserver.server.staticrules.rules.Rule41LDOutboundMerge
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import kotlin.math.min

/**
 * Singleton Runnable; its state is the per-bill box-list cache, shared by every robot.
 */
object IOSwapOrderExecutor : Runnable {

  /**
   * 按单据缓存的箱子列表
   */
  private val boxlistcache: Cache<Long, List<IOSwapBox>> = CacheBuilder.newBuilder()
    .build<Long, List<IOSwapBox>>()

  /**
   * Counts boxes still to be put: skips boxes Rule39 is adjusting and boxes whose PutBox already
   * succeeded per the control logs.
   */
  fun countPuttableBoxes(robot: SmartAgv2403): Int {
    val oldboxlist = getBoxList(robot)
    val controllogs = getControlLogs(robot)
    return oldboxlist.count {
      !Rule39WaitToMergeLaterBills.isAdjustingBox(robot, it) &&
          controllogs.succeeded(AgvActionFlag.PutBox, it.boxid()).not()
    }
  }

  /**
   * Checks in order, each failing fast: current task bizflag and its boxes, robot inside rule
   * area, then bill state (completed, same scene, pool, zone, waiting, unbound or bound to this
   * robot, allowed), optional bizflag, position conditions, and finally capacity.
   */
  fun isOutboundMergable(
    robot: SmartAgv2403,
    rule: Rule41LDOutboundMerge.RuleItem,
    bill: TaskInfo
  ): Boolean {
    val sceneid = robot.info.sceneId
    val task = robot.task()
    val scene = robot.scenemodel()
    val pos = robot.pos() ?: return false

    if (rule.curbizlist.isNotEmpty()) {  //当前任务必须符合要求
      if (rule.curbizlist.contains(task.bizflag).not())
        return false
      val bl = getBoxList(robot)
      // Any box on the robot with a bizflag outside curbizlist blocks merging, even when the
      // task's own bizflag matches.
      bl.firstOrNull { rule.curbizlist.contains(it.bizflag).not() }?.let { box ->
        return false
      }
    }

    if (rule.area.covers(x = pos.x, y = pos.y).not())
      return false

    if (bill.completed().not())
      return false

    if (bill.sceneId != sceneid)
      return false

    if (bill.poolid != task.poolid)
      return false

    if (bill.zoneid != task.zoneid)
      return false

    if (bill.statusId != TaskStatus.waiting.code)
      return false

    if (bill.robotId != 0L && bill.robotId != robot.robotId)
      return false

    if (bill.allowed(robot.robotId).not())
      return false

    if (rule.optbizlist.isNotEmpty() && rule.optbizlist.contains(bill.bizflag).not()) {
      return false
    }

    if (rule.condlist.isNotEmpty()) {
      val optboxlist = loadCachedBoxList(bill.taskId)
      // A box whose source or destination point is missing from the scene rejects the whole bill.
      optboxlist.forEach { box ->
        val src = scene.pointOf(box.srcpointid) ?: return false
        val dst = scene.pointOf(box.dstpointid) ?: return false
        val denied = rule.condlist.any {
          if (it.srcflag
            && it.denied(curx = pos.x, cury = pos.y, srcx = src.x, srcy = src.y)
          ) {
            return@any true
          }
          // The dst check is only reached when the src check did not deny; both pass the point as
          // srcx/srcy.
          return@any it.dstflag
              && it.denied(curx = pos.x, cury = pos.y, srcx = dst.x, srcy = dst.y)
        }

        if (denied)
          return false
      }
    }

    val oldboxlist = getBoxList(robot)
    val controllogs = getControlLogs(robot)
    val oldputtablesize = oldboxlist.count {
      !Rule39WaitToMergeLaterBills.isAdjustingBox(robot, it) &&
          controllogs.succeeded(AgvActionFlag.PutBox, it.boxid()).not()
    }
    val newboxlist = loadCachedBoxList(bill.taskId)

    val usable_layer: Int = effectiveMaxLayer(robot)
    // A positive max_merge_count caps the usable layers; zero or negative means no extra cap.
    // Example: 3 puttable plus 2 new is 5, so with 6 layers and max_merge_count 4 the limit is 4
    // and the bill is rejected.
    val effective_max_layer: Int = if (rule.max_merge_count > 0) {
      min(rule.max_merge_count, usable_layer)
    } else {
      usable_layer
    }

    if (oldputtablesize + newboxlist.size > effective_max_layer) {
      return false.also { isOutboundMergable_log(robot, "return ${oldputtablesize} + ${newboxlist.size} > effective_max_layer(${effective_max_layer})") }
    }

    return true
  }

  /**
   * Tries to merge one waiting outbound bill into the robot's current task before a target is
   * chosen; on success the event is cancelled so target selection is skipped.
   */
  fun beforeSelectTargetThen_200_tryMergeLDOutboundBills(event: IOSwapBeforeSelectTargetEvent) {
    if (event.cancelled) {
      return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return event.cancelled")
    }

    val robot = event.robot
    val task = robot.task()
    val pos = robot.pos() ?: return

    val oldboxlist = getBoxList(robot)
    beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "oldboxlist=${oldboxlist.map { it.boxcode }}")

    val beforeRule41EVent = BeforeApplyRule41Event(robot = robot, boxlist = oldboxlist)
    EventBusService.raise(beforeRule41EVent)
    // Listeners of BeforeApplyRule41Event may veto the merge attempt.
    if (beforeRule41EVent.cancelled) {
      return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return beforeRule41EVent.cancelled: ${beforeRule41EVent.reason}")
    }

    // The blacklist object is mutated below, so bills rejected for duplicates or overflow are
    // skipped on later attempts.
    val blacklist = getBlackOutboundBills(robot).bills
    val oldputtablesize = countPuttableBoxes(robot)
    if (oldputtablesize >= effectiveMaxLayer(robot)) {
      return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return oldputtablesize=${oldputtablesize}")
    }

    beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "blacklist=${blacklist} oldputtablesize=${oldputtablesize}")

    val rulelist = Rule41LDOutboundMerge.cachedlist.bysceneid(robot.info.sceneId)
    for (config in rulelist) {
      for (rule in config.rulelist) {
        if (rule.area.covers(x = pos.x, y = pos.y).not())
          continue

        val newbill = TaskInfoService.filter {
          if (it.poolid != task.poolid) return@filter false

          // 候选任务必须在当前机器人的允许配置中
          if (robot.info.config.allowed(it.modelCode, it.tasknum).not()) {
            return@filter false
          }

          // 跳过黑名单中的任务
          if (blacklist.contains(it.taskId)) {
            return@filter false
          }

          if (it.zoneid != task.zoneid) {
            return@filter false
          }

          // Only the first RCS_BILL_BATCH_SIZE matches are ranked, so bills past the batch are
          // never considered in this pass.
          true
        }.take(RCSEnv.RCS_BILL_BATCH_SIZE)
          .sortedWith(
            compareBy<TaskInfo> { rule.optbizlist.indexOf(it.bizflag) }
              .thenBy { getDistance2OutboundBill(robot, pos, it) }
              .thenBy { rule.curbizlist.indexOf(it.bizflag) }
          ).filter {
            isOutboundMergable(
              robot = robot,
              rule = rule,
              bill = it
            )
          }.minWithOrNull(
            compareBy<TaskInfo> { it.bizflag }.thenBy { it.taskId }
          )

        if (newbill == null)
          continue

        val newboxlist = loadCachedBoxList(newbill.taskId)

        // A box code already on the robot means the bills overlap; the bill is blacklisted and the
        // whole attempt ends rather than trying the next rule.
        val duplicated = newboxlist.any { nb -> oldboxlist.any { ob -> ob.boxcode == nb.boxcode } }
        if (duplicated) {
          blacklist.add(newbill.taskId)
          return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return duplicated boxcode when merging ${newbill.taskId}")
        }

        beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "newbill=${newbill.taskId} newboxlist=${newboxlist.map { it.boxcode }}")

        // Here boxes Rule39 is adjusting are left out of the new count, unlike isOutboundMergable,
        // which counts every new box.
        val totalboxcount = newboxlist.count{ Rule39WaitToMergeLaterBills.isAdjustingBox(robot, it).not() } + oldputtablesize
        val usable_layer: Int = effectiveMaxLayer(robot)
        val effective_max_layer: Int = if (rule.max_merge_count > 0) {
          min(rule.max_merge_count, usable_layer)
        } else {
          usable_layer
        }

        if (totalboxcount > effective_max_layer) {
          blacklist.add(newbill.taskId)
          return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "return overflow when merging ${newbill.taskId}")
        }

        // Merge errors are logged and end the attempt; the task status and box list change only
        // after mergeLaterBill returns true.
        runCatching {
          val merged = IOSwapDataService.instance().mergeLaterBill(
            robotid = robot.robotId,
            taskId = task.taskId,
            mergedTaskId = newbill.taskId
          )
          if (merged) {
            TaskInfoService.updateinmem(newbill.taskId) {
              // The merged bill is marked completed in memory only, so it no longer passes the
              // waiting check.
              it.statusId = TaskStatus.completed.code
            }
            toAppendNewBoxList(robot, newboxlist)
            event.cancelled = true
            return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "ok merged ${newbill.taskId}")
          } else {
            return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "WARNING failed IOSwapDataService.mergeLaterBill ${newbill.taskId}")
          }
        }.onFailure { e ->
          return beforeSelectTargetThen_200_tryMergeLDOutboundBills_log(event, "WARNING ${e.stackTraceToString()}")
        }
      }
    }
  }

  fun getDistance2OutboundBill(
    robot: SmartAgv2403,
    pos: PointModel,
    bill: TaskInfo
  ): Double {
    val scene = robot.scenemodel()
    val bl = loadCachedBoxList(bill.taskId)
    // An empty box list or an unknown source point yields gInvalidDistance for that bill or box.
    if (bl.isEmpty()) return SceneModel.gInvalidDistance
    val distances = bl.map { box ->
      val srcpos = scene.pointOf(box.srcpointid) ?: return@map SceneModel.gInvalidDistance
      scene.getMapDistance(pos, srcpos, robot.info.canSideMove())
    }
    return distances.minOrNull() ?: SceneModel.gInvalidDistance
  }

  /**
   * Loads once per bill id and caches with no expiry or size bound, so later changes to a bill's
   * boxes in the data service are not seen here.
   */
  fun loadCachedBoxList(billid: Long): List<IOSwapBox> {
    val ifPresent = boxlistcache.getIfPresent(billid)
    if (ifPresent != null)
      return ifPresent

    return IOSwapDataService.instance().loadboxlist(billid).also { boxlistcache.put(billid, it) }
  }

  fun handleAfterTaskBindingEvent(e: AfterTaskBindingEvent) {
    // Raised for every binding; target reselection happens only for ioswap tasks.
    EventBusService.raise(IOSwapBeforeSelectTargetWhenTaskBoundEvent(e.robot))

    if (e.taskinfo.modelCode == TaskModelCode.ioswap.code) {
      handleAfterTaskBindingEvent_log(e, "doSelectTarget for ${e.taskinfo.taskId}")

      //从这里重新分析下一个目标
      doSelectTarget(e.robot)
    }
  }

  /**
   * Raises RCSCellNotFoundEvent carrying "cellid,cellalias" whenever the scene cannot resolve the
   * cell.
   */
  fun cellof(robotid: Long, scene: SceneModel, cellid: Long, cellalias: String?): CellInfo? {
    return scene.cellof(cellid, cellalias) ?: run {
      EventBusService.raise(RCSCellNotFoundEvent(robotid, arrayOf(cellid, cellalias).joinToString(",")))
      return null
    }
  }

}
