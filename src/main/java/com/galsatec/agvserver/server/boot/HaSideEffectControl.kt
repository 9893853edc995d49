package com.galsatec.agvserver.server.boot

/**
 * @brief 副作用的停止与恢复控制
 */
interface HaSideEffectControl {

    /** @brief 停止副作用 */

    fun stopHaSideEffect()

    /** @brief 恢复副作用 */

    fun resumeHaSideEffect()
}
