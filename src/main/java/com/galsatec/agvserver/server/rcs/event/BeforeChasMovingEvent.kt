package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.event.ICancelable
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/***
 * @param cancelled 用于取消 放行本次通行许可请求
 */
data class BeforeChasMovingEvent(
    val robot: SmartAgv2403,
    val dst: PointModel, //目标点
    val cmd: IRcsCmd, //来源cmd
    override var cancelled: Boolean = false,
    var radarflag: Boolean = true,
    var radarmode: Int = AgvRadarMode.INVALID_MODE
) : ICancelable
