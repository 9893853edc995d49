package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 *
 * @param robot SmartAgv2403 当前机器人对象
 * @param taskid Long 任务ID
 * @param itemid Long 子任务ID
 * @param boxcode String 料箱编码
 * @param cellid Long 当前执行子任务的货架储位点ID
 * @param cmd TakeBoxCmd 即将下发的取料箱指令
 * 取料前触发事件，可在监听器中取消取料或替换 cmd 的实现。
 */
data class BeforeTakingBoxEvent(val robot: SmartAgv2403,
                                val taskid:Long,
                                val itemid:Long,
                                val boxcode:String,
                                val cellid:Long,
                                var cmd: TakeBoxCmd,
                                var cancelled:Boolean=false)
