package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.common.strings.DoubleExtension
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 *
 * 一块2D区域
 *
 * 一个矩形区域
 *
 * 通常实现得注意点：x0左面的点要比x1右面的点要小。
 *
 * y0上面的点要比y1底部的点要小。
 *
 * @property x0 左
 * @property y0 上
 * @property x1 右
 * @property y1 底
 */
open class Rect2D {
    open var x0 = 0.0
    open var y0 = 0.0
    open var x1 = 0.0
    open var y1 = 0.0

    fun center(): Point2D = Point2D().also { point2D ->
        point2D.x = (this.x0 + this.x1) / 2
        point2D.y = (this.y0 + this.y1) / 2
    }

    /**
     * 点是否在区域内
     * @param x 横坐标
     * @param y 纵坐标
     * @return Boolean
     */
    fun covers(x: Double, y: Double): Boolean = x in this.x0..this.x1 && y in this.y0..this.y1

    /**
     * 线段的外包矩形（各边放宽0.01）是否与区域相交
     * @param srcx 起点X
     * @param srcy 起点Y
     * @param dstx 终点X
     * @param dsty 终点Y
     * @return Boolean
     */
    fun covers(srcx: Double, srcy: Double, dstx: Double, dsty: Double): Boolean {
        // Padding by 0.01 lets a horizontal or vertical segment, whose box would otherwise be
        // zero-wide, still count when it touches an edge.
        val x1 = min(srcx, dstx) - 0.01
        val x2 = max(srcx, dstx) + 0.01
        val y1 = min(srcy, dsty) - 0.01
        val y2 = max(srcy, dsty) + 0.01

        // A box overlap test, not an exact segment test: a diagonal segment can pass the corner of
        // the rect without touching it.
        return this.x0 <= x2 && x1 <= this.x1 && this.y0 <= y2 && y1 <= this.y1
    }

    /**
     * Width and height use abs, so a swapped rect with nonzero size is not empty, although
     * covers() still rejects every point in it.
     */
    fun isEmpty(): Boolean = this === emptyRect2D || width() <= 0 || height() <= 0

    fun width() = abs(x1 - x0)

    fun height() = abs(y1 - y0)

    override fun toString(): String {
        return "Rect2D(x0=${DoubleExtension.format(this.x0, 3)}, y0=${DoubleExtension.format(this.y0, 3)}, x1=${DoubleExtension.format(this.x1, 3)}, y1=${DoubleExtension.format(this.y1, 3)})"
    }

    companion object {
        /**
         * 各边固定为0的空区域，赋值无效
         */
        val emptyRect2D: Rect2D = object : Rect2D() {
            override var x0: Double
                get() = 0.0
                set(value) {}
            override var y0: Double
                get() = 0.0
                set(value) {}
            override var x1: Double
                get() = 0.0
                set(value) {}
            override var y1: Double
                get() = 0.0
                set(value) {}
        }
    }
}
