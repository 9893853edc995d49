/*
 * Bundles request logs and status logs in two separate size-limited queues, each built with a
 * limit of 8.
 */
package com.galsatec.agvserver.server.sharedroads

import com.galsatec.agvserver.server.collections.SizeLimitedQueue

data class SharedRoadContext(
    val requestlogs: SizeLimitedQueue<RequestLog> = SizeLimitedQueue(8),
    val checklogs: SizeLimitedQueue<StatusLog> = SizeLimitedQueue(8)
)
