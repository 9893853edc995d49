package com.galsatec.agvserver.server.domain

/**
 * Each row links one box code to a task, with a pickup and a drop-off location and height.
 */
class SeqinBox {
    /** 主键 */
    var id: Long = 0

    /** 任务号 */
    var taskId: Long = 0

    /** 取货点编号 */
    var srcLocId: Long = 0

    /** 取货点高度 */
    var srcHeight: Double = 0.0

    /** 卸货点编号 */
    var dstLocId: Long = 0

    /** 卸货点高度 */
    var dstHeight: Double = 0.0

    /** 货物条码 */
    var boxCode: String? = null
}
