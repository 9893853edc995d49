/*
 * Groups a task, box and status string; robotid defaults to 0 when omitted.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox

data class BeforePublishToWMSBoxStatusEvent(val task: TaskInfo, val boxinfo: IOSwapBox, val status: String, val robotid: Long = 0)
