/*
 * Tolerance values. value is a var, so a change to one entry is seen by every user of that
 * constant.
 */
package com.galsatec.agvserver.server.constant

enum class RobotTolerance(var value: Double) {
    MaxXY(0.15),
    MaxAngle(10.0),
    SpeedUPSeconds(5.0),
    MaxTaskSeconds(120.0),   // 动作执行最长持续时间
    MinSafeDistance(0.5),
    MinAvoidWaitingSeconds(3.0),
    MaxLockingDistance(999.0),
    MinLinearSpeed(0.0001),
    MinAngularSpeed(0.0001),
}
