/*
 * Holds a map rule that defines roadways as rows of parallel lanes. Each XRoadway entry lists lane
 * centers along X that share one Y span, and each YRoadway entry lists centers along Y that share
 * one X span. toRoadwayList turns an entry into one Roadway per center, clamps the miss distance,
 * and keeps the list after its first call. cachedlist pairs the key "rule48" with this class, and
 * main prints a converted sample and its JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.model.Roadway
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

// 巷道定义
class Rule48FirstOneLockRoadwayDir : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var name: String? = "巷道定义"


    // 横向主路
    var xlist: List<XRoadway> = listOf()

    /**
     * 横向巷道
     * @param xarray 所有X中心点
     * @param y0 Y最小值
     * @param y1 Y最大值
     * @param miss 巷道的丢单距离（单位米），转换时限制在0.05～2.0之间
     *
     */
    data class XRoadway(
        var xarray: List<Double>,
        var y0: Double,
        var y1: Double,
        var miss: Double = 0.6   // 0.6为默认巷道丢单距离
    ) {
        // Filled by the first toRoadwayList call. As a body property it is left out of the data
        // class equals, hashCode and copy, so a copy starts with no cached list.
        private var _roadways: List<Roadway>? = null

        // 把规则类型转换成标准的roadways列表定义
        fun toRoadwayList(): List<Roadway> {
            // The list is built only once, so edits to xarray, y0, y1 or miss made after that
            // first call do not appear in later results.
            if (_roadways == null) {
                _roadways = convert();
            }
            // The fallback is needed because a mutable property cannot be smart-cast to non-null
            // after the null check.
            return _roadways ?: listOf()
        }

        // Builds one Roadway per center, passing true, the center, y0 and y1 by position. The miss
        // value is clamped: 3.0 becomes 2.0, 0.01 becomes 0.05, and the default 0.6 stays as it
        // is.
        fun convert(): List<Roadway> {
            return xarray.map {
                Roadway(
                    true,
                    it, y0, y1,
                    miss = miss.coerceIn(0.05, 2.0)
                )
            }
        }
    }


    // 竖向主路
    var ylist: List<YRoadway> = listOf()

    /**
     * 竖向巷道
     * @param yarray 所有Y中心点
     * @param x0 X最小值
     * @param x1 X最大值
     * @param miss 巷道的丢单距离（单位米），转换时限制在0.05～2.0之间
     *
     */
    data class YRoadway(
        var yarray: List<Double>,
        var x0: Double,
        var x1: Double,
        var miss: Double = 0.6
    ) {
        private var _roadways: List<Roadway>? = null

        // 把规则类型转换成标准的roadways列表定义
        fun toRoadwayList(): List<Roadway> {
            if (_roadways == null) {
                _roadways = convert();
            }
            return _roadways ?: listOf()
        }

        fun convert(): List<Roadway> {
            return yarray.map {
                // Unlike XRoadway, the first flag is false and the next three values are zero,
                // followed by true, the center, x0 and x1.
                Roadway(
                    false,
                    0.0, 0.0, 0.0, true, it, x0, x1,
                    miss = miss.coerceIn(0.05, 2.0)
                )
            }
        }
    }

    // 是否启用朝向服务
    var enable_orientation_service: Boolean = false;

    // 角度锁定的秒数
    var angle_lock_seconds: Long = 60;


    /**
     * 静态方法(示例数据)
     */
    companion object {
        // 静态全局变量，缓存的规则列表
        val cachedlist: CachedRuleList<Rule48FirstOneLockRoadwayDir> = CachedRuleList(
            "rule48",
            Rule48FirstOneLockRoadwayDir::class.java
        )

        @JvmStatic
        fun main(args: Array<String>) {
            val item = Rule48FirstOneLockRoadwayDir().apply {
                name = "申四巷道"
                // Seventeen centers with one shared Y span from 100.1 to 118.235 give seventeen
                // Roadways, each with the default miss of 0.6.
                xlist = listOf(
                    XRoadway(
                        xarray = listOf(
                            100.0, 102.62, 105.24, 107.86,
                            109.17, 111.79, 114.41,
                            117.03, 118.88, 120.73,
                            123.35, 125.97, 128.59,
                            130.44, 133.06, 135.68,
                            138.34),

                        y0 = 100.1, y1 = 118.235
                    )
                )
            }
            println(item.xlist.firstOrNull()?.toRoadwayList());

            val str = GsonLib.toJson(item)
            println(str)
        }
    }
}
