/*
 * Mutable per-robot state record that other code reads and writes directly; it has no methods, so
 * nothing checks a field or keeps fields consistent with each other. Every field starts as null,
 * zero, false or an empty string, except dutyflag which starts as RESPECTED, so readers must
 * handle unset values.
 */
package com.galsatec.agvserver.server.rcs.service.statestring

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState

class AgentStateV3() {
    var robotinfo: RobotInfo? = null //机器人信息
    var robotstate: RobotState? = null //机器人状态
    var requiredispose: Boolean = false // 通知释放自己
    var disposedflag: Boolean = false // 正在释放自己,已释放自己
    var websocsession: String = "" //focus on wmsession
    var outertaskstack: ArrayList<String>? = null //接收到的任务指令
    var nextpassingpoint: Long = 0L //下一接近点
    var nextpassingpath: ArrayList<Long>? = null //下一接近路径编号(可能暂时为空)
    var destpoint: Long = 0L //最终目的点
    var destpathlist: ArrayList<String>? = null //该段路径集合
    var lastcmdtime: Long = 0L //最后发送控制命令的时间
    var lasttaskno: Long = 0L //该intime任务段最后发送时业务逻辑编号
    var chascmdlog: ArrayList<String>? = null //接收记录集合--服务于发送拦截
    var dutyflag: RobotDutyFlag = RobotDutyFlag.RESPECTED

    var contextbeans: ArrayList<StringPair>? = null //外部通讯路由拓展用的Bean缓存
}
