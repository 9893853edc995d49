package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.agvcell.BeforeMovingToWorkingTargetEvent
import com.galsatec.agvserver.server.alertcenter.planning.AgvPoseInvalidHelper
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.strings.DoubleExtension
import kotlin.math.abs

object IOSwapOrderExecutor : Runnable {

    /**
     * Picks one adjustment move for a dual-depth shelf, checked in priority order: put back an
     * outer box after taking or putting its inner box (1.x), then take an outer box first so the
     * inner one becomes reachable (2.x). Returns null when nothing applies or the stack list is
     * unknown.
     */
    fun firstInsideAdjustAction(
        robot: SmartAgv2403, scene: SceneModel, pos: PointModel, boxlist: List<IOSwapBox>
    ): IOSwapAction? {
        val state = robot.robotstate()
        val stacklist = state?.stacklist()
        if (stacklist == null) {
            firstInsideAdjustAction_log(robot, "WARNING stack list null")
            return null
        }

        // Only boxes now carried on the robot that are not yet done take part in the put-back
        // checks; stack codes with no matching box are dropped.
        val chasboxlist = stacklist.mapNotNull { b ->
            boxlist.find { box -> IOBoxStatus.notdone(box.statusflag) && box.boxcode == b }
        }
        val controllogs = getControlLogs(robot)

        val outerbox = chasboxlist.find { box -> isInsideAdjustOuterBox(box, boxlist) }
        if (outerbox != null) {
            // An outer box carried as part of an inside adjust goes back once its inner box has
            // been taken but not yet put down, unless the inner box is meant to return to that
            // same slot.
            val innerbox = chasboxlist.find { box ->
                shouldImmediatePutBackOuterAfterTakingInner(outerbox, box)
                //此box有取箱
                && controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())
                //此box无放箱
                && !controllogs.succeeded(AgvActionFlag.PutBox, box.boxid())
            }
            if (innerbox != null) {
                val action = firstInsideAdjustAction_genPutBackOuterAction(robot, outerbox)
                firstInsideAdjustAction_log(robot, "1.1 取内后还外 ${action.box.boxid()}")
                return action
            }
            // This looks at the whole box list, not just the carried boxes, because the inner box
            // has already been put down and left the robot.
            val innerbox2 = boxlist.find { box ->
                isOuterWhenPuttingInner(outerbox, box)
                //此box有放箱
                && controllogs.succeeded(AgvActionFlag.PutBox, box.boxid())
            }
            if (innerbox2 != null) {
                val action = firstInsideAdjustAction_genPutBackOuterAction(robot, outerbox)
                firstInsideAdjustAction_log(robot, "1.2 放内后还外 ${action.box.boxid()}")
                return action
            }
        }

