/*
 * Describes one locking rule as plain rectangles: a start box, an optional path box, a goal box
 * and a list of plus boxes. The point predicates test goal and path coverage and whether a move
 * takes a point farther from every plus box's centre. The converters turn the start box and the
 * plus boxes into centred JTS rectangles, whose width and height are the absolute corner
 * differences, so swapped corners still give positive sizes. The companion holds a cached list
 * keyed "rule32" and a main that builds seven sample rules and prints each as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import kotlin.math.absoluteValue

/**
 * 32. Locking with plus areas
 */
class Rule32PlusLocking : IHavingRuleinfo {
    /** 规则信息 - 原始 */
    override var ruleinfo: MapRules? = null

    /** 规则名称 */
    var name: String = "?"

    /**
     * 起始地图框
     */
    var from: Rect2D = Rect2D.emptyRect2D

    /**
     * 路径地图框
     */
    var pass: Rect2D = Rect2D.emptyRect2D

    /**
     * 目标区域（用来判断是否到达目标）
     */
    var goal: Rect2D = Rect2D.emptyRect2D

    /** 扩充矩形列表 */
    var pluslist: MutableList<Rect2D> = mutableListOf()

    /** 可选的 */
    var optional: Boolean = false

    /** 判断点是否命中目标区域 */
    fun isGoalMatches(x: Double, y: Double) = goal.covers(x, y)

    /** 判断点是否在路径区域内（路径为空时总是命中） */
    fun isPassingMatches(x: Double, y: Double): Boolean {
        // An empty path box puts no limit on the path, so any point passes; none of the samples in
        // main set pass, so they all take this branch.
        if (pass.isEmpty()) {
            // 直接适配
            return true
        }
        // Otherwise the answer is whatever Rect2D.covers says about the point.
        return pass.covers(x, y)
    }

    /** 判断是否正在离开：从(x0,y0)移到(x1,y1)后，与每个扩充矩形中心的距离都变远 */
    fun isLeaving(x0: Double, y0: Double, x1: Double, y1: Double) = pluslist.all {
        // With an empty pluslist, all() returns true, so any move counts as leaving; each plus box
        // is compared through its own centre only.
        val p = it.center()
        val d0 = PointHelper.getPoint2PointDistance(x0, y0, p.x, p.y)
        val d1 = PointHelper.getPoint2PointDistance(x1, y1, p.x, p.y)
        // The comparison is strict, so a move that keeps the same distance (including no move at
        // all) is not leaving. For a centre (0,0), moving from (1,0) to (2,0) gives d0=1 and d1=2,
        // which is leaving; moving from (1,0) to (0,1) gives 1 and 1, which is not.
        d1 > d0
    }

    /**
     * 快速转换器
     */
    fun fromshape(): JtsShape = JtsShape(
        JtsShapeFactory.newrectangle(
            (from.x0 + from.x1) / 2,
            (from.y0 + from.y1) / 2,
            (from.x1 - from.x0).absoluteValue,
            (from.y1 - from.y0).absoluteValue
        )
    )

    /**
     * 快速转换器
     */
    fun plusshape(): CompositeShape = CompositeShape(
        this.pluslist.map { m ->
            JtsShape(
                JtsShapeFactory.newrectangle(
                    (m.x0 + m.x1) / 2,
                    (m.y0 + m.y1) / 2,
                    (m.x1 - m.x0).absoluteValue,
                    (m.y1 - m.y0).absoluteValue
                )
            )
        }
    )


