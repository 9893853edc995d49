/*
 * Event carrying one task id, which defaults to 0, with a readable toString.
 */
package com.galsatec.agvserver.server.event

/**
 * 进站请求完成事件
 */
class SeqinCompleteEvent {
    var taskId = 0L

    override fun toString(): String {
        return "SeqinCompleteEvent(taskId=$taskId)"
    }
}
