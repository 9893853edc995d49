/*
 * Pairs a task with the list of IOSwap boxes that belong to it.
 */
package com.galsatec.agvserver.server.continuing

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox

data class BillInfo(
    val taskinfo: TaskInfo,
    val boxlist: List<IOSwapBox>
)
