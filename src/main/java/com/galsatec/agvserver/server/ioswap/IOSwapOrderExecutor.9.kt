package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule26PickingFromFarGoalInRoadway
import com.galsatec.agvserver.server.staticrules.rules.Rule51DisableReselectTarget

object IOSwapOrderExecutor : Runnable {


    /**
     * Chooses the next box to put down, or null. Filtering, then target choice, then Rule26
     * far-end override, then dual-depth inner override; later steps overwrite earlier ones.
     */
    fun nearestInsidePuttingBox(robot: SmartAgv2403, scene: SceneModel, pos: PointModel, boxlist: List<IOSwapBox>): IOSwapBox? {
        val task = robot.task()
        // An appended task still running blocks any new putting target.
        if(task.appendflag && !task.completed()){
            nearestInsidePuttingBox_log(robot,"return !task.completed ${task.taskId}")
            return null
        }
        // With a nonzero task zone, boxes bound for that zone are excluded; zone 0 excludes none.
        var puttinglist = boxlist.filterNot { task.zoneid!=0L && it.dstzoneid == task.zoneid}
        puttinglist = puttinglist.filterNot { isInsideAdjustOuterBox(it,boxlist,robot.robotId) }
        if(puttinglist.isEmpty()){
            nearestInsidePuttingBox_log(robot,"return puttinglist is empty")
            return null
        }
        val controllogs = getControlLogs(robot)
        val notifylogs = getIONotifyLogs(robot)
        val puttablelist = puttinglist.filter {
            // Destinations with an inter server are judged by notify logs (putting or
            // puttinginside succeeded); others by hasputted.
            if(hasInterServer(robot,it.dstcellid, it.dstalias))
                !notifylogs.succeeded(it.boxid(),arrayOf(IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside))
            else !hasputted(robot,it)
        }
        if(puttablelist.isEmpty()){
            nearestInsidePuttingBox_log(robot,"return puttablelist is empty")
            return null
        }
        //挑选最近的目标
        val nearfirst = !Rule51DisableReselectTarget.enabled(robot.info.sceneId)

        // Rule51 on keeps the current working target instead of always re-sorting by distance.
        var target = if(nearfirst) {
            sortInsidePuttingList(robot,pos,puttablelist).firstOrNull()
        }else {
            val pivotBox = getWorkingTarget(robot)
            //工作中:
            //根据轨迹重导目标
            if (pivotBox != null) {
                val boxid = pivotBox.box.boxid()
                if (puttablelist.any { it.boxid() == boxid }) {
                    val points = robot.plannedPointList()
                    val passinglist = points.dropLast(1)
                    // Only when the planned path ends at the pivot box's point can another box
                    // whose destination lies on the way be picked up first.
                    if (points.isNotEmpty() && points.last().pointId == pivotBox.box.dstpointid && passinglist.isNotEmpty()) {
                        puttablelist.filterNot { it.boxid() == boxid }.mapNotNull {
                            val index = passinglist.indexOfFirst { point -> point.pointId == it.dstpointid }
                            if(index<0) null else index to it
                        }.minByOrNull { it.first }?.second?.apply {
                            nearestInsidePuttingBox_log(robot, "switch putting target=${this.boxid()}@${this.dstalias}")
                        } ?: pivotBox.box
                    } else {
                        sortInsidePuttingList(robot,pos,puttablelist).firstOrNull()
                    }
                } else {
                    sortInsidePuttingList(robot,pos,puttablelist).firstOrNull()
                }
            } else {
                sortInsidePuttingList(robot,pos,puttablelist).firstOrNull()
            }
        }

        if(target == null) {
            nearestInsidePuttingBox_log(robot,"return target null")
            return null
        }
        val targetpointid = target.dstpointid

        if(puttablelist.size > 1){
            val puttablepoints = puttablelist.mapNotNull { scene.pointOf(it.dstpointid)  }
            if(puttablepoints.size > 1){
                // A target whose point is missing from the scene aborts with null rather than
                // skipping Rule26.
                val point0 = puttablepoints.find { it.pointId == targetpointid }?:return null
                val roadway26 = Rule26PickingFromFarGoalInRoadway.cachedlist
                    .bysceneid(scene.info.sceneId)
                    .firstNotNullOfOrNull { it.hits(point0.x,point0.y) }
                if(roadway26 == null) {
                    nearestInsidePuttingBox_log(robot, "rule26 none rule hits $point0")
                }else {
                    val pointsInSameRoad = puttablepoints.filter { roadway26.hits(it.x, it.y) }
                    if (pointsInSameRoad.size > 1) {
                        // Among puttable points in the same Rule26 roadway, the one closest to the
                        // far end wins, so deeper slots fill before nearer ones.
                        val farpoint =  pointsInSameRoad.minBy { PointHelper.getPoint2PointDistance(it.x, it.y, roadway26.farx, roadway26.fary) }
                        nearestInsidePuttingBox_log(robot,"rule26 ${roadway26.name} far=$farpoint")
                        // Can become null if no box maps to farpoint, which skips the dual-depth
                        // step.
                        target = puttablelist.firstOrNull { it.dstpointid == farpoint.pointId }
                    }
                }
            }
        }
        //双深度优化,内侧优先放下
        if(target?.dstdepth == DualDepthFlag.Outer.code) {
            // Same point and inner slot not yet put: the inner slot must be filled before the
            // outer one.
            val innerbox = puttablelist.firstOrNull {
                //非同一目标
                target?.itemid != it.itemid &&
                //同一点位
                it.dstpointid == target?.dstpointid &&
                //内侧
                it.dstdepth == DualDepthFlag.Inner.code &&
                //未放下
                !controllogs.succeeded(AgvActionFlag.PutBox, it.boxid())
            }

            if(innerbox != null){
                target = innerbox
                nearestInsidePuttingBox_log(robot,"dual-depth.innerbox=${innerbox.boxid()}")
            }
        }
        nearestInsidePuttingBox_log(robot,"target=${target?.boxid()} at ${target?.dstalias}")
        return target
    }
}
