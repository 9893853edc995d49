package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.vda5050.Vda5050Env

/**
 * 即时动作等待相关参数。
 */
object HuarayInstantAwaitConfig {

    /** 发令后 await 状态流超时（秒）。 */
    const val AWAIT_TIMEOUT_SEC = 3L

    /** 发令延迟（毫秒），取自 [Vda5050Env.hikOrderPublishDelayMs]。 */
    fun orderPublishDelayMs(): Long = Vda5050Env.hikOrderPublishDelayMs()
}
