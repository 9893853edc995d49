package com.galsatec.agvserver.server.ioswap

/** 任务已装载的箱子列表 */
data class LoadedBoxList(
    val taskId: Long,
    val boxList: List<IOSwapBox>
)
