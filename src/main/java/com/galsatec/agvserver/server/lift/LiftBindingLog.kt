/*
 * Records which lift a robot was bound to and when, in epoch milliseconds; expired becomes true
 * once more than 15 minutes have passed since timestamp.
 */
package com.galsatec.agvserver.server.lift

import java.util.concurrent.TimeUnit

data class LiftBindingLog(
    // 机器人ID
    var robotId: Long = 0,
    // 电梯编号
    var liftNo: Int = 0,
    // 绑定时间
    var timestamp: Long = 0,
) {
    fun expired(): Boolean {
        val now = System.currentTimeMillis()
        return now - timestamp > BINDING_EXPIRE_MILLIS
    }

    companion object {
        // 15分钟过期
        val BINDING_EXPIRE_MILLIS = TimeUnit.SECONDS.toMillis(15 * 60)
    }
}
