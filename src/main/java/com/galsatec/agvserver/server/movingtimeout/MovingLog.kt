package com.galsatec.agvserver.server.movingtimeout

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.common.Helpers

/**
 * 请求移动的日志
 * */
data class MovingLog(val robotid: Long, val cmdno: Long, val cmd: IRcsCmd, val chasflag:String?, val timenanos: Long = Helpers.nanos()) {

    /**
     * 是否是转动
     * */
    fun rotating() = cmd is ChasRotateCmd
}
