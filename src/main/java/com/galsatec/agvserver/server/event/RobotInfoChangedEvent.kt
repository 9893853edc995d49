/*
 * Robot info change event; its two flags set the kind of change.
 */
package com.galsatec.agvserver.server.event

/**
 * 机器人信息配置修改事件
 *
 */
class RobotInfoChangedEvent {
    var robotId: Long = 0L

    /**
     * 是否是新增实体
     */
    var insertFlag: Boolean = false

    /**
     * 是否是删除实体
     */
    var deleteFlag: Boolean = false

    val isInserted: Boolean
        get() = insertFlag

    val isDeleted: Boolean
        get() = deleteFlag

    /**
     * Update means neither flag is set; with both set, isInserted and isDeleted are both true.
     */
    val isUpdated: Boolean
        get() = isInserted.not() && isDeleted.not()
}
