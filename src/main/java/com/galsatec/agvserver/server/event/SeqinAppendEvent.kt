/*
 * Event carrying one task id, which defaults to 0, with a readable toString.
 */
package com.galsatec.agvserver.server.event

/**
 * 追加行序完成事件
 */
class SeqinAppendEvent {
    var taskId = 0L

    override fun toString(): String {
        return "SeqinAppendEvent(taskId=$taskId)"
    }
}
