/*
 * Tracks the timing of one IO request for a box as nanosecond stamps from Helpers.nanos():
 * creation, success and end. succeed() sets both success and end stamps, while end() sets only the
 * end stamp. The query methods compare these stamps with createtime and the current time to decide
 * success, expiry or whether the request is still pending.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.common.Helpers
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile

data class IORequestLog(val boxcode: String?, val createtime: Long = time_of_nanos(),
                        @Volatile var succeedtime: Long = 0, @Volatile var endtime: Long = 0) {
    fun isRequestTimeout(seconds: Long = gDefaultRequestTimeoutSeconds): Boolean {
        val timeoutnanos = TimeUnit.SECONDS.toNanos(seconds)
        return time_of_nanos() - createtime >= timeoutnanos
    }

    fun succeed() {
        val time = time_of_nanos()
        succeedtime = time
        endtime = time
    }

    fun end() {
        endtime = time_of_nanos()
    }

    fun succeeded(succeededTimeoutSeconds: Long = 0): Boolean {
        // A succeedtime older than createtime, including the default 0 when createtime is
        // positive, means no success has been recorded yet.
        if (succeedtime < createtime) return false
        if (succeededTimeoutSeconds > 0) {
            val timeoutduration = Duration.ofSeconds(succeededTimeoutSeconds)
            if (isSucceededTimeout(timeoutduration)) return false
        }
        return true
    }

    fun isSucceededTimeout(duration: Duration): Boolean {
        // A zero duration means a success never expires; for example, with succeedtime at 100 s, a
        // 5 s duration and now at 106 s, the success has expired.
        if (duration.isZero) return false
        return succeedtime + duration.toNanos() < time_of_nanos()
    }

    /**
     * 通过这个函数判断是否还在请求中
     */
    fun isStillRequesting(seconds: Long = gDefaultRequestTimeoutSeconds): Boolean {
        val now = time_of_nanos()
        // For the first 3 seconds after creation the request always counts as pending, even if it
        // has already ended or succeeded.
        val cooldown_timeto = createtime + TimeUnit.SECONDS.toNanos(3)
        if (cooldown_timeto > now) return true

        //已完成
        val endtime2 = endtime.coerceAtLeast(succeedtime)
        if (endtime2 >= createtime) return false
        // An unfinished request stays pending only until the timeout in seconds has elapsed since
        // creation.
        if (isRequestTimeout(seconds)) return false
        return true
    }

    companion object {
        /**
         * This getter reads RCSEnv on each access instead of storing the value once.
         */
        val gDefaultRequestTimeoutSeconds: Long get() = RCSEnv.RCS_HTTP_CLIENT_READ_TIMEOUT_SECONDS
        fun time_of_nanos(): Long {
            return Helpers.nanos()
        }
    }
}
