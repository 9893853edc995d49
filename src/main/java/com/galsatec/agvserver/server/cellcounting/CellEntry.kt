package com.galsatec.agvserver.server.cellcounting

import com.galsatec.agvserver.server.constant.DoingFlag

/**
 * 任务格子
 */
data class CellEntry(
    val cell: CountingCell,
    /**地垛移动状态*/
    @Volatile
    var movingflag: DoingFlag = DoingFlag.none,
    /**地垛扫码状态*/
    @Volatile
    var scanningflag: DoingFlag = DoingFlag.none
)
