package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 车辆对象 事件：车辆算路前_激光雷达_计算激光雷达形状
 */
data class BeforeComputeRadarModeEvent (
    /**
     * 此链路的车辆对象
     */
    val robot: SmartAgv2403,
    /**
     * 路径的起点
     */
    val src: PointModel,
    /**
     * 路径的目的地
     */
    val dst: PointModel,
    /**
     * 激光雷达模式
     */
    var radarMode: Int= AgvRadarMode.radar_on_high_speed.code,
    /**
     * 减速区的提前量
     */
    var stopAreaLength:Double=0.5
) {

}
