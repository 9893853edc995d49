package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/****
 *
 * @param cmd 正在被转发的命令
 * @param oplog 自定义记录
 */
data class BeforeSendingRcscmdEvent(val robot: SmartAgv2403,
                                     val cmd: IRcsCmd,
                                     val oplog:String?
) {
}
