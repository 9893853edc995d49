/*
 * Caches each task's batch-picking step list in memory, loading it through IBatchPickingDAO on a
 * miss.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.domain.TaskBatchPicking
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object BatchPickingTaskStore {
    /**
     * Holds at most 512 task lists. An entry unread for 600 seconds is evicted, so database
     * changes appear only after eviction.
     */
    private val cache: Cache<Long, List<TaskBatchPicking>> = CacheBuilder.newBuilder()
        .expireAfterAccess(600L, TimeUnit.SECONDS)
        .maximumSize(512L)
        .build<Long,List<TaskBatchPicking>>()

    fun listByTaskID(taskId: Long): List<TaskBatchPicking> {
        //如果缓存里有那就返回
        val 获取数据库 = cache.getIfPresent(taskId);
        if (获取数据库 != null) return 获取数据库
        //存入缓存
        val list = IBatchPickingDAO.instance().listByTaskID(taskId)
        // Two concurrent misses for one task can both query the database; the later put wins.
        cache.put(taskId,list)
        return list
    }
}
