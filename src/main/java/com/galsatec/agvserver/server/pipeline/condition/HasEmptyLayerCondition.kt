/*
 * Predefined condition that holds when Common.firstEmptyLayerIndex is above zero.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object HasEmptyLayerCondition : IPredefinedCondition {
    override fun code() = "has-empty-layer"
    override fun name() = "背篓:有空层"
    override fun eval(robot: SmartAgv2403): Boolean {
        // A result of zero or below counts as having no empty layer.
        return Common.firstEmptyLayerIndex(robot) > 0
    }
}
