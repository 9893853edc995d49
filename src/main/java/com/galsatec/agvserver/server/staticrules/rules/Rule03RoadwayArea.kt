package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 * 巷道的独有的属性：方向等。
 *
 * @property name String? 巷道区域的名字
 * @property zonex0 Double 区域左上角
 * @property zoney0 Double 区域左上角
 * @property zonex1 Double 区域右下角
 * @property zoney1 Double 区域右下角
 * @property vertical Boolean 巷道方向，true表示垂直（默认）
 */
class Rule03RoadwayArea : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var name: String? = "unnamed" //巷道区域的名字
    var zonex0 = 0.0 //左上角
    var zoney0 = 0.0 //区域左上角
    var zonex1 = 0.0 //区域右下角
    var zoney1 = 0.0 //区域右下角
    var vertical = true //巷道方向，true表示垂直（默认）

    /**
     * [x],[y]地图坐标在这个区域里吗
     */
    fun isPositionMatches(x: Double, y: Double) = x in this.zonex0..this.zonex1 && y in this.zoney0..this.zoney1

    companion object {
        /**
         * 缓存的rule03规则列表。
         */
        val cachedlist = CachedRuleList("rule03", Rule03RoadwayArea::class.java)

        fun main(args: Array<String>) {
            val config = Rule03RoadwayArea().also { config ->
                config.name = "申四巷道区"
                config.zonex0 = 99.9
                config.zoney0 = 100.1
                config.zonex1 = 114.50999999999999
                config.zoney1 = 118.08500000000001
                config.vertical = true

            }
            // Prints a sample as JSON, showing the field layout that the cached rule list reads.
            val json = GsonLib.toJson(config)
            println(json)
        }
    }
}
