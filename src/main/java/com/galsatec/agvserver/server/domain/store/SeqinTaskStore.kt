/*
 * Caches one SeqinTask per task id, fetched from a REST endpoint through MagicHelper.api when it
 * is not cached. Entries expire 600 seconds after last access, and at most 512 tasks are kept.
 * invalidate forces the next getByTaskId to refetch.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.SeqinTask
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object SeqinTaskStore {

    val BASE = "/v1/local/rest/rcs/domain/SeqinTask"

    private val cache: Cache<Long, SeqinTask> = CacheBuilder.newBuilder()
        .expireAfterAccess(600, TimeUnit.SECONDS)
        .maximumSize(512)
        .build()

    fun invalidate(taskId: Long) {
        cache.invalidate(taskId)
    }

    fun getByTaskId(taskId: Long): SeqinTask? {
        cache.getIfPresent(taskId)?.let { return it }

        val url = "$BASE/getByTaskId"
        val resp = MagicHelper.api.get(url, mapOf("taskId" to taskId)) as Map<*, *>?
        if (resp != null && Helpers.isTrue(resp["ok"])) {
            val task = resp["task"] as SeqinTask?
            if (task != null) {
                cache.put(taskId, task)
                return task
            }
        }

        // Reached on a null response, an ok flag that is not true, or a missing task. Failures are
        // not cached, so the endpoint is asked again on the next call.
        return null
    }
}
