package com.galsatec.agvserver.server.magic

/**
 * Magic module `assertor`; JsonHelper and PointHelper use it to reject bad input.
 */
object AssertHelper {
    /**
     * Throws IllegalArgumentException(msg) when cond is false.
     */
    fun isTrue(cond: Boolean, msg: String) {
        // msg is built before the call even when cond holds, so keep it cheap.
        if (!cond) throw IllegalArgumentException(msg)
    }
}
