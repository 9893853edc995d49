package com.galsatec.agvserver.server.cellcounting

/**
 * 任务格子
 */
class CountingCell {
    /**格子记录ID*/
    var id: Long = 0
    /**任务ID*/
    var taskid: Long = 0
    /**格子ID*/
    var cellid: Long = 0
    /**地垛所在货架位置ID*/
    var locationid: Long = 0
    /**地垛所在的行*/
    var locationx: Double = 0.0
    /**地垛所在的列*/
    var locationy: Double = 0.0
    /**地垛停车点ID*/
    var pickingpointid: Long = 0
    /**地垛停车点所在的行*/
    var pointx: Double = 0.0
    /**地垛停车点所在的列*/
    var pointy: Double = 0.0
    /**货物所在层高度*/
    var height: Double = 0.0
    /**地垛方向*/
    var direction: Double = 0.0
    /**箱码*/
    @Volatile
    var boxno: String? = null
    /**扫码结果是否校验通过*/
    @Volatile
    var boxflag: Boolean = false
}
