/*
 * Reply to a done notification that repeats all the notify fields and adds success and message,
 * which stay false and null until set.
 */
package com.galsatec.agvserver.server.pubsub.model.taking

class TakingDoneNotifyResult : TakingDoneNotify() {
    var success: Boolean = false; //是否成功
    var message: String? = null; //返回消息

    override fun toString(): String {
        return "TakingDoneNotifyResult(super=${super.toString()}, success=$success, message=$message)"
    }

}
