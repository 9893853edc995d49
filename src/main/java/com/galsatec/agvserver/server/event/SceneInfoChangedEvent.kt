/*
 * Scene edit event; its two flags set the kind of change.
 */
package com.galsatec.agvserver.server.event

/**
 * 场景编辑事件
 */
class SceneInfoChangedEvent {
    /** 场景id */
    var sceneId = 0L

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
