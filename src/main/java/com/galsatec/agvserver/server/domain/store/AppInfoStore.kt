/*
 * Caches AppInfo by appid, holding at most 16 entries and dropping each after 10 minutes without
 * access. A miss falls through to AppInfo.get. A null result is not cached, so an unknown appid is
 * looked up again on every call.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.AppInfo
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object AppInfoStore {

    private val cache: Cache<String, AppInfo> = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .maximumSize(16)
            .build()

    operator fun get(appid: String): AppInfo? {
        var item = cache.getIfPresent(appid)
        if (item != null)
            return item

        item = AppInfo.get(appid)

        if (item != null) {
            cache.put(appid, item)
            return item
        }

        return null
    }
}
