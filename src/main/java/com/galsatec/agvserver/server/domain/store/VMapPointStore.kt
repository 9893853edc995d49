/*
 * Two read-through caches sit in front of VMapPoint lookups. One holds single points by id, up to
 * 40960 entries. The other holds whole scene point lists by scene id, up to 16 scenes. Both expire
 * 30 seconds after last access.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.VMapPoint
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object VMapPointStore {

    private val mPointCache: Cache<Long, VMapPoint> = CacheBuilder.newBuilder()
        .expireAfterAccess(30, TimeUnit.SECONDS)
        .maximumSize(40960)
        .build()

    private val mSceneCache: Cache<Long, List<VMapPoint>> = CacheBuilder.newBuilder()
        .expireAfterAccess(30, TimeUnit.SECONDS)
        .maximumSize(16)
        .build()

    fun get(pointId: Long): VMapPoint? {
        mPointCache.getIfPresent(pointId)?.let { return it }

        val point = VMapPoint.getByPointID(pointId)
        if (point != null) {
            // The entry is keyed by the returned point's pointId, not by the requested id.
            mPointCache.put(point.pointId, point)
            return point
        }

        return null
    }

    fun listBySceneId(sceneId: Long): List<VMapPoint> {
        mSceneCache.getIfPresent(sceneId)?.let { return it }

        val pointList = VMapPoint.listBySceneID(sceneId)
        // Unlike get, the result is cached even when the list is empty, so an empty scene is not
        // queried again until its entry expires.
        mSceneCache.put(sceneId, pointList)

        return pointList
    }
}
