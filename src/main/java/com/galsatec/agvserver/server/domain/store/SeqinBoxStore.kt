/*
 * Caches the box list of each task, fetched from a REST endpoint through MagicHelper.api when it
 * is not cached. Entries expire 600 seconds after last access, and at most 512 tasks are kept.
 * invalidate drops one task's entry so the next listByTaskId asks the endpoint again.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.SeqinBox
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object SeqinBoxStore {

    val BASE = "/v1/local/rest/rcs/domain/SeqinBox"

    private val cache: Cache<Long, List<SeqinBox>> = CacheBuilder.newBuilder()
        .expireAfterAccess(600, TimeUnit.SECONDS)
        .maximumSize(512)
        .build()

    fun invalidate(taskId: Long) {
        cache.invalidate(taskId)
    }

    fun listByTaskId(taskId: Long): List<SeqinBox>? {
        cache.getIfPresent(taskId)?.let { return it }

        val url = "$BASE/listByTaskId"
        val resp = MagicHelper.api.get(url, mapOf("taskId" to taskId)) as Map<*, *>?
        if (resp != null && Helpers.isTrue(resp["ok"])) {
            val boxList = resp["boxList"] as List<SeqinBox>?
            if (boxList != null) {
                cache.put(taskId, boxList)
                return boxList
            }
        }

        // Reached on a null response, an ok flag that is not true, or a missing boxList. Nothing
        // is cached in these cases, so the next call queries the endpoint again.
        return null
    }
}
