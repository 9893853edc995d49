/*
 * Before any load is carried or released, sends the robot to the taking point. This happens in a
 * single-scene transfer, or once the robot is in the source scene away from its lift point.
 */
package com.galsatec.agvserver.server.shelftransfer.movingrules

/**
 * 移动规则04: 在源场景的非电梯点，前往拿货点
 */
object Rule04GotoTakingPoint : IMovingRule {
    override fun hit(state: MovingState): Boolean {
        if (state.carrying || state.released) {
            return false
        }
        // A single-scene transfer hits even on a lift point, because no lift is involved.
        if (state.onlyOneScene()) {
            return true
        }
        if (!state.atSrcScene()) {
            return false
        }
        if (state.atLiftPoint()) {//--此时应在出电梯点（在源场景）
            return false
        }
        return true
    }

    override fun policy(): MovingPolicy {
        return MovingPolicy.GOTO_SRC_POINT
    }
}
