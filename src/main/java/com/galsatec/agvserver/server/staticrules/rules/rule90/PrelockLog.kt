package com.galsatec.agvserver.server.staticrules.rules.rule90

import com.galsatec.common.Helpers

import java.util.concurrent.TimeUnit

/**
 * 将运行中的任务登记为占用时的预锁日志
 *
 * @param robotid 登记预锁的车辆id
 * @param sceneid 登记时车辆所在场景id
 * @param taskid 登记预锁时的正在执行的工作的任务id
 * @param createime 记录的时间
 */
data class PrelockLog(
    val robotid: Long,
    val sceneid: Long,
    val taskid: Long,
    val createime: Long = Helpers.nanos(),
) {

    /**
     * 判断日志是否过期
     */
    fun expired(seconds: Int): Boolean {
        // Expires only once more than the given seconds have passed since createime; with seconds
        // = 12, a log created at t is still valid at t+12s and expired just after.
        val flag = createime + TimeUnit.SECONDS.toNanos(seconds.toLong()) < Helpers.nanos()
        return flag
    }
}
