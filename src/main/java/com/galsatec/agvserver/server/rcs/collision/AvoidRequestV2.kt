/*
 * Holds one robot's request that a blocking robot move aside so it can pass a point. It can be
 * ranked against another request by priority and age, and tested for a timeout.
 */
package com.galsatec.agvserver.server.rcs.collision

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class AvoidRequestV2(
    val srcrobotid: Long,
    val srcposid: Long,
    val roottaskid: Long,
    val dstrobotid: Long,
    val dstposid: Long,
    val passingpointid: Long,
    val passingshape: IShape,
    var priority: String,
    @Transient val fnValidate: (AvoidRequestV2) -> Boolean,
    val createtime: Long = Helpers.now(),
) {
    // A lexically smaller priority wins; on equal priority the later request wins.
    fun isPrioryThan(other: AvoidRequestV2): Boolean {
        // Priority is compared as a string, so "10" outranks "9". With equal priority "1", a
        // request created at 2000 outranks one created at 1000.
        return this.priority < other.priority || (this.priority == other.priority && this.createtime > other.createtime)
    }

    fun expired(timeoutmillis: Long = TimeUnit.SECONDS.toMillis(15)): Boolean {
        // The check is inclusive: with the 15-second default, a request exactly 15000 ms old
        // already counts as expired.
        return Helpers.now() - this.createtime >= timeoutmillis
    }

    override fun toString(): String {
        return "AvoidRequest(src=${srcrobotid}@${srcposid}, dst=${dstrobotid}@${dstposid}, passingpoint=${passingpointid}, roottaskid=${roottaskid}, priority=${priority}, passingshape=${passingshape})"
    }

    companion object {
        private val fnFALSE: (AvoidRequestV2) -> Boolean = { false }

        val Empty = AvoidRequestV2(0, 0, 0, 0, 0, 0, IShape.empty, "0", fnFALSE)
    }
}
