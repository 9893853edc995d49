/*
 * Caches RobotInfo by robot id, holding up to 128 entries, each kept until 10 minutes pass without
 * access. A miss loads through getByRobotID, and a null result is not cached. The invalidate
 * overloads let callers drop entries so the next get reloads them.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.RobotInfo
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object RobotInfoStore {

    private val cache:Cache<Long, RobotInfo> = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .maximumSize(128)
            .build()

    fun invalidate(robotid:Long) {
        cache.invalidate(robotid)
    }

    fun invalidate(idlist:List<Long>) {
        // Drops every listed id in one call; ids not in the cache are ignored.
        cache.invalidateAll(idlist)
    }

    operator fun get(robotId:Long): RobotInfo?{
        var item = cache.getIfPresent(robotId)

        if(item != null) return item

        item  = RobotInfo.getByRobotID(robotId)

        if(item != null){
            cache.put(robotId, item)
            return item
        }

        return null
    }

}
