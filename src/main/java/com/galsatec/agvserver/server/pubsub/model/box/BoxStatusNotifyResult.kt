/*
 * Reply form of BoxStatusNotify that adds a success flag, false by default, and an optional
 * message.
 */
package com.galsatec.agvserver.server.pubsub.model.box

class BoxStatusNotifyResult : BoxStatusNotify() {
    // 结果
    var success: Boolean = false
    // 消息
    var message: String? = null

    override fun toString(): String {
        return "BoxStatusNotifyResult(super=${super.toString()}, success=$success, message=$message)"
    }
}
