/*
 * Per-scene rules that swap in a robot's chassis length, width and turning radius when a
 * coordinate lies on a configured point or inside a configured area. hits searches the scene's
 * cached configs, overwrite copies the first matching rule onto RobotInfo, and main prints a
 * sample configuration as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 *
 * 这种配置方式比较简单，但不能描述通过某个点时的车体尺寸。
 */
class Rule45SpecialChasSizeOnPoint : IHavingRuleinfo {


    override var ruleinfo: MapRules? = null


    var rulelist = listOf<RuleItem>()


    data class RuleItem(
        var name: String = "特殊尺寸",
        var point: Point2D = Point2D.emptyPoint2D,

        var area: Rect2D = Rect2D.emptyRect2D,

        /**
         * 车身长度
         */
        var chaslen: Double = 1.6,
        /**
         * 车身宽度
         */
        var chaswid: Double = 1.1,

        /**
         * 旋转半径
         */
        var chasradius: Double = 1.1
    )


    companion object {
        val cachedlist = CachedRuleList("rule45", Rule45SpecialChasSizeOnPoint::class.java)


        // Walks the scene's configs in cached order and each config's rules in list order,
        // returning the first rule whose point matches or whose area covers (x, y), so later
        // overlapping rules are never reached; null when nothing hits.
        fun hits(sceneid: Long, x: Double, y: Double): RuleItem? {
            val list = cachedlist.bysceneid(sceneid)
            list.forEach { config ->
                val item = config.rulelist.firstOrNull() {
                    it.point.matches(x, y) || it.area.covers(x, y)
                }
                if (item != null) return item
            }

            return null
        }


        // Changes info in place only on a hit; otherwise the robot keeps its current chassis
        // values.
        fun overwrite(info: RobotInfo, x: Double, y: Double) {
            val rule = hits(info.sceneId, x, y)
            if (rule != null) {
                info.chasLength = rule.chaslen
                info.chasWidth = rule.chaswid
                info.chasRadius = rule.chasradius
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {

            // Sample rule sets only a point, so its area stays Rect2D.emptyRect2D in the printed
            // JSON.
            val mr = Rule45SpecialChasSizeOnPoint()
            mr.rulelist = listOf(
                RuleItem(
                    "LD02左101",
                    Point2D().also {
                        it.x = 101.321
                        it.y = 120.685
                    },
                    chaslen = 1.540,
                    chaswid = 1.100,
                    chasradius = 1.100
                )
            )

            val json = GsonLib.toJson(mr)
            println(json)

        }
    }
}
