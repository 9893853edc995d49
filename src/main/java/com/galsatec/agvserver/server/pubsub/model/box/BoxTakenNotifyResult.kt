/*
 * Reply form of BoxTakenNotify that adds a success flag, false by default, and an optional
 * message.
 */
package com.galsatec.agvserver.server.pubsub.model.box

class BoxTakenNotifyResult : BoxTakenNotify() {

    // 结果
    var success: Boolean = false

    // 消息
    var message: String? = null

    override fun toString(): String {
        return "BoxTakenNotifyResult(super=${super.toString()}, success=$success, message=$message)"
    }
}
