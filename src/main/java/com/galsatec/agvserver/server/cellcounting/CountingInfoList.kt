package com.galsatec.agvserver.server.cellcounting

/**
 * 任务数据
 */
class CountingInfoList(taskid: Long) {
    /**任务ID*/
    @Volatile
    var taskid: Long = taskid
    /**任务格子列表*/
    @Volatile
    var celllist: List<CellEntry> = listOf()
}
