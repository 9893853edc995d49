package com.galsatec.agvserver.server.pipeline.model

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

/**
 * 管线内部的动作日志数据类
 */
data class PipelineActionLog(
    /** 动作代码 */
    val action: String,
    /** 上一步骤的代码 */
    val prevAction: String? = null,
    /** 任务ID */
    val taskId: Long = 0,
    /** 某些动作中自定义的任务号 */
    val cmdTaskNo: Long? = null,
    /** 动作入口时间（纳秒） */
    val atNanos: Long = Helpers.nanos(),
    /** 标签，自定义标签来给步骤分类 */
    val tag: String? = null
){
    /** 当前动作已经运行了多久 */
    @JvmOverloads
    fun elapsedSeconds(now: Long = Helpers.nanos()): Long
        = TimeUnit.NANOSECONDS.toSeconds(now - atNanos)
}
