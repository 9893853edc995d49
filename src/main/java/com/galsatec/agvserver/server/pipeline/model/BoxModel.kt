/*
 * Resolves an IOSwapBox's source and destination cells and points against a scene, yielding a
 * BoxModel only when all four are found.
 */
package com.galsatec.agvserver.server.pipeline.model

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel

/**
 * 原有 IOSwapBox + 从场景图解析出的 cell/point。
 *
 * 解析失败时通过 [onMissing] 回调交回调用方。
 */
data class BoxModel(
    val box: IOSwapBox,
    val srcCell: CellInfo,
    val srcPoint: PointModel,
    val dstCell: CellInfo,
    val dstPoint: PointModel,
) {
    companion object {
        /**
         * Lookups run in order: source cell, source point, destination cell, destination point.
         * The first miss calls onMissing with that stage's name and returns null, so later lookups
         * are skipped.
         */
        fun of(
            scene: SceneModel,
            box: IOSwapBox,
            onMissing: (IOSwapBox, reason: String) -> Unit = { _, _ -> },
        ): BoxModel? {
            val srcCell = scene.cellof(box.srccellid, box.srcalias)
                ?: return onMissing(box, "srccell").let { null }
            val srcPoint = scene.pointOf(box.srcpointid)
                ?: return onMissing(box, "srcpoint").let { null }
            val dstCell = scene.cellof(box.dstcellid, box.dstalias)
                ?: return onMissing(box, "dstcell").let { null }
            val dstPoint = scene.pointOf(box.dstpointid)
                ?: return onMissing(box, "dstpoint").let { null }
            // Reached only when all four lookups succeeded.
            return BoxModel(box, srcCell, srcPoint, dstCell, dstPoint)
        }
    }
}
