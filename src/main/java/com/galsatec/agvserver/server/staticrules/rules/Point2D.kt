/*
 * A mutable 2D point with a tolerant coordinate match and a shared fixed origin.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.common.strings.DoubleExtension

/**
 *
 * 点
 * @property x 横坐标
 * @property y 纵坐标
 */
open class Point2D {

    open var x = 0.0
    open var y = 0.0
    /**
     * True when both coordinates lie within 0.1 of this point, bounds included; for example (1.05,
     * 2.0) matches (1.0, 2.0).
     */
    fun matches(x: Double, y: Double): Boolean = x >= this.x - 0.1 && x <= this.x + 0.1 && y >= this.y - 0.1 && y <= this.y + 0.1

    companion object {
        /**
         * 固定为(0,0)的空点，赋值无效
         */
        val emptyPoint2D: Point2D = object : Point2D() {
            // The getter pins the value to 0.0 and the setter discards writes, so the shared empty
            // point can't be altered.
            override var x: Double
                get() = 0.0
                set(value) {}
            override var y: Double
                get() = 0.0
                set(value) {}
        }
    }

    override fun toString(): String {
        return "Point2D(x=${DoubleExtension.format(this.x, 3)}, y=${DoubleExtension.format(this.y, 3)})"
    }
}
