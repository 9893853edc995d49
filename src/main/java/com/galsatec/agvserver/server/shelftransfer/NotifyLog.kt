/*
 * Records a pick or drop notification per robot, task and action. Each record is stored as JSON in
 * Redis and in a local cache under the same key. getCachedLog reads the local cache first, falls
 * back to Redis, and caches what it finds.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * 取货(ACTION_PICK)/放货(ACTION_DROP)通知记录，保存到 Redis 并在本地缓存
 */
@Suppress("UNUSED")
data class NotifyLog(
    var robotId:Long,
    var taskId:Long,
    var orderNo:String,
    var shelfCode:String,
    var locationCode:String,
    var action:String,
    var timeNanos:Long = Helpers.nanos(),//指令发送时间，单位纳秒
){
    val redisKey:String get() = genRedisKey(robotId,taskId,action)

    fun save(){
        // If RedisService.instance() is null, only the local cache is written.
        RedisService.instance()?.setex(redisKey,GsonLib.toJson(this), gRedisExpireSeconds)
        gCachedLogs.put(redisKey,this)
    }

    /**
     * Matching ignores case, but the key keeps action as given, so "PICK" and "pick" get different
     * keys.
     */
    fun isPick():Boolean = ACTION_PICK.equals(action,ignoreCase = true)
    fun isDrop():Boolean = ACTION_DROP.equals(action,ignoreCase = true)

    companion object{
        val ACTION_PICK = "pick"
        val ACTION_DROP = "drop"
        // Entries drop out after one hour without access.
        val gCachedLogs:Cache<String,NotifyLog> = CacheBuilder.newBuilder().expireAfterAccess(1,TimeUnit.HOURS).build()
        val gRedisExpireSeconds = Duration.ofDays(2).toSeconds().toInt()

        fun genRedisKey(robotId:Long,taskId:Long,action:String):String{
            // Robot 5, task 12 and action "pick" give "transfer:NotifyLog:5:12:pick".
            return "transfer:NotifyLog:$robotId:$taskId:$action"
        }

        fun getCachedLog(robotId:Long,taskId:Long,action:String):NotifyLog?{
            val key = genRedisKey(robotId,taskId,action)
            val log = gCachedLogs.getIfPresent(key)
            if(log!=null) return log

            // 本地缓存没有时从 Redis 读取，只接受有效的记录
            val json = RedisService.instance()?.get(key)
            json?.let {
                val temp = GsonLib.toObject(it,NotifyLog::class.java)
                // Records whose robotId or taskId is zero or below are skipped, and null is
                // returned.
                if(temp.robotId>0 && temp.taskId > 0L) {
                    gCachedLogs.put(key,temp)
                    return@getCachedLog temp
                }
            }
            return null
        }
    }
}
