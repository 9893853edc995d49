package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import java.util.concurrent.atomic.AtomicReference

/**
 * 机器人状态同步后事件
 */
data class AfterSyncRobotStateEvent(
    val robot: SmartAgv2403,
    val oldState: AtomicReference<RobotState> = AtomicReference(null),
    val newState: AtomicReference<RobotState> = AtomicReference(null),
) {
    /**
     * 按字符串形式比较新旧状态是否不同
     */
    fun changed() = "${newState.get()}" != "${oldState.get()}"
}
