/*
 * Read-through cache of robot sessions keyed by robot id: lookups try the in-memory Guava cache
 * first and fall back to RobotSession.getByRobotID, caching only non-null results for ten seconds
 * after write.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.RobotSession
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**
 * 机器人 SocketSession 关系的内存缓存
 */
object RobotSessionStore {

    private val cache: Cache<Long, RobotSession> = CacheBuilder.newBuilder()
        .expireAfterWrite(10, TimeUnit.SECONDS)
        .build()

    fun getByRobotID(robotId: Long): RobotSession? {
        cache.getIfPresent(robotId)?.let { return it }

        val session = RobotSession.getByRobotID(robotId)
        if (session != null) {
            cache.put(robotId, session)
            return session
        }

        return null
    }

    fun deleteByRobotID(robotId: Long): Boolean {
        // The cache entry is evicted before the stored session is deleted, so the cache does not
        // keep serving the removed session.
        cache.invalidate(robotId)
        return RobotSession.deleteByRobotID(robotId)
    }
}
