/*
 * A two-dimensional point whose x and y are open so that a subclass can override them; toJson and
 * toString pass both through format(3).
 */
package com.galsatec.agvserver.server.model

import com.galsatec.common.strings.DoubleExtension.format

/**
 * 路径点。
 */
open class CurvePoint(
    /**坐标*/
    open var x: Double = 0.0,
    open var y: Double = 0.0,

    ) {
    companion object {
        /**
         * A shared sentinel: its getters always return 0.0 and its setters discard the value, so
         * writing through a default point has no effect.
         */
        private val Empty = object : CurvePoint() {
            override var x: Double
                get() = 0.0
                set(value) {}
            override var y: Double
                get() = 0.0
                set(value) {}
        }
        val empty: CurvePoint
            get() = Empty
    }

    fun toJson(): String {
        return """{"x":${x.format(3)},"y":${y.format(3)}}"""
    }

    override fun toString(): String {
        return "CurvePoint(x=${x.format(3)}, y=${y.format(3)})"
    }

}
