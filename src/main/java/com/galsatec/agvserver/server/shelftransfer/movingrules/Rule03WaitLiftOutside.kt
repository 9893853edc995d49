/*
 * Sends the robot back to the waiting point under the same preconditions as Rule02, when any entry
 * condition fails: off the route, lift elsewhere, or door closed. With equal lift answers, exactly
 * one of Rule02 and Rule03 fires; separate status calls may disagree.
 */
package com.galsatec.agvserver.server.shelftransfer.movingrules

import com.galsatec.agvserver.server.lift.LiftPointService

/**
 * 移动规则03: 未到达源/目标场景，不在电梯点，且不能进入电梯时，回到电梯等待点进行等待
 */
object Rule03WaitLiftOutside : IMovingRule {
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
        // As in Rule02, released also counts as heading for the destination here.
        if (state.carrying || state.released) {//--还未到达目标场景，且不能进入电梯
            // If the robot is not on the way to the lift, the || stops before any lift status call
            // is made.
            return !state.atDstScene()
                    && (!state.onWayToLift() || !state.isLiftAtCurFloor || !state.isLiftDoorOpened)
        }
        return !state.atSrcScene()
                && (!state.onWayToLift() || !state.isLiftAtCurFloor || !state.isLiftDoorOpened)
    }

    override fun policy(): MovingPolicy {
        return MovingPolicy.GOTO_WAIT_POINT
    }
}
