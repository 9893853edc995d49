/*
 * Describes rule59 as named zones and decides, zone by zone, whether a robot qualifies. matches
 * first requires the robot's position to lie inside the zone's area. It then optionally rejects
 * robots that are moving, or that are judged to be parking.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * rule59 按区域匹配小车，可忽略正在移动或停车的小车
 *
 */

private typealias LSM = SmartAgv2403

class Rule59DisableRotateFlagV2 : IHavingRuleinfo {

    class ZoneInfo {

        var name: String? = null


        var area = Rect2D.emptyRect2D //区域内的小车才进行处理

        var ignoreMovingFriend: Boolean = false //忽略正在移动的小车

        /**
         * Defaults differ: a moving robot still matches unless ignoreMovingFriend is turned on,
         * while a parking robot is skipped unless this is turned off.
         */
        var ignoreParkingFriend: Boolean = true //忽略正在停车的小车

        var points = arrayListOf<Point2D>() //手动填写的特殊点坐标，可以不填


        //检查小车是否满足条件
        fun matches(friend: LSM) = when {
            !area.covers(friend.posx(), friend.posy()) -> false
            ignoreMovingFriend && friend.ismoving() -> false
            ignoreParkingFriend && isRobotParking(friend) -> false
            else -> true
        }

        /**
         * A robot counts as parking if it reports so itself. Otherwise it counts only when it has
         * no task (taskid 0), its state reports idle, and its current point has the parking area
         * model code. A null state or a null position yields false.
         */
        private fun isRobotParking(robot: LSM): Boolean {

            //小车自身判定为停车
            if (robot.isParking()) return true

            //有任务则不是停车
            if (robot.taskid() != 0L) return false

            //小车状态必须为空闲
            if (robot.robotstate()?.idle() != true) return false

            //小车必须位于停车区
            if (robot.pos()?.modelcode != PointModelCode.parkingarea) return false

            return true
        }

    }

    var name: String? = "unnamed"

    //所有条目
    var items = arrayListOf<ZoneInfo>()


    companion object {

        val cachedlist = CachedRuleList("rule59", Rule59DisableRotateFlagV2::class.java)


    }

    override var ruleinfo: MapRules? = null

}
