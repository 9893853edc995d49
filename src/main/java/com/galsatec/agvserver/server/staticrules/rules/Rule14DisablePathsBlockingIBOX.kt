/*
 * Describes a deprecated map rule that a path or position can be tested against. The rule combines
 * an inclusive entry rectangle, an inclusive goal rectangle, one reference point, and two lists of
 * banned headings. isPathMatches reports a path whose destination lies at the reference point with
 * a listed coming heading, or whose source lies there with a listed leaving heading.
 * isPositionMatches and isGoalMatches are separate rectangle tests that callers combine as needed.
 * The companion holds a shared CachedRuleList and a main that builds nine sample rules and prints
 * them as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

@Deprecated("规则太复杂 建议通过控制路径方向来防止冒头冲突")
class Rule14DisablePathsBlockingIBOX :IHavingRuleinfo  {
    /**
     * Required by IHavingRuleinfo and starts null; no code in this class reads or writes it.
     */
    override var ruleinfo: MapRules? = null
    //入口点区域矩形
    var posx0:Double=0.toDouble()
    /**
     * isPositionMatches treats posx0/posy0 as lower bounds and posx1/posy1 as upper bounds, both
     * inclusive. If a lower bound is set above its upper bound, no position can match.
     */
    var posy0:Double=0.toDouble()
    var posx1:Double=0.toDouble()
    var posy1:Double=0.toDouble()
    //目标点区域矩形
    var goalx0:Double=0.toDouble()
    /**
     * Same inclusive lower/upper convention as the entry rectangle, used only by isGoalMatches.
     */
    var goaly0:Double=0.toDouble()
    var goalx1:Double=0.toDouble()
    var goaly1:Double=0.toDouble()
    //与路径起点/终点比较的路段坐标点
    var pathx:Double=0.toDouble()
    /**
     * This one point serves both angle lists. The path's destination is compared against it for
     * coming angles, and the path's source for leaving angles.
     */
    var pathy:Double=0.toDouble()

    //进入该区域角度就不能等于这些角度
    var comingangles= ArrayList<Double>()
    //离开该区域角度就不能等于这些角度
    var leavingangles= ArrayList<Double>()

    //检查路径是否吻合规则
    fun isPathMatches(path: PathModel):Boolean{
        // The return inside forEach leaves isPathMatches itself, not just this lambda. If the
        // destination is near (pathx, pathy), the first coming angle within tolerance returns true.
        // An empty list skips this check.
        comingangles.forEach(){
            // Manhattan distance is |dx|+|dy|. With the point (105.24, 119.32), a destination at
            // (105.30, 119.35) gives 0.06+0.03=0.09 and passes. One at (105.32, 119.36) gives 0.12
            // and skips this angle.
            if(PointHelper.getManhattanDistance(path.dst.x,path.dst.y,pathx,pathy)<=0.1){
                var angle1 = PointHelper.normalize_degree_0to360(path.angle)
                var angle2 = PointHelper.normalize_degree_0to360(it)
                // Both headings go through the same normalization before comparison. The absolute
                // value makes the test independent of the sign getInterAngle returns. For example,
                // a path angle of 92 against a listed 90 gives 2, which matches when MaxAngle is
                // at least 2.
                var degree = Math.abs(PointHelper.getInterAngle(angle1,angle2))
                if(degree<=RobotTolerance.MaxAngle.value) return true
            }
        }
        leavingangles.forEach(){
            // Leaving angles test the path's source rather than its destination. A path that
            // starts at the reference point and departs along a listed heading is therefore
            // reported too.
            if(PointHelper.getManhattanDistance(path.src.x,path.src.y,pathx,pathy)<=0.1){
                var angle1 = PointHelper.normalize_degree_0to360(path.angle)
                var angle2 = PointHelper.normalize_degree_0to360(it)
                var degree = Math.abs(PointHelper.getInterAngle(angle1,angle2))
                if(degree<=RobotTolerance.MaxAngle.value) return true
            }
        }
        // Reached when neither list yields a match. This includes both lists being empty, or
        // neither endpoint lying within 0.1 of the reference point.
        return false
    }
    //检查位置是否在入口限制区域
    fun isPositionMatches(x:Double,y:Double):Boolean{
        // Boundaries are inclusive. With rule140's range 103.833..107.183, x=107.183 passes and
        // x=107.19 returns false.
        if(!(x <= posx1 && x >= posx0))
            return false
        if(!(y<= posy1 && y>=posy0))
            return false
        return true
    }
    //检查目标点信息是都吻合规则
    fun isGoalMatches(x:Double,y:Double):Boolean{
        // Independent of the entry rectangle; matching here says nothing about isPositionMatches.
        if(!(x <= goalx1 && x >= goalx0))
            return false
        if(!(y<= goaly1 && y>=goaly0))
            return false
        return true
    }
    companion object {
        /**
         * Built once when the companion is initialized and shared by every instance. It is keyed
         * by the string "rule14" and this class.
         */
        val cachedlist=CachedRuleList("rule14",Rule14DisablePathsBlockingIBOX::class.java)

        /**
         * Builds sample rules and prints each one; it does not register them with cachedlist.
         */
        fun main(args: Array<String>) {

            // Nine nullable slots, filled in order 0 to 8 by the blocks below.
            var iboxs= arrayOfNulls<Rule14DisablePathsBlockingIBOX>(9)

            // All nine samples share the entry y range 119.42..120.585, pathy 119.32, coming angle
            // 90 and leaving angle -90. They differ in the entry x upper bound, the goal rectangle
            // and pathx.
            var rule140=Rule14DisablePathsBlockingIBOX()
            rule140.posx0=103.83300000000001
            rule140.posy0=119.41999999999999
            rule140.posx1=107.18299999999999
            rule140.posy1=120.585
            rule140.goalx0=108.45
            rule140.goalx1=108.64999999999999
            rule140.goaly0=120.385
            rule140.goaly1=120.585
            rule140.pathx=105.24
            rule140.pathy=119.32
            rule140.comingangles= arrayListOf(90.0)
            rule140.leavingangles= arrayListOf(-90.0)
            iboxs[0]=rule140

            var rule141=Rule14DisablePathsBlockingIBOX()
            rule141.posx0=103.83300000000001
            rule141.posy0=119.41999999999999
            rule141.posx1=107.18299999999999
            rule141.posy1=120.585
            rule141.goalx0=113.96300000000001
            rule141.goalx1=114.163
            rule141.goaly0=120.385
            rule141.goaly1=120.585
            rule141.pathx=105.24
            rule141.pathy=119.32
            rule141.comingangles= arrayListOf(90.0)
            rule141.leavingangles= arrayListOf(-90.0)
            iboxs[1]=rule141

            var rule142=Rule14DisablePathsBlockingIBOX()
            rule142.posx0=103.83300000000001
            rule142.posy0=119.41999999999999
            rule142.posx1=110.18299999999999
            rule142.posy1=120.585
            rule142.goalx0=108.45
            rule142.goalx1=108.64999999999999
            rule142.goaly0=120.385
            rule142.goaly1=120.585
            rule142.pathx=107.86
            rule142.pathy=119.32
            rule142.comingangles= arrayListOf(90.0)
            rule142.leavingangles= arrayListOf(-90.0)
            iboxs[2]=rule142
            
            var rule143=Rule14DisablePathsBlockingIBOX()
            rule143.posx0=103.83300000000001
            rule143.posy0=119.41999999999999
            rule143.posx1=110.18299999999999
            rule143.posy1=120.585
            rule143.goalx0=113.96300000000001
            rule143.goalx1=114.163
            rule143.goaly0=120.385
            rule143.goaly1=120.585
            rule143.pathx=107.86
            rule143.pathy=119.32
            rule143.comingangles= arrayListOf(90.0)
            rule143.leavingangles= arrayListOf(-90.0)
            iboxs[3]=rule143

            var rule144=Rule14DisablePathsBlockingIBOX()
            rule144.posx0=103.83300000000001
            rule144.posy0=119.41999999999999
            rule144.posx1=111.18299999999999
            rule144.posy1=120.585
            rule144.goalx0=108.45
            rule144.goalx1=108.64999999999999
            rule144.goaly0=120.385
            rule144.goaly1=120.585
            rule144.pathx=109.17
            rule144.pathy=119.32
            rule144.comingangles= arrayListOf(90.0)
            rule144.leavingangles= arrayListOf(-90.0)
            iboxs[4]=rule144

            var rule145=Rule14DisablePathsBlockingIBOX()
            rule145.posx0=103.83300000000001
            rule145.posy0=119.41999999999999
            rule145.posx1=111.18299999999999
            rule145.posy1=120.585
            rule145.goalx0=113.96300000000001
            rule145.goalx1=114.163
            rule145.goaly0=120.385
            rule145.goaly1=120.585
            rule145.pathx=109.17
            rule145.pathy=119.32
            rule145.comingangles= arrayListOf(90.0)
            rule145.leavingangles= arrayListOf(-90.0)
            iboxs[5]=rule145


            var rule146=Rule14DisablePathsBlockingIBOX()
            rule146.posx0=103.83300000000001
            rule146.posy0=119.41999999999999
            rule146.posx1=113.68299999999999
            rule146.posy1=120.585
            rule146.goalx0=113.96300000000001
            rule146.goalx1=114.163
            rule146.goaly0=120.385
            rule146.goaly1=120.585
            rule146.pathx=111.79
            rule146.pathy=119.32
            rule146.comingangles= arrayListOf(90.0)
            rule146.leavingangles= arrayListOf(-90.0)
            iboxs[6]=rule146

            var rule147=Rule14DisablePathsBlockingIBOX()
            rule147.posx0=103.83300000000001
            rule147.posy0=119.41999999999999
            rule147.posx1=114.163
            rule147.posy1=120.585
            rule147.goalx0=113.96300000000001
            rule147.goalx1=114.163
            rule147.goaly0=120.385
            rule147.goaly1=120.585
            rule147.pathx=114.41
            rule147.pathy=119.32
            rule147.comingangles= arrayListOf(90.0)
            rule147.leavingangles= arrayListOf(-90.0)
            iboxs[7]=rule147

            // The last sample's entry x range starts at 112.483 instead of 103.833. Its goal
            // rectangle spans 99.9..116.51 in x and 99.9..120.585 in y, far wider than the earlier
            // samples.
            var rule148=Rule14DisablePathsBlockingIBOX()
            rule148.posx0=112.483
            rule148.posy0=119.41999999999999
            rule148.posx1=116.50999999999999
            rule148.posy1=120.585
            rule148.goalx0=99.9
            rule148.goalx1=116.50999999999999
            rule148.goaly0=99.9
            rule148.goaly1=120.585
            rule148.pathx=114.41
            rule148.pathy=119.32
            rule148.comingangles= arrayListOf(90.0)
            rule148.leavingangles= arrayListOf(-90.0)
            iboxs[8]=rule148
            // Every slot has been assigned by this point, so none of the elements passed to
            // GsonLib is null.
            iboxs.asList().forEach() {
                var json = GsonLib.toJson(it)
                println("$json")
            }
        }
    }
}
