/*
 * Mirrors Rule04 after pickup or release: it sends the robot to the putting point in a
 * single-scene transfer, or once it is in the destination scene away from the lift point.
 */
package com.galsatec.agvserver.server.shelftransfer.movingrules

/**
 * 移动规则05: 在目标场景的非电梯点，前往放货点
 */
object Rule05GotoPuttingPoint : IMovingRule {
    override fun hit(state: MovingState): Boolean {
        if (!(state.carrying || state.released)) {
            return false
        }
        // The same scene case skips the scene and lift-point checks.
        if (state.onlyOneScene()) {
            return true
        }
        if (!state.atDstScene()) {
            return false
        }
        if (state.atLiftPoint()) {//--此时应在出电梯点（在目标场景）
            return false
        }
        return true
    }

    override fun policy(): MovingPolicy {
        return MovingPolicy.GOTO_DST_POINT
    }
}
