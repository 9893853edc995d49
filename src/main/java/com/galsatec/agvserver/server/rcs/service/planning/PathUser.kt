/*
 * Holds a robot id with functions that return its duty flag, priority, chassis length and radar
 * length fresh on each call.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.agvserver.server.constant.RobotDutyFlag

data class PathUser(
    val robotid: Long, // 机器人id
    val dutyflag: () -> RobotDutyFlag, // 机器人状态, 需保持实时更新
    val priority: () -> String, // 搬运priority
    val chaslen: () -> Double, // 底盘长
    val radarlen: () -> Double, // 雷达长
)
