/*
 * Caches MapShelf by picking point id for 30 seconds after last access, up to 40960 entries. A
 * miss loads through getByPickingPointID, and a null result is not cached.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.MapShelf
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object Point2ShelfStore {
    private val cache:Cache<Long, MapShelf> = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.SECONDS)
            .maximumSize(40960)
            .build()

    operator fun get(pointId: Long): MapShelf? {
        var item = cache.getIfPresent(pointId)

        if (item != null)
            return item

        item = MapShelf.getByPickingPointID(pointId)

        if (item != null) {
            // Keyed by the requested pointId, so one shelf may sit under several point ids.
            cache.put(pointId, item)
            return item
        }

        return null
    }
}
