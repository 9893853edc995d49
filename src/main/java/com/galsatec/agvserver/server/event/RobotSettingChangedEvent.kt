package com.galsatec.agvserver.server.event

/**
 * 机器人配置修改事件
 *
 * @property robotId 机器人id
 */
class RobotSettingChangedEvent {
    /**
     * Defaults to 0 until assigned, so 0 means no robot set.
     */
    var robotId: Long = 0L
}
