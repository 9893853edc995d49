/*
 * Caches MapShelf by location id for 30 seconds after last access, up to 40960 entries. A miss
 * loads through getByLocID, and a null result is not cached.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.MapShelf
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object MapShelfStore {
    private val cache: Cache<Long, MapShelf> = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.SECONDS)
            .maximumSize(40960)
            .build()

    operator fun get(locId: Long): MapShelf? {
        var item = cache.getIfPresent(locId)

        if (item != null)
            return item

        item = MapShelf.getByLocID(locId)

        if (item != null) {
            // Keyed by the shelf's own locationId, not the locId argument, so a mismatch means
            // repeated misses.
            cache.put(item.locationId, item)
            return item
        }

        return null
    }
}
