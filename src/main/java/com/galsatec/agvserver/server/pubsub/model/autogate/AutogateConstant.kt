/*
 * Integer codes shared by the gate messages: ACTION_* values fill AutogateActionNotify.action and
 * STATUS_* values fill AutogateStatusResult.status, and the two sets of values do not overlap.
 */
package com.galsatec.agvserver.server.pubsub.model.autogate

object AutogateConstant {
    /**
     * 态势
     */
    const val ACTION_STATUS = 100

    /**
     * 开门
     */
    const val ACTION_OPEN_ON = 111

    /**
     * 关门
     */
    const val ACTION_OPEN_OFF = 110

    /**
     * 门回报状态
     * 回报状态值1开门、2关门、3异常
     */
    const val STATUS_OPENED = 1
    const val STATUS_CLOSED = 2
    const val STATUS_ERROR = 3
}
