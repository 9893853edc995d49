/*
 * Holds one cached list of enabled LES servers under the object's simple class name. Because
 * expiry counts from the last access, the list reloads from LesServerInfo only after 30 seconds
 * with no call.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.LesServerInfo
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object EnabledLesServerStore {
    private val cache:Cache<String, List<LesServerInfo>> = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.SECONDS)
            .maximumSize(8)
            .build()

    fun listEnabledOnes(): List<LesServerInfo>{
        var item = cache.getIfPresent(this.javaClass.simpleName)

        if (item != null) return item

        // Even an empty list is cached, so a reload waits for the next expiry.
        item = LesServerInfo.listEnabledOnes()

        cache.put(this.javaClass.simpleName, item)
        return item
    }
}
