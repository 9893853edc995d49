/*
 * Both ids come only from taskNo, so one task always yields the same pair, for example order-42
 * and action-42.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

/**
 * 智千（zhiqian）orderId/actionId 约定：
 * - orderId：`order-{taskNo}`
 * - action.actionId：`action-{taskNo}`
 */
object ZhiqianIds {

    fun orderIdForTaskNo(taskNo: Long): String = "order-$taskNo"

    fun actionIdForTaskNo(taskNo: Long): String = "action-$taskNo"
}
