/*
 * Holds WcsCheckReply results for one taskid, keyed by string in a ConcurrentHashMap by default.
 */
package com.galsatec.agvserver.server.pipeline.model

import java.util.concurrent.ConcurrentHashMap

data class WcsCheckStore(
    var taskid: Long,
    val items: MutableMap<String, WcsCheckReply> = ConcurrentHashMap()
)
