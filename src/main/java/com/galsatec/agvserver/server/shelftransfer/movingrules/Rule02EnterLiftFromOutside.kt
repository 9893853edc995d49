/*
 * Sends the robot to the lift point when it sits in a bound scene off the lift point, has not
 * reached its target scene, and is on the way to the lift. The lift must also be at this floor
 * with its door open. The target scene is the destination while carrying or released, otherwise
 * the source.
 */
package com.galsatec.agvserver.server.shelftransfer.movingrules

import com.galsatec.agvserver.server.lift.LiftPointService

/**
 * 移动规则02: 未到达源/目标场景，电梯在当前场景且门开，前往电梯点
 */
object Rule02EnterLiftFromOutside : IMovingRule {
    override fun hit(state: MovingState): Boolean {
        //--1.不必在同一个场景
        if (state.onlyOneScene()) {
            return false
        }
        //--2.当前场景必须绑定了电梯
        if (!LiftPointService.hasBoundLift(state.robot.robotId, state.scene.sceneid)) {
            return false
        }
        if (state.atLiftPoint()) {//--在电梯点
            return false
        }
        if (state.carrying || state.released) {//--还未到达目标场景
            // The && chain stops early, so the lift is queried only once the scene and route
            // checks pass.
            return !state.atDstScene()
                    && state.onWayToLift()
                    && state.isLiftAtCurFloor
                    && state.isLiftDoorOpened
        }
        //--还未到达源场景
        return !state.atSrcScene()
                && state.onWayToLift()
                && state.isLiftAtCurFloor
                && state.isLiftDoorOpened
    }

    override fun policy(): MovingPolicy {
        return MovingPolicy.GOTO_LIFT_POINT
    }
}
