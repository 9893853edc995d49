package com.galsatec.agvserver.server.pipeline.config

import com.galsatec.agvserver.server.rcs.model.PointModel

/**
 * 点位查询：按点 id 或坐标取点位对象，并判定角度是否相等。
 */
interface IPointLookup {
    /** 点 id → 点位模型；未知 id 返回 null。 */
    fun ofId(id: Long): PointModel?

    /** 坐标 (x, y) → 对应位于此处的点位模型；未命中返回 null。 */
    fun ofXy(x: Double, y: Double): PointModel?

    /** 两角度是否视为相等。 */
    fun angleEquals(a: Double, b: Double): Boolean

    companion object {
        /**
         * Resolves nothing and never matches an angle, so point checks built on it always fail.
         */
        val EMPTY = object : IPointLookup {
            override fun ofId(id: Long) = null
            override fun ofXy(x: Double, y: Double) = null
            override fun angleEquals(a: Double, b: Double) = false
        }
    }
}
