package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.model.Roadway
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule26PickingFromFarGoalInRoadway
import com.galsatec.agvserver.server.staticrules.rules.Rule51DisableReselectTarget

object IOSwapOrderExecutor : Runnable {
    /**返回点位是否在任一巷道范围内*/
    fun point_in_jammed(scene: SceneModel, roads: List<Roadway>, pointid: Long): Boolean {
        val point = scene.pointOf(pointid) ?: return false
        return roads.firstOrNull { it.hit(point.x, point.y) } != null
    }

    /**查找库内离当前位置最近的可取货箱*/
    private fun nearestInsideTakingBox(
        robot: SmartAgv2403,
        scene: SceneModel,
        pos: PointModel,
        boxlist: List<IOSwapBox>): IOSwapBox? {
        val task = robot.task()
        // Boxes whose source zone equals the task's own zone are skipped; a zone id of 0 means no
        // zone filter.
        val pretakinglist = boxlist.filter {
            if (task.zoneid != 0L && it.srczoneid == task.zoneid) {
                false
            } else {
                true
            }
        }
        val takinglist = pretakinglist.filter { !isInsideAdjustOuterBox(it, boxlist, robot.robotId) }
        if (takinglist.isEmpty()) {
            nearestInsideTakingBox_log(robot, "return pretakinglist is empty")
            return null
        }

        val controllogs = getControlLogs(robot)
        val notifylogs = getIONotifyLogs(robot)

        val takablelist = takinglist.filter {
            // Boxes behind an inter server count as taken from the succeeded IO notify log, while
            // the rest are checked against this robot's own take history.
            if (hasInterServer(robot, it.srccellid, it.srcalias)) {
                !notifylogs.succeeded(it.boxid(), IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside)
            } else {
                !hastaken(robot, it)
            }
        }

        if (takablelist.isEmpty()) {
            nearestInsideTakingBox_log(robot, "return takablelist is empty")
            return null
        }

        // Nearest-first unless Rule51 is enabled for the scene, in which case the current target
        // is kept apart from on-the-way picks.
        val nearfirst = Rule51DisableReselectTarget.enabled(robot.info.sceneId).not()
        var target: IOSwapBox?

        //已就绪的IO取货箱优先
        target = takablelist.firstOrNull {
            return@firstOrNull isReadyIOTaking(robot, it)
        }

        if (target == null) {
            if (nearfirst) {
                //使用最近的货位为目标点
                target = sortInsideTakingList(robot, pos, takablelist).firstOrNull()
            } else {
                //否则允许顺路取货即当前行走路线经过其他取货位
                val prevGoal = getWorkingTarget(robot)
                prevGoal?.apply {
                    val doxid = box.boxid()
                    // The previous goal is no longer takable, so the robot falls back to the
                    // nearest box.
                    if (takablelist.none { it.boxid() == this.box.boxid() }) {
                        //current goal has been taken
                        target = sortInsideTakingList(robot, pos, takablelist).firstOrNull()
                    } else {
                        val pl = robot.plannedPointList()
                        // Boxes are picked up on the way only when the current plan still ends at
                        // the working target's point and passes through other points first;
                        // otherwise the nearest box is chosen again.
                        if (pl.isNotEmpty() && pl.last().pointId == this.box.srcpointid &&
                            pl.dropLast(1).isNotEmpty()) {
                            val passinglist = pl.dropLast(1)
                            val _passingbox =
                                takablelist.filter { it.boxid() != doxid }
                                    .mapNotNull { takable ->
                                        val idx = passinglist.indexOfFirst { pt ->
                                            pt.pointId == takable.srcpointid
                                        }
                                        if (idx >= 0) Pair(idx, takable) else null
                                    }
                                    .minByOrNull { it.first }
                                    ?.second

                            if (_passingbox != null) {
                                target = _passingbox
                                nearestInsideTakingBox_log(
                                    robot,
                                    "switch taking target=" + _passingbox.boxid() + "@" + _passingbox.srcalias
                                )
                            } else {
                                target = this.box
                            }
                        } else {
                            target = sortInsideTakingList(robot, pos, takablelist).firstOrNull()
                        }
                    }
                } ?: kotlin.run {
                    target = sortInsideTakingList(robot, pos, takablelist).firstOrNull()
                }
            }
        }

        if (target == null) {
            nearestInsideTakingBox_log(robot, "return target null")
            return null
        }

        /**如果目标点所在巷道命中Rule26，则改为该巷道内离远端最近的货位*/
        val targetpointid = target.srcpointid
        if (takablelist.size > 1) {
            val takablepoints = takablelist.mapNotNull {
                scene.pointOf(it.srcpointid)
            }

            if (takablepoints.size > 1) {
                val stand = takablepoints.firstOrNull{ it.pointId == targetpointid }
                    ?: return null
                val standpoint = stand
                val cellsizer = Rule26PickingFromFarGoalInRoadway.cachedlist.bysceneid(scene.info.sceneId)
                // The zone containing the target's stand point decides the rule; the first entry
                // in the cached list that hits wins.
                val fr202 = cellsizer.firstNotNullOfOrNull {
                    it.hits(standpoint.x, standpoint.y)
                }

                if (fr202 == null) {
                    //没有规则包含目标点
                    nearestInsideTakingBox_log(robot, "rule26 none rule hits $standpoint")
                } else {
                    val farx = fr202.farx
                    val fary = fr202.fary
                    val _xtemp0 =
                        takablepoints.filter {
                            val ht = fr202.hits(it.x, it.y)
                            ht
                        }

                    // The far-end switch applies only when the rule zone holds at least two
                    // candidate points; with one there is nothing to reorder.
                    if (_xtemp0.size > 1) {
                        val _xtemp1 =
                            _xtemp0.minBy { pt ->
                                PointHelper.getPoint2PointDistance(pt.x, pt.y, farx, fary)
                            }
                        nearestInsideTakingBox_log(robot, "rule26 " + fr202.name + " far=" + _xtemp1)
                        // If several boxes share the nearest far point, the first in takablelist
                        // is chosen; the dual-depth step below may still swap it for the outer
                        // box.
                        target = takablelist.firstOrNull {
                            it.srcpointid == _xtemp1.pointId
                        }
                    }
                }
            }
        }

        /*双深位规则，先取对应的外位，然后取内位*/
        if (target?.srcdepth == DualDepthFlag.Inner.code) {
            val outerbox = takablelist.firstOrNull {
                it.itemid != target.itemid && it.srcpointid == target.srcpointid &&
                        it.srcshelfdir == target.srcshelfdir &&
                        it.srcdepth == DualDepthFlag.Outer.code &&
                        !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
            }

            if (outerbox != null) {
                nearestInsideTakingBox_log(robot, "dual-dpeth.outerbox=" + outerbox.boxid())
                target = outerbox
            }
        }

        nearestInsideTakingBox_log(robot, "target=" + target?.boxid() + " at " + target?.srcalias)
        return target
    }
}
