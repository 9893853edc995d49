/*
 * Keeps the latest reset-position command record per robot, in a local cache only. save() replaces
 * any earlier record for that robot.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.rcs.agvcmd.ResetPositionCmd
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 车辆复位位置指令记录，按车辆 id 在本地缓存
 */
data class ResetPositionLog(
    var robotId:Long,
    var sceneId:Long,
    var expectedSceneId:Long,
    var cmd:ResetPositionCmd,
){
    /**
     * Starts false. Because it is declared in the body, it is left out of equals, hashCode and
     * copy, so a copy starts false again.
     */
    val handled = AtomicBoolean(false)

    fun save(){
        gCachedLogs.put(robotId,this)
    }

    companion object{
        val gCachedLogs:Cache<Long,ResetPositionLog> = CacheBuilder.newBuilder().expireAfterAccess(1,TimeUnit.HOURS).build()

        fun getCachedLog(robotId:Long):ResetPositionLog?{
            return gCachedLogs.getIfPresent(robotId)
        }
    }
}
