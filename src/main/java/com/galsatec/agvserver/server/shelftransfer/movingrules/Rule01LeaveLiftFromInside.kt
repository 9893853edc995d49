package com.galsatec.agvserver.server.shelftransfer.movingrules

import com.galsatec.agvserver.server.lift.LiftPointService

/**
 * 移动规则01: 在电梯内到达出电梯点
 */
object Rule01LeaveLiftFromInside : IMovingRule {
    override fun hit(state: MovingState): Boolean {
        //--1.不必在同一个场景
        if (state.onlyOneScene()) {
            return false
        }
        //--2.当前场景必须绑定了电梯
        if (!LiftPointService.hasBoundLift(state.robot.robotId, state.scene.sceneid)) {
            return false
        }
        if (!state.atLiftPoint()) {//--不在电梯点
            return false
        }
        // While carrying or after release, the robot may leave only on the destination floor;
        // otherwise only on the source floor.
        if (state.carrying || state.released) {//--已经在目标场景的电梯点，且电梯在目标场景，门开
            return state.atDstScene() && state.isLiftAtDstFloor && state.isLiftDoorOpened
        }
        //--在源场景的电梯点，且电梯在源场景，门开
        return state.atSrcScene() && state.isLiftAtSrcFloor && state.isLiftDoorOpened
    }

    override fun policy(): MovingPolicy {
        return MovingPolicy.GOTO_EXIT_POINT
    }
}
