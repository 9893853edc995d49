/*
 * Keeps one release command record per robot and task. Each record is stored as JSON in Redis for
 * two days and in a local cache that drops entries after an hour without access. getCachedLog
 * tries the local cache first, then Redis.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit

@Suppress("UNUSED")
data class ReleaseLog(
    var robotId:Long,
    var taskId:Long,
    var cmdNO:Long,
    var cmdString:String,
    var timeNanos:Long = Helpers.nanos(),//指令发送时间，单位纳秒
){
    /**
     * The key has no command number, so each save for the same robot and task replaces the earlier
     * record.
     */
    val redisKey:String get() = genRedisKey(robotId,taskId)

    fun save(){
        RedisService.instance()?.setex(redisKey,GsonLib.toJson(this), gRedisExpireSeconds)
        gCachedLogs.put(redisKey,this)
    }

    companion object{
        val gCachedLogs:Cache<String,ReleaseLog> = CacheBuilder.newBuilder().expireAfterAccess(1,TimeUnit.HOURS).build()
        val gRedisExpireSeconds = Duration.ofDays(2).toSeconds().toInt()

        fun genRedisKey(robotId:Long,taskId:Long):String{
            // Robot 5 and task 12 give "transfer:ReleaseLog:5:12".
            return "transfer:ReleaseLog:$robotId:$taskId"
        }

        fun getCachedLog(robotId:Long,taskId:Long):ReleaseLog?{
            val key = genRedisKey(robotId,taskId)
            val log = gCachedLogs.getIfPresent(key)
            if(log!=null) return log

            // 本地缓存没有时从 Redis 读取，只接受有效的记录
            val json = RedisService.instance()?.get(key)
            json?.let {
                val temp = GsonLib.toObject(it,ReleaseLog::class.java)
                // With a zero or negative id, the Redis record is rejected and null is returned.
                if(temp.robotId>0L && temp.taskId > 0L){
                    gCachedLogs.put(key,temp)
                    return@getCachedLog temp
                }
            }
            return null
        }
    }
}
