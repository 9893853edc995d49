/*
 * Each moving rule pairs a test over a MovingState with the MovingPolicy it stands for.
 */
package com.galsatec.agvserver.server.shelftransfer.movingrules

interface IMovingRule {
    fun hit(state: MovingState): Boolean

    fun policy(): MovingPolicy

    companion object {
        /**
         * Holds the six rule objects in a read-only list, in their numbered order.
         */
        val ALL: List<IMovingRule> =
            listOf(
                Rule01LeaveLiftFromInside,
                Rule02EnterLiftFromOutside,
                Rule03WaitLiftOutside,
                Rule04GotoTakingPoint,
                Rule05GotoPuttingPoint,
                Rule06BindLift,
            )
    }
}