    companion object {
        // One shared instance per class, built with the key "rule32" and this class as its element
        // type.
        val cachedlist = CachedRuleList("rule32", Rule32PlusLocking::class.java)

        // JvmStatic compiles main as a static method on Rule32PlusLocking, so the JVM can start it
        // directly.
        @JvmStatic
        fun main(args: Array<String>) {
            val lining = Rule32PlusLocking()
            lining.name = "LD02入口1"
            // For this box, fromshape() gives centre ((102.02+105.84)/2, (118.235+119.570)/2) =
            // (103.93, 118.9025), width 3.82 and height 1.335.
            lining.from = Rect2D().also {
                it.x0 = 102.02000000000001
                it.y0 = 118.235
                it.x1 = 105.83999999999999
                it.y1 = 119.570
            }
            lining.goal = Rect2D().also {
                it.x0 = 101.221
                it.y0 = 120.58500000000001
                it.x1 = 103.011
                it.y1 = 120.785
            }
            // This plus box has the same x span as from and runs in y from 117.135 to 120.785,
            // covering both from and goal in y; its centre (103.93, 118.96) is the point isLeaving
            // measures against.
            lining.pluslist.add(Rect2D().also {
                it.x0 = 102.02000000000001
                it.x1 = 105.83999999999999
                it.y0 = 117.135
                it.y1 = 120.785
            })

            // Serialises the public properties set above; the seven rules are printed one by one.
            val json1 = GsonLib.toJson(lining)
            println(json1)

            val lining2 = Rule32PlusLocking()
            lining2.name = "LD02入口2"
            lining2.from = Rect2D().also {
                it.x0 = 103.83300000000001
                it.y0 = 119.37
                it.x1 = 104.033
                it.y1 = 120.785
            }
            lining2.goal = Rect2D().also {
                it.x0 = 101.221
                it.y0 = 120.58500000000001
                it.x1 = 103.011
                it.y1 = 120.785
            }
            lining2.pluslist.add(Rect2D().also {
                it.x0 = 102.52000000000001
                it.x1 = 105.33999999999999
                it.y0 = 118.235
                it.y1 = 120.785
            })

            val json2 = GsonLib.toJson(lining2)
            println(json2)

            val lining3 = Rule32PlusLocking()
            lining3.name = "LD02出口"
            lining3.from = Rect2D().also {
                it.x0 = 101.221
                it.y0 = 120.58500000000001
                it.x1 = 103.011
                it.y1 = 120.785
            }
            // This goal spans x 0 to 999 and ends at y = 118.235, the same y at which the plus box
            // below starts, so the two share an edge.
            lining3.goal = Rect2D().also {
                it.x0 = 0.000
                it.y0 = 0.000
                it.x1 = 999.000
                it.y1 = 118.235
            }

            lining3.pluslist.add(Rect2D().also {
                it.x0 = 102.120
                it.x1 = 105.740
                it.y0 = 118.235
                it.y1 = 120.785
            })

            val json3 = GsonLib.toJson(lining3)

            println(json3)

            val lining4 = Rule32PlusLocking()
            lining4.name = "LD01入口"
            // This from box is 0.7 wide in x, while the plus box below is only 0.2 wide, so
            // fromshape() and plusshape() differ in width here.
            lining4.from = Rect2D().also {
                it.x0 = 99.900
                it.y0 = 117.33800000000001
                it.x1 = 100.600
                it.y1 = 119.570
            }
            lining4.goal = Rect2D().also {
                it.x0 = 99.900
                it.y0 = 122.84700000000001
                it.x1 = 100.100
                it.y1 = 124.637
            }

            lining4.pluslist.add(Rect2D().also {
                it.x0 = 99.900
                it.x1 = 100.100
                it.y0 = 116.78500000000001
                it.y1 = 124.637
            })

            val json4 = GsonLib.toJson(lining4)

            println(json4)

            val lining5 = Rule32PlusLocking()
            lining5.name = "LD01出口"
            lining5.from = Rect2D().also {
                it.x0 = 99.900
                it.y0 = 122.84700000000001
                it.x1 = 100.600
                it.y1 = 124.637
            }
            // The goal ends at y = 117.138, above the plus box's lower edge of 116.785, so the two
            // overlap in y.
            lining5.goal = Rect2D().also {
                it.x0 = 0.000
                it.y0 = 0.000
                it.x1 = 999.000
                it.y1 = 117.13799999999999
            }

            lining5.pluslist.add(Rect2D().also {
                it.x0 = 99.900
                it.x1 = 100.100
                it.y0 = 116.78500000000001
                it.y1 = 124.637
            })

            val json5 = GsonLib.toJson(lining5)
            println(json5)

            val lining6 = Rule32PlusLocking()
            lining6.name = "IBOX01入口1"
            lining6.from = Rect2D().also {
                it.x0 = 102.02000000000001
                it.y0 = 118.235
                it.x1 = 105.83999999999999
                it.y1 = 119.570
            }
            lining6.goal = Rect2D().also {
                it.x0 = 108.619
                it.y0 = 120.58500000000001
                it.x1 = 108.81899999999999
                it.y1 = 120.785
            }

            // This plus box is identical to lining6.from, so plusshape() holds one rectangle equal
            // to fromshape().
            lining6.pluslist.add(Rect2D().also {
                it.x0 = 102.02000000000001
                it.x1 = 105.83999999999999
                it.y0 = 118.235
                it.y1 = 119.570
            })

            val json6 = GsonLib.toJson(lining6)

            println(json6)

            val lining7 = Rule32PlusLocking()
            lining7.name = "IBOX01入口2"
            lining7.from = Rect2D().also {
                it.x0 = 103.83300000000001
                it.y0 = 119.37
                it.x1 = 104.033
                it.y1 = 120.785
            }
            lining7.goal = Rect2D().also {
                it.x0 = 108.619
                it.y0 = 120.58500000000001
                it.x1 = 108.81899999999999
                it.y1 = 120.785
            }

            // Compared with lining2's plus box, this one is narrower in x (102.733 to 105.133,
            // width 2.4) but has the same y span.
            lining7.pluslist.add(Rect2D().also {
                it.x0 = 102.73300000000002
                it.x1 = 105.133
                it.y0 = 118.235
                it.y1 = 120.785
            })

            val json7 = GsonLib.toJson(lining7)

            println(json7)
        }
    }
}
