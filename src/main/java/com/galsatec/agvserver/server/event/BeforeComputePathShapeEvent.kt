package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 车辆对象 事件 ： 车辆算路前_激光雷达_形状对象
 */
data class BeforeComputePathShapeEvent (
    /**
     * 此链路上的车辆对象
     */
    val robot: SmartAgv2403,
    /**
     * 此链路的目的地点
     */
    val dst: PointModel,
){
    // 激光雷达长度，默认取车辆信息中的值
    var radar_length=robot.info.radarLength
}
