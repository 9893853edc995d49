package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/***
 * 机器人要执行的任务path规划发生变化
 * @param robot 当前机器人
 */
data class BeforeRcsMovePathReplannedEvent(val robot: SmartAgv2403){

}
