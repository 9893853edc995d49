/*
 * Holds per-scene switches for directional pre-locking and collects the path segments ahead of a
 * destination that are reserved for a vehicle. The companion reads every cached rule set of a
 * scene, and a feature counts as on when any set enables it. calcReservedPathList walks outward
 * from dst along segments that share the given angle.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.planning.PathUser
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule38PrelockingDirection: IHavingRuleinfo {
    override var ruleinfo: MapRules?=null
    var enabled: Boolean=false

    //true=预锁死反向区域按照外面被占用处理，最大化最安全，但是可能绕路或者死等（跟据task重要性自行判断）
    //false=预锁死反向区域按照外面不占用处理，只要路可以走，就走。
    var nowayCarsAsObstacle: Boolean=false

    companion object {
        val cachedlist = CachedRuleList("rule38",Rule38PrelockingDirection::class.java)
        fun enabled(sceneid:Long) = cachedlist.bysceneid(sceneid).any { it.enabled }

        /**
         * Both flags must be on in the same rule set; one set enabling each flag separately does
         * not count.
         */
        fun mapNowayCarsAsObstacle(sceneid: Long) =  cachedlist.bysceneid(sceneid).any { it.enabled && it.nowayCarsAsObstacle }


        fun keyof(srcid: Long, dstid: Long) :Long=  PathModel.longkeyof(srcid,dstid)



        //从dst出发，沿与angle同向的路段收集路径，直到累计长度达到半车长+雷达长度
        fun calcReservedPathList(robot: PathUser, angle:Double, dst: PointModel):List<PathModel> {
            val extlen = robot.chaslen()/2.0 + robot.radarlen()
            val pl = mutableListOf<PathModel>()
            dst.leavingPathList.forEach {
                visit(angle,pl,extlen,it,0.0)
            }
            return pl
        }
        /**
         * Works depth-first. A matching segment is added before the length check, so the list can
         * run one segment past extlen; for example, extlen 1.5 with segments of weight 1.0
         * collects three segments. Every branch with the same angle is followed.
         */
        private fun visit(angle:Double, pl: MutableList<PathModel>, extlen: Double, p: PathModel, w0:Double)
        {
            if (!PointHelper.angleequals(p.angle(), angle))  return
            pl.add(p)
            if (w0<extlen)
            {
                p.dst.leavingPathList.forEach {
                    visit(angle,pl,extlen,it,w0+p.weight)
                }
            }
        }


    }

}
