/*
 * Caches shelf stacks by location id and height, for 30 seconds after last access and up to 40960
 * keys. A miss queries MapShelfStack.getByHeight, and a null result is not cached.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.MapShelfStack
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object Height2StackStore {
    private val cache:Cache<String, MapShelfStack> = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.SECONDS)
            .maximumSize(40960)
            .build()

    operator fun get(locationId: Long, height: Double): MapShelfStack? {
        // Rounds to three decimals using the default locale, so 1.2 and 1.2004 both give
        // "s=7,h=1.200" for location 7.
        val fmted=String.format("%.3f", height)
        val key="s=$locationId,h=${fmted}"

        var element = cache.getIfPresent(key)

        if (element != null)
            return element

        // The query gets the unrounded height, so the first height that fills a key decides the
        // stack for every height rounding to it.
        element = MapShelfStack.getByHeight(locationId, height)

        if (element != null){
            cache.put(key, element)
            return element
        }

        return null
    }


}
