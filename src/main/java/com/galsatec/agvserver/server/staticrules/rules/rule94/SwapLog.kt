/*
 * Holds a swap record between two tasks, stamped with its creation time so its age can be checked
 * later.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule94

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class SwapLog(
    val friendId: Long,
    val myTask: TaskInfo,
    val friendTask: TaskInfo,
    val timeNanos: Long = Helpers.nanos(),
) {
    /**
     * Expired only once strictly more than the given seconds have passed since the stamp.
     */
    fun expired(seconds: Long): Boolean = (timeNanos + TimeUnit.SECONDS.toNanos(seconds)) < Helpers.nanos()
}
