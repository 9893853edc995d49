/*
 * Holds a robot's goal and a newgoal that defaults to it; isgoalchanged compares only their
 * pointId values.
 */
package com.galsatec.agvserver.server.staticrules

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterSettingGoalEvent(val robot: SmartAgv2403, var goal: PointModel, var newgoal: PointModel = goal) {
    fun isgoalchanged(): Boolean {
        return this.newgoal.pointId != this.goal.pointId
    }
}
