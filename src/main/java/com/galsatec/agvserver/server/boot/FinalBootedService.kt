package com.galsatec.agvserver.server.boot

import java.util.concurrent.atomic.AtomicBoolean

/**
 * @brief 最后一个启动服务：运行即标记启动完成
 */
object FinalBootedService : Runnable {

    // runflag 是否已运行

    val runflag = AtomicBoolean(false)
    /**
     * compareAndSet makes repeated runs harmless; the flag only ever goes from false to true.
     */
    override fun run() {
        //为完成给出标记
        runflag.compareAndSet(false, true)
    }

    /** @brief 是否已运行完成 */

    fun started() = runflag.get()
}
