/*
 * Reply form of BoxReleasedNotify that adds a success flag, false by default, and an optional
 * message.
 */
package com.galsatec.agvserver.server.pubsub.model.box

class BoxReleasedNotifyResult : BoxReleasedNotify() {
    // 结果
    var success: Boolean = false
    // 消息
    var message: String? = null

    override fun toString(): String {
        return "BoxReleasedNotifyResult(robotid=$robotid, cell=$cell, box=$box, server=$server, success=$success, message=$message)"
    }
}
