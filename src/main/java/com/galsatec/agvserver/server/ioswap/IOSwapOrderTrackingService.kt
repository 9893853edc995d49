/*
 * Tracks, per task id, the extra box codes appended to an order and whether the order was reported
 * complete. Appends and completions each come from two sources, events on EventBusService and
 * notifications on GlobalEventBus. afterrunthen_100_hookevents subscribes all handlers, so it must
 * run before any of them can be delivered. Append and complete handlers change entries under a
 * lock on the cache, and completion also marks the task's in-memory info. Entries are dropped when
 * a task ends or before it is cancelled, and otherwise expire eight hours after their last access.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.ioswap.event.IOSwapAppendBoxEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapCompleteOrderEvent
import com.galsatec.agvserver.server.pubsub.model.orders.OrderAppendBoxNotify
import com.galsatec.agvserver.server.pubsub.model.orders.OrderCompleteNotify
import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent
import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
import com.galsatec.common.eventing.GlobalEventBus
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.time.DateExtention
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

object IOSwapOrderTrackingService : ServiceBase() {

    /**
     * boxlist is always replaced, never changed in place, and both mutable fields are volatile, so
     * getCompleteFlag, which reads without the lock, still sees writes made under it.
     */
    data class CacheEntry(
        val taskid: Long,
        @Volatile var boxlist: List<String> = emptyList(),
        @Volatile var completeflag: Boolean = false
    )

    private val cache: Cache<Long, CacheEntry> = CacheBuilder.newBuilder()
        .expireAfterAccess(8, TimeUnit.HOURS)
        .build()

    fun afterrunthen_100_hookevents() {
        EventBusService.hook(IOSwapAppendBoxEvent::class, ::handleIOSwapAppendBoxEvent)
        GlobalEventBus.hook(OrderAppendBoxNotify::class, ::handleOrderAppendBoxNotify)
        EventBusService.hook(IOSwapCompleteOrderEvent::class, ::handleIOSwapCompleteOrderEvent)
        GlobalEventBus.hook(OrderCompleteNotify::class, ::handleOrderCompleteNotify)
        EventBusService.hook(BeforeTaskCancelEvent::class, ::handleBeforeTaskCancelEvent)
        EventBusService.hook(TaskEndEvent::class, ::handleTaskEndEvent)
    }

    private fun handleIOSwapAppendBoxEvent(e: IOSwapAppendBoxEvent){
        handleAppendingBoxToOrder(e.taskid, e.newboxlist)
    }
    /**
     * An absent entry is created with the deduplicated list and completeflag false; otherwise the
     * lists are merged keeping first-seen order, e.g. existing [A, B] plus new [B, C] gives [A, B,
     * C].
     */
    private fun handleAppendingBoxToOrder(taskid: Long, newboxlist: List<String>){
        synchronized(cache) {
            val cacheobj = cache.getIfPresent(taskid)
            if (cacheobj == null) {
                cache.put(taskid, CacheEntry(taskid, newboxlist.distinct()))
            } else {
                cacheobj.boxlist = cacheobj.boxlist.toMutableList().let {
                    it.addAll(newboxlist)
                    it
                }.distinct()
            }
        }
    }
    private fun handleOrderAppendBoxNotify(e: OrderAppendBoxNotify){
        handleAppendingBoxToOrder(e.taskid, e.newboxlist)
    }

    private fun handleIOSwapCompleteOrderEvent(e: IOSwapCompleteOrderEvent){
        handleOrderCompleteNotify(e.taskid)
    }
    /**
     * If completion arrives before any append, an entry with an empty box list is created, so the
     * flag is not lost and later appends keep it.
     */
    private fun handleOrderCompleteNotify(taskid: Long){
        // 更新缓存
        val updateTime = java.time.LocalDateTime.now().format(DateExtention.gFormat2Second)
        synchronized(cache) {
            val cacheobj = cache.getIfPresent(taskid)
            if (cacheobj == null) {
                cache.put(taskid, CacheEntry(taskid, completeflag = true))
            } else {
                cacheobj.completeflag = true
            }
        }
        // 更新内存
        TaskInfoService.updateinmem(taskid) {
            it.completeflag = true
            it.updateTime = updateTime
        }
    }
    private fun handleOrderCompleteNotify(e: OrderCompleteNotify){
        handleOrderCompleteNotify(e.taskid)
    }

    private fun handleTaskEndEvent(e: TaskEndEvent){
        // Invalidation needs no lock because the cache is concurrent, and later reads of this id
        // return the empty or null defaults.
        cache.invalidate(e.task.taskId)
    }
    private fun handleBeforeTaskCancelEvent(e: BeforeTaskCancelEvent){
        cache.invalidate(e.task.taskId)
    }

    fun getAppendList(taskid: Long): List<String>{
        synchronized(cache){
            return cache.getIfPresent(taskid)?.boxlist ?: emptyList()
        }
    }

    /**
     * Null means no entry exists, because the id was never tracked, ended, cancelled or expired,
     * which callers can tell apart from false.
     */
    fun getCompleteFlag(taskid: Long): Boolean? {
        return cache.getIfPresent(taskid)?.completeflag
    }

}
