/*
 * Caches MapLocation by location id for 30 seconds after last access, up to 40960 entries. A miss
 * loads through getByLocationID, and a null result is not cached.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.MapLocation
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object MapLocationStore{
    private val cache:Cache<Long, MapLocation> = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.SECONDS)
            .maximumSize(40960)
            .build()

    fun get(locationId:Long):MapLocation?{
        var item = cache.getIfPresent(locationId)

        if (item != null)
            return item

        item = MapLocation.getByLocationID(locationId)

        if(item != null){
            // Stored under the loaded item's locationId, not the requested id; if the two differ,
            // later calls for the requested id keep missing.
            cache.put(item.locationId, item )
            return item
        }

        return null
    }

}