        val target = getWorkingTarget(robot)
        //下一个目标箱子的相关信息
        val outerbox3 = boxlist.find { box ->
            target?.box?.let { chasbox ->
                //src中有外理箱
                isInsideAdjustOuterBox(box, boxlist)
                //box取完后是外理箱
                && isOuterWhenTakingInner(box, chasbox)
                //此箱也在要放下去的料架上
                && box.srcpointid == pos.pointId
                //此箱还没取
                && !controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())
                //当前箱子没有侧取
                && !controllogs.succeeded(AgvActionFlag.TakeBox, chasbox.boxid())
            } ?: false
        }
        if (outerbox3 != null) {
            val action = firstInsideAdjustAction_genPreTakingOuterAction(robot, outerbox3)
            firstInsideAdjustAction_log(robot, "2.1 取内先取外 ${action.box.boxid()}")
            return action
        }

        // This differs from the check above: the target box was already taken from its side slot
        // and now waits to go into the inner slot behind this outer box.
        val outerbox4 = boxlist.find { box ->
            target?.box?.let { chasbox ->
                //src中有外理箱
                isInsideAdjustOuterBox(box, boxlist)
                //box取完后是外理箱
                && isOuterWhenPuttingInner(box, chasbox)
                //此箱也在要放下去的料架上
                && box.srcpointid == pos.pointId
                //此箱还没取
                && !controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())
                //当前箱子已侧取
                && controllogs.succeeded(AgvActionFlag.TakeBox, chasbox.boxid())
                //当前箱子未侧放
                && !controllogs.succeeded(AgvActionFlag.PutBox, chasbox.boxid())
            } ?: false
        }
        if (outerbox4 != null) {
            val action = firstInsideAdjustAction_genPreTakingOuterAction(robot, outerbox4)
            firstInsideAdjustAction_log(robot, "2.2 放内先取外 ${action.box.boxid()}")
            return action
        }

        firstInsideAdjustAction_log(robot, "return none")
        return null
    }

    fun isSameHeight(h1: Double, h2: Double?): Boolean {
        return h2?.let { abs(h1 - it) <= 0.1 } ?: false
    }

    //这里的src/dst 是指取放箱的src/dst
    fun isOuterWhenTakingInner(outerbox: IOSwapBox, innerbox: IOSwapBox, robotid: Long = 0): Boolean {
        // The boxes must be different items, the outer one in the outer depth and the inner one in
        // the inner depth of the same shelf side, point and height.
        val flag = innerbox.itemid != outerbox.itemid
            && outerbox.srcdepth == DualDepthFlag.Outer.code
            && innerbox.srcdepth == DualDepthFlag.Inner.code
            && innerbox.srcshelfdir == outerbox.srcshelfdir
            && innerbox.srcpointid == outerbox.srcpointid
            && isSameHeight(innerbox.srcheight, outerbox.srcheight)
        if (robotid > 0) {
            isOuterWhenTakingInner_log(robotid, "$flag outer.src=${outerbox.srcinfo()} inner.src=${innerbox.srcinfo()}")
        }
        return flag
    }

    fun IOSwapBox.srcinfo(): String {
        return "${boxid()}/${srcdepth}/${srcshelfdir}/${srcpointid}/${DoubleExtension.format(srcheight, 2)}"
    }

    fun IOSwapBox.dstinfo(): String {
        return "${boxid()}/${dstdepth}/${dstshelfdir}/${dstpointid}/${DoubleExtension.format(dstheight, 2)}"
    }

    fun isOuterWhenPuttingInner(outerbox: IOSwapBox, innerbox: IOSwapBox, robotid: Long = 0): Boolean {
        val flag = innerbox.itemid != outerbox.itemid
            //外箱放在外，内箱放在内
            && outerbox.srcdepth == DualDepthFlag.Outer.code
            && innerbox.dstdepth == DualDepthFlag.Inner.code
            && innerbox.dstshelfdir == outerbox.srcshelfdir
            && innerbox.dstpointid == outerbox.srcpointid
            && isSameHeight(innerbox.dstheight, outerbox.srcheight)
        if (robotid > 0) {
            isOuterWhenPuttingInner_log(robotid, "$flag outer.src=${outerbox.srcinfo()} inner.dst=${innerbox.dstinfo()}")
        }
        return flag
    }

    //取内后，是否需要立即放回外箱
    fun shouldImmediatePutBackOuterAfterTakingInner(outerbox: IOSwapBox, innerbox: IOSwapBox): Boolean {
        // If the inner box goes back into the same inner slot, the outer box stays on the robot
        // until that put is done instead of being returned at once.
        return isOuterWhenTakingInner(outerbox, innerbox) && !isOuterWhenPuttingInner(outerbox, innerbox)
    }

    /**
     * An outer box counts for an inside adjust only if it returns to the same point, side and
     * height it came from, and some other box sits or will sit behind it.
     */
    fun isInsideAdjustOuterBox(box: IOSwapBox, boxlist: List<IOSwapBox>, robotid: Long = 0): Boolean {
        if (box.srcdepth != DualDepthFlag.Outer.code) return false
        //需满足：src/dst同点/张/高
        if (box.srcpointid != box.dstpointid) return false
        if (box.srcshelfdir != box.dstshelfdir) return false
        if (!isSameHeight(box.srcheight, box.dstheight)) return false
        //有内箱
        if (!boxlist.any { (box.itemid != it.itemid) //其它箱
                && (isOuterWhenTakingInner(box, it, robotid) || isOuterWhenPuttingInner(box, it, robotid))
            }) return false
        isInsideAdjustOuterBox_log(robotid, "${box.boxid()} true")
        return true
    }

    fun afterdispatchthen_910_tryMoving(robot: SmartAgv2403) {
        // The pose alert is raised when the position is missing and cleared on every later call
        // that has a position.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: return afterdispatchthen_910_tryMoving_log(robot, "return pos null")
            .also { AgvPoseInvalidHelper.raise(robot, javaClass.simpleName, 2278) }
        AgvPoseInvalidHelper.close(robot)
        val nextaction = getWorkingTarget(robot) ?: return afterdispatchthen_910_tryMoving_log(robot, "return action null")
        val event = BeforeMovingToWorkingTargetEvent(
            robot = robot, opflag = nextaction.opflag, box = nextaction.box)
        // Listeners may cancel the move before any target point is chosen.
        EventBusService.raise(event)
        if (event.cancelled) return afterdispatchthen_910_tryMoving_log(robot, "return BeforeMoving.cancelled")
        val pointid: Long
        val cell: CellInfo?
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                pointid = nextaction.box.srcpointid
                cell = cellof(robot.robotId, scene, nextaction.box.srccellid, nextaction.box.srcalias)
            }
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                pointid = nextaction.box.dstpointid
                cell = cellof(robot.robotId, scene, nextaction.box.dstcellid, nextaction.box.dstalias)
            }
            else -> return afterdispatchthen_910_tryMoving_log(robot, "WARNING opflag=unknown")
        }
        cell ?: return afterdispatchthen_910_tryMoving_log(robot, "WARNING cell not found")
        val state = robot.robotstate()
        val dst = scene.pointOf(pointid) ?: return afterdispatchthen_910_tryMoving_log(robot, "return dst null $pointid")
        // Already at the target point, so no move is issued. If the point lets the robot rotate
        // and the chassis is not square to the shelf, it turns in place to a leaving path heading
        // that matches the shelf.
        if (pos.pointId == dst.pointId) {
            val angleok = !pos.rotateFlag || isAngleMatchesShelf(scene, cell, state.chasOrientation)
            if (!angleok) {
                afterdispatchthen_910_tryMoving_log(robot, "cell.angle=${cell.direction} chas.angle=${DoubleExtension.format(state.chasOrientation, 1)}")
                val path = pos.leavingPathList.find { isAngleMatchesShelf(scene, cell, it.angle) }
                    ?: return afterdispatchthen_910_tryMoving_log(robot, "WARNING none path.angle matches shelf")
                // A path driven backwards means the body faces the other way, so 180 degrees are
                // added and the result is normalized, e.g. a 30 degree reverse path gives 210,
                // normalized to -150.
                val angle = if (path.forwardFlag) path.angle else PointHelper.normalize_degree_180(path.angle + 180)
                afterdispatchthen_910_tryMoving_log(robot, "rotate.angle=${DoubleExtension.format(angle, 1)}")
                robot.tryRotateNow(angle); return
            }
            return afterdispatchthen_910_tryMoving_log(robot, "return already at ${dst.pointId}")
        }
        afterdispatchthen_910_tryMoving_log(robot, "cell=${cell.cellid}/${cell.aliasname} point=${dst}")
        robot.setTargetPoint(scene, pos, dst)
    }

    /**
     * True when the chassis crosses the shelf within maxAngleMiss of a right angle, e.g. with
     * maxAngleMiss 5, an inter-angle of 86 or -94 matches and 80 does not.
     */
    fun isAngleMatchesShelf(scene: SceneModel, cell: CellInfo, angle: Double): Boolean =
        (90 - scene.info.maxAngleMiss..90 + scene.info.maxAngleMiss).contains(abs(PointHelper.getInterAngle(cell.direction, angle)))

}
