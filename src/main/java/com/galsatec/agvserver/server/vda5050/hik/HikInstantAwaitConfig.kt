/*
 * Holds the fixed three-second await budget and exposes the environment-configured order publish
 * delay.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.vda5050.Vda5050Env

/** 海康同步即时指令等待预算；口径 3s。 */
object HikInstantAwaitConfig {

    const val AWAIT_TIMEOUT_SEC = 3L

    /** 海康 order 下发延迟（毫秒），取自环境配置。 */
    fun orderPublishDelayMs(): Long = Vda5050Env.hikOrderPublishDelayMs()
}
