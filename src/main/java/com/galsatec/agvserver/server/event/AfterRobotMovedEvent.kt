package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 当机器人完成移动后
 * */
data class AfterRobotMovedEvent(
        val robot: SmartAgv2403,
        val plannedPathList: List<PathModel>,
        var restPathList : List<PathModel>?  = null
)
