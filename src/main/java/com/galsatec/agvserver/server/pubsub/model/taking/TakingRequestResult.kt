/*
 * Reply to a request that echoes its fields and adds success, message and a ready flag. All three
 * start as false or null until the responder sets them.
 */
package com.galsatec.agvserver.server.pubsub.model.taking

class TakingRequestResult : TakingRequest() {
        var success: Boolean = false; //是否成功
        var message: String? = null; //返回消息
        var readyflag: Boolean = false;//准备信号

        override fun toString(): String {
                return "TakingRequestResult(super=${super.toString()}, success=$success, message=$message, readyflag=$readyflag)"
        }


}
