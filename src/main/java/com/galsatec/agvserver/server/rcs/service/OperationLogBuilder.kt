/*
 * Collects key/value pairs through chained append calls, then build renders them all as one
 * string.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.common.objects.Tuple2

class OperationLogBuilder {
    private val buffer = mutableListOf<Tuple2<String, String>>()

    fun append(k: String, v: Any?): OperationLogBuilder {
        // A null value is stored as the text null.
        buffer += Tuple2(k, v.toString())
        return this
    }

    /**
     * Keys are sorted, so appending b then a gives "a=2, b=1"; duplicate keys keep their append
     * order.
     */
    fun build(): String = buffer.sortedBy { it.v1 }.joinToString { "${it.v1}=${it.v2}" }
}
