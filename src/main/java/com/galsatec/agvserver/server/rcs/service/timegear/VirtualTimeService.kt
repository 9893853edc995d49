/*
 * Hands out one clock per scene id, creating a SimpleTimer on first request; nothing here removes
 * entries.
 */
package com.galsatec.agvserver.server.rcs.service.timegear

/**虚拟时钟服务。
 * 一个场景好比一个游戏世界，里面的时钟可以有倍速。
 * 场景时钟缓存: Map(键key：场景号，值value：时钟实例)
 * */
object VirtualTimeService {
    /**场景时钟缓存: Map(键key：场景号，值value：时钟实例)*/
    private val scenetimers = mutableMapOf<Long, ITimer>()

    /**获取场景时钟。*/
    fun ofscene(sceneid: Long): ITimer = synchronized(scenetimers) {
        // Synchronized so that concurrent calls for the same scene get the same instance.
        scenetimers.getOrPut(sceneid) { SimpleTimer(sceneid) }
    }

}
