/*
 * Caches lift angles computed by PointHelper.getLiftAngle, for 60 seconds after last access and up
 * to 40960 keys.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object LiftAngleStore {
    private val cache: Cache<String, Double> = CacheBuilder.newBuilder()
            .expireAfterAccess(60, TimeUnit.SECONDS)
            .maximumSize(40960)
            .build()

    operator fun get(robotid:Long, shelfDirection:Long, pickingPoint:PointModel):Double{
        // The key leaves out robotid, so direction 90 at point 12 gives "90@12", and the angle
        // computed for the first robot is reused for any robot.
        val key = "${shelfDirection}@${pickingPoint.id}"
        val item = cache.getIfPresent(key)

        if(item != null)
            return item

        val angle = PointHelper.getLiftAngle(robotid, shelfDirection, pickingPoint)

        // Every computed angle is cached, because the result is never null.
        cache.put(key, angle)

        return angle
    }
}
