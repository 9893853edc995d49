package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 *
 * @param robot SmartAgv2403 当前机器人对象
 * 机器人转运结束前触发事件
 */
data class BeforeTransferEndEvent(val robot:SmartAgv2403,
                              override var cancelled: Boolean=false):ICancelable
