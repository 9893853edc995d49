package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.event.AfterFailedLockingCirclePointEvent
import com.galsatec.agvserver.server.event.BeforeChasRotateEvent
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.collision.BlockerSet
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.common.strings.DoubleExtension.format

// 智能AGV2403
class SmartAgv2403(
  @Volatile
  private var info:       RobotInfo,
  private val robotId:    Long,
  private var mCollisionManager: ICollisionManager,
  private val blockerset: BlockerSet,
  ): Runnable {


  companion object {
    val gDefaultZone = CollisionLayers.DefaultLayer.no

  }



  fun afterLoopStartThen_130300_tryChasRotate() {
    if (isDisposed()) {
      afterLoopStartThen_130300_tryChasRotate_log(
        "return disposed")
      return
    }

    FunctionTracker.begin(this, "afterLoopStartThen_130300_TryChasRotate", 2778) {
      if (!isChasIdle()) return
      if (nextPassingPoint.isEmpty()) return
      if (nextPassingPath.isEmpty()) return
      if (info.sceneId <= 0) return
      if (scenepaused()) {
        afterLoopStartThen_130300_tryChasRotate_log(
          "return scene paused")
        return
      }
      if(istaskbroken()) {
        afterLoopStartThen_130300_tryChasRotate_log(
          "return task broken")
        return
      }
      val state = robotstate ?: return

      val scene = scenemodel()
      val pos = pos() ?: return

      // Rotation happens only before leaving the current point, not once the robot is already on
      // the next passing point.
      if (pos.pointId == nextPassingPoint.pointId) return

      if (pos.navigationFlag != nextPassingPoint.navigationFlag) {
        afterLoopStartThen_130300_tryChasRotate_log(
          "return navigation changed")
        return
      }

      // Any exception in the angle calculation or in sending the rotation is caught and logged
      // here, so a failure never escapes the tracker block.
      kotlin.runCatching {
        val pathanglef = PointHelper.normalize_degree_0to360(nextPassingPath.comingAngle())
        val pathangleb = PointHelper.normalize_degree_0to360(pathanglef + 180)
        val chasangle = PointHelper.normalize_degree_0to360(state.chasOrientation)
        var fw = nextPassingPath.isForwardAble()
        var bw = nextPassingPath.isBackwardAble()
        var side = nextPassingPath.isSideAble() && this.info.canSideMove()
        // A direction the path does not allow gets 360, which is larger than any real difference,
        // so it can never be picked below.
        val deltaanglef = if(fw) absdeltaangle(pathanglef, chasangle) else 360.0
        val deltaangleb = if(bw) absdeltaangle(pathangleb, chasangle) else 360.0

        afterLoopStartThen_130300_tryChasRotate_log(
          "pathanglef=${pathanglef}, pathanbleb=${pathangleb}, chasangle=${chasangle}, fw=${fw}, bw=${bw}, side=${side}, deltaanglef=${deltaanglef}, deltaangleb=${deltaangleb}")

        // Side movement takes priority over forward and backward: the target is whichever of path
        // angle +90 or -90 is closer to the chassis. For example, path 0 and chassis 80 give d1=10
        // and d2=170, so the target is 90.
        val dstangle = if(side) {
          val d1 = absdeltaangle(pathanglef + 90, chasangle)
          val d2 = absdeltaangle(pathanglef - 90, chasangle)
          // No rotation is needed when the chassis already lies within the scene's allowed angle
          // miss of the chosen direction.
          if (Math.min(d1, d2) <= scene.info.maxAngleMiss) return
          afterLoopStartThen_130300_tryChasRotate_log(
            "side, path=${pathanglef}, chas=${chasangle}, d1=${d1}, d2=${d2}")
          if (d1 <= d2)
            PointHelper.normalize_degree_180(pathanglef + 90)
          else
            PointHelper.normalize_degree_180(pathanglef - 90)
        } else if(deltaanglef < 360 && deltaanglef <= deltaangleb) {
          if (deltaanglef <= scene.info.maxAngleMiss) return
          afterLoopStartThen_130300_tryChasRotate_log(
            "forward, path=${pathanglef}, chas=${chasangle}")
          PointHelper.normalize_degree_180(pathanglef)
        } else if(deltaangleb < 360 && deltaangleb <= deltaanglef) {
          if (deltaangleb <= scene.info.maxAngleMiss) return
          afterLoopStartThen_130300_tryChasRotate_log(
            "backward, path=${pathangleb}, chas=${chasangle}")
          PointHelper.normalize_degree_180(pathangleb)
        } else {
          afterLoopStartThen_130300_tryChasRotate_log(
            "return invalid path ${nextPassingPath.pointList.map { p-> p.pointId }}")
          return
        }
        // The rotate flag is checked only after a target angle exists, so the direction choice is
        // still logged at points where rotation is not allowed.
        if (!pos.rotateFlag) {
          afterLoopStartThen_130300_tryChasRotate_log(
            "return pos.rotateFlag false")
          return
        }
        // This only logs rotation on a one-way road; it does not block it.
        if (pos.leavingPathList.size == 1 || nextPassingPoint.comingPathList.size == 1) {
          afterLoopStartThen_130300_tryChasRotate_log(
            "rotate on oneway road")
        }
        tryRotateNow(dstangle)
      }.onFailure {
        afterLoopStartThen_130300_tryChasRotate_log(
          it.message
        )
        afterLoopStartThen_130300_tryChasRotate_log(
          it.stackTraceToString()
        )
      }
    }

  }

  /**
   * 尝试车体转到目标角
   */
  fun tryRotateNow(angle: Double) {
    val pos = pos() ?: run {
      tryRotateNow_log(
        "return pos null")
      return
    }

    val state = robotstate() ?: run {
      tryRotateNow_log(
        "return state null")
      return
    }


    // A stale state means the chassis angle may be out of date, so rotating from it could
    // overshoot.
    if (!isStateUpToDate()) {
      tryRotateNow_log(
        "return !state.uptodate")
      return
    }
    val event = BeforeChasRotateEvent(this, pos, angle, robotstate.isStackEmpty())
    EventBusService.raise(event)
    // Listeners may cancel the rotation; withTray from the same event is later passed to the
    // command.
    if (event.cancelled) {
      tryRotateNow_log(
        "return BeforeChasRotateEvent.cancelled")
      return
    }

    //防碰锁
    val radius = info.minradius()
    val shape = mCollisionManager.createCircleShape(state.posX, state.posY, radius)
    val shapekey = "circle(${state.posX.format(3)}, ${state.posY.format(3)}, ${radius.format(3)})"
    // The circle lock is keyed by position and radius rounded to three decimals, so a repeat call
    // at the same spot reuses the held lock instead of locking again.
    if (mCollisionManager.lockingkey(robotId, gDefaultZone) != shapekey) {
      if (!mCollisionManager.lock(robotId, gDefaultZone, shapekey, shape)) {
        val blockers = collisiongetblockers(shape)
        // Blockers are recorded on failure and cleared on success, so the set reflects only the
        // last locking attempt.
        blockerset.update(blockers)
        EventBusService.raise(AfterFailedLockingCirclePointEvent(this, pos, shapekey, shape, blockers))
        tryRotateNow_log(
          "return failed locking ${shapekey}")
        return
      } else blockerset.clear()
    }

    // The angle is normalized again here because tryRotateNow is public and may receive any angle.
    val cmd = ChasRotateCmd(
      event.withTray,
      PointHelper.normalize_degree_180(angle),
      if(pos.radaron()) 1 else 0,
      inccmdno())

    tryRotateNow_log(
      "cmd=$cmd")

    toSendRcsCmd(cmd)
  }

  private fun absdeltaangle(angle1: Double, angle2: Double): Double {
    return PointHelper.absdeltaangle(angle1, angle2)
  }

  fun scenepaused(): Boolean {
    return scenemodel().info.pauseFlag
  }

  fun afterLoopStartThen_130400_tryChasMove() {
    tryChasMove()
  }

}
