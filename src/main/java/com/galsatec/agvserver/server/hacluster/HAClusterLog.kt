/*
 * Holds one log record with an id, a tag, text content and an optional creation time.
 */
package com.galsatec.agvserver.server.hacluster

/**
 * Every field has a default, so the class can be built with no arguments.
 */
data class HAClusterLog(
    var id: Long = 0,
    var tag: String = "",
    var content: String = "",
    var createTime: String? = null,
)
