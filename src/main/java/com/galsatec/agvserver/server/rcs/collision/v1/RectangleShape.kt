/*
 * Represents an axis-aligned rectangle by its four edge coordinates and tests it against other
 * collision shapes. Overlap with rectangles and circles is worked out directly from the edges. JTS
 * shapes are tested through a JTS geometry that is built lazily from the same edges and then
 * cached. Composite and time-windowed shapes are handed to their own intersects so that their
 * rules apply.
 */
package com.galsatec.agvserver.server.rcs.collision.v1

import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.v2.ISupportGeometry
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.common.strings.DoubleExtension.format
import com.vividsolutions.jts.geom.Geometry
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

data class RectangleShape(
        var left: Double,
        var right: Double,
        var top: Double,
        var bottom: Double
) :IShape, ISupportGeometry {

    companion object {
        /**
         * A zero-area rectangle at the origin. Under the strict overlap test below it never
         * intersects another RectangleShape, because max(0, l) < min(0, r) cannot hold.
         */
        val Empty:RectangleShape = RectangleShape(0.0,0.0,0.0,0.0)
    }

    /**
     * Declared in the class body, so it is outside equals, hashCode and copy, and a copy starts
     * with no cached geometry.
     */
    private var _geometry : Geometry? = null
    override fun geometry(): Geometry {
        _geometry?.let {
            return it
        }

        // Centre and absolute spans give the same rectangle whether or not left < right. It is
        // built on the first call only and reused on every later call.
        val r = JtsShapeFactory.newrectangle((left+right)/2, (top+bottom)/2, abs(right-left),abs(top-bottom))

        this._geometry = r
        return r
    }

    override fun intersects(other: IShape): Boolean {
        return when(other){
            is RectangleShape -> {
                // Corners of the overlap box of both rectangles. The strict < means rectangles
                // that only share an edge, such as right=2 against left=2, do not intersect.
                val x1 = max(this.left, other.left)
                val y1 = max(this.bottom, other.bottom)
                val x2 = min(this.right, other.right)
                val y2 = min(this.top, other.top)
                x1 < x2 && y1 < y2
            }
            is CircleShape-> {

                // 2.1 找到Rect上，离圆心最近的点坐标(x,y)
                // 对x做比较, 判断圆心中心在宽度(对应x轴)上的位置
                val x = if (other.x > this.right) {
                    // 在右边外面
                    // 计算圆心最近点是右侧的X轴边的点
                    this.right
                } else if (other.x < this.left ){
                    // 在左边外面
                    // 计算圆心最近点是左侧的X轴边的点
                    this.left
                } else {
                    // 在左右之间
                    // 最近点就是圆心对应的X值
                    other.x
                }

                // 对y做比较, 判断圆心中心在高度(对应y轴)上的位置
                val y = if (other.y > this.top) {
                    // 在上边外面
                    this.top
                } else if (other.y < this.bottom) {
                    // 在下边外面
                    this.bottom
                } else {
                    // 在上下之间, 最近点就是圆心对应的Y值
                    other.y
                }

                // 求距离的平方
                val dd = (x - other.x).pow(2) + (y - other.y).pow(2)

                // 求半径的平方
                val rr = other.r.pow(2)

                // 判断距离
                dd <= rr
            }
            is JtsShape -> {
                this.geometry().intersects(other.geometry)
            }
            is CompositeShape -> {
                // The children are tested against this rectangle, so a single overlapping child is
                // enough for a hit.
                other.children.any{
                    it.intersects(this)
                }
            }
            is TimedRectangle -> {
                // Delegated so that the timed shape's expiry check is applied.
                other.intersects(this)
            }
            else -> throw IllegalArgumentException("unknown shape class: ${other::class.java.name}")
        }
    }

    override fun contains(x: Double, y: Double): Boolean {
        // Edges are inclusive here, unlike the strict rectangle overlap test.
        return this.left <= x && this.right >= x && this.bottom <= y && this.top >= y
    }

    override fun covers(other: IShape): Boolean {
        TODO("Not yet implemented")
    }

    override fun area(): Double {
        return (abs(left - right) * abs(top- bottom))
    }

    override fun validate(): Boolean {
        return true
    }

    override fun toString(): String {
        return "${this::class.java.simpleName}(l=${this.left.format(3)}, r=${this.right.format(3)}, t=${this.top.format(3)}, b=${this.bottom.format(3)})"
    }

}
