/*
 * Report body for the LES server: task id, status code and stock type, serialized to JSON through
 * the shared Gson instance. boxNumber is optional.
 */
package com.galsatec.agvserver.server.notify.les

import com.galsatec.agvserver.server.magic.MagicHelper

data class LesReportMsg(
    val taskId: Long,
    val status: Int,
    val boxNumber: String? = null,
    val type: Int = TYPE_STOCK_IN,
) {
    fun toJson(): String = MagicHelper.gson.toJson(this)

    companion object {
        const val STATUS_TAKE_BOX_OK = 6 //AGV任务状态取货成功
        const val STATUS_PUT_BOX_OK = 8 //AGV任务状态提交成功
        const val STATUS_CHAS_ARRIVE = 7  //机器人到达车门任务状态
        const val STATUS_TASK_DONE = 10  //机器人离开车门任务状态


        const val TYPE_STOCK_IN = 1  //正常入库
        const val TYPE_STOCK_OUT = 0 //出库
    }
}
