package com.galsatec.agvserver.server.pipeline.model

import java.util.concurrent.ConcurrentHashMap

/**
 * 任务级的通知登记册.
 */
data class NotifyResultStore(
    var taskid: Long,
    /** 按 key 存放的通知日志. */
    val items: MutableMap<String, NotifyResultLog> = ConcurrentHashMap(),
)
