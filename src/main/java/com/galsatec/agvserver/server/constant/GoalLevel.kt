/*
 * Goal tiers for an AGV target, with levels from 0 (default) to 3 (parking zone).
 */
package com.galsatec.agvserver.server.constant

/**
 *	指定agv目标为某种等级的目标：去取货A需要先去取货B点
 */
enum class GoalLevel(val level: Int) {
    Default(0),
    SecondGoal(1),
    WaitingZone(2),
    ParkingZone(3),
}
