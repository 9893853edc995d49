/*
 * Carries one robot's goal and the limits that rules add before obstacles are collected:
 * obstacles, disabled path keys, points where turning is banned, and a flag that blocks the goal.
 * Rules fill these collections in place. conditionstring turns the obstacles, disabled paths and
 * banned rotations into one order-independent key. allow tests a candidate path list against the
 * same limits and the robot's current state.
 */
package com.galsatec.agvserver.server.staticrules

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.realsta.Obstacle
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import kotlin.math.roundToInt

data class BeforeCollectingObstaclesEvent(
    val robot: SmartAgv2403,
    val goal: PointModel,
    val obstacles: MutableList<Obstacle> = ArrayList(),      //规则可以放入的障碍物体
    val disabledpaths: MutableSet<Long> = LinkedHashSet(),
    val disabledrotates: MutableSet<Long> = LinkedHashSet(),
    val disabledpoints: MutableSet<Long> = LinkedHashSet()
    ,
    /**
     * 禁止正面碰撞目标点
     */
    var goalblocking: Boolean = false


) {
     var cancelled = false

     /**
      * Each set is sorted before joining and sortedMapOf orders the keys, so the same contents
      * give the same string whatever order rules added them in; disabledpoints and goalblocking do
      * not take part in the key.
      */
     fun conditionstring():String{
        //排序，促使map的内容是字典序的
        val param =  sortedMapOf(
            "obstacles" to obstacles.map { it->it.keystring() }.sorted().joinToString(",")
            ,"disabledpaths" to disabledpaths.sorted().joinToString(",")
            ,"disabledrotates" to disabledrotates.sorted().joinToString(",")
        )
        return param.toString()
    }

    var newgoal: PointModel? = null

    /**
     * 额外加入新禁行路线
     */
    fun addDisabledPath(path: PathModel) {
        disabledpaths.add(path.longkey)
    }
   /**
    * Builds the key from the two point ids, for callers that have endpoints but no PathModel.
    */
   fun addDisabledPath(from: PointModel, to: PointModel) {
        disabledpaths.add(PathModel.longkeyof(from.pointId,to.pointId))
    }


    /**
     * 判断是否符合此pathlist允行
     */
    fun allow(robot: SmartAgv2403, pathlist: List<PathModel>, lockedpathset: Set<Long> = this.disabledpaths): Boolean {
        // The checks run cheapest first, and any failed check rejects the list; robot position,
        // state and swept shape are fetched only after the static checks pass.
        if (this.goalblocking)   //目标禁止行
            return false

        // An empty list is rejected here, because lastOrNull gives null, which never equals the
        // goal id.
        if (pathlist.lastOrNull()?.dst?.pointId!=this.goal.pointId)  //目标点不是原目标点
            return false

        if( pathlist.any { it->lockedpathset.contains(it.longkey) })//有禁送路线
            return false

        //判断规则禁旋转
        var lastpath:PathModel?=null
        pathlist.forEach {
            // The first path is compared with the chassis heading, and each later one with the
            // previous path's angle; a backward path faces the opposite way, so angle 90 with
            // forwardFlag false becomes 270.
            val a1 = PointHelper.normalize_degree_0to360( lastpath?.angle()?: robot.chasangle())
            val a2 = PointHelper.normalize_degree_0to360(  if(it.forwardFlag) it.angle else it.angle+180 )
            //有routate
            if(!PointHelper.angleequals(a1,a2))
            {
                // A turn is refused only when the heading changes at a source point that allows
                // rotation and that point is in disabledrotates.
                if(it.src.rotateFlag) {//有可以旋转的
                    if(this.disabledrotates.contains(it.src.pointId))
                        return false
                }
            }
            lastpath = it
        }


        // Without a known position or robot state the list is rejected, not allowed.
        val pos = robot.pos() ?: return false

        //必须是当前点的连接线
        if(pathlist.none { it.src.pointId==pos.pointId|| it.dst.pointId ==pos.pointId})
            return false

        val pathlistmodel = PathListModel(pathList = pathlist)
        val robotstate = robot.robotstate() ?: return false


        // Sweeps the robot's shape along the whole list from its position and rounded chassis
        // angle; touching any obstacle shape rejects the list.
        val pathshape = robot.calcShapeByPathWithPlus(pos, robot.chasangle().roundToInt(), pathlistmodel, robotstate, true)
        //这段路有障碍物
        if (obstacles.any { o -> pathshape.intersects(o.shape) })
            return false

        return true
    }


}
