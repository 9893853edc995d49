/*
 * Plans several agents in a scene from parallel lists of starts, start directions and goals.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel

interface IRealMAPFSolver {
    fun solve(
        scene: SceneModel,
        starts: List<PointModel>,
        startdirs: List<Double>,
        goals: List<PointModel>
    ): List<MovingPlan>
}
