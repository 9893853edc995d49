/*
 * Asks for a lift binding when the robot must change scenes and none is held. The scene it needs
 * is the source before carrying, otherwise the destination. For example, carrying in scene A
 * toward B with a bound value of 0 gives BIND_LIFT.
 */
package com.galsatec.agvserver.server.shelftransfer.movingrules

import com.galsatec.agvserver.server.lift.LiftBindingService
import com.galsatec.agvserver.server.rcs.model.SceneModel

/**
 * 移动规则06: 即将前往的场景（未携货时为源场景，携货时为目标场景）不是当前场景，
 * 且尚未绑定电梯时，绑定电梯
 */
object Rule06BindLift : IMovingRule {
    override fun hit(state: MovingState): Boolean {
        if (state.onlyOneScene()) {
            return false
        }
        //--没有携货，目标场景=源场景；携货，目标场景=目标场景
        val targetScene = if (!(state.carrying || state.released)) state.srcScene else state.dstScene

        if (state.scene.sceneid == targetScene.sceneid) {
            return false
        }

        // Any value above zero counts as a lift already bound; zero or a negative value lets the
        // rule fire.
        if (LiftBindingService.getBoundLift(state.robot.robotId) > 0) {
            return false
        }
        return true
    }

    override fun policy(): MovingPolicy {
        return MovingPolicy.BIND_LIFT
    }
}
