/*
 * Adapts a SceneModel to IPointLookup, delegating id and coordinate lookups to the scene.
 */
package com.galsatec.agvserver.server.pipeline.config

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel

/**
 * 基于 [SceneModel] 的点位查询适配器。
 */
class ScenePointLookup(private val scene: SceneModel) : IPointLookup {
    override fun ofId(id: Long): PointModel? = scene.pointOf(id)

    override fun ofXy(x: Double, y: Double): PointModel? = scene.pointOf(x, y)

    /**
     * The scene's maxAngleMiss is passed to PointHelper.angleequals as the allowed angle
     * difference.
     */
    override fun angleEquals(a: Double, b: Double): Boolean =
        PointHelper.angleequals(a, b, scene.info.maxAngleMiss)
}
