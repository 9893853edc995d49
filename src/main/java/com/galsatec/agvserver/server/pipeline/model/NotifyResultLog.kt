/*
 * Holds one notification attempt for an item and an optional box; the outcome fields are mutable
 * and start as unsuccessful with status 0.
 */
package com.galsatec.agvserver.server.pipeline.model

import com.galsatec.common.Helpers

/**
 * 单条通知的尝试日志.
 */
data class NotifyResultLog(
    val kind: NotifyKind,                  // taken / putted
    val itemid: Long,                      // 物品ID
    val boxcode: String?,                   // 箱子ID,可为 NULL
    var success: Boolean = false,
    var httpStatus: Int = 0,
    var errmsg: String? = null,
    var at: Long = Helpers.now(),
) {
    /**
     * A null boxcode or errmsg prints as the literal text null.
     */
    fun brief(): String = "k=${kind.key},i=$itemid,b=$boxcode,ok=$success,http=$httpStatus,msg=$errmsg"
}
