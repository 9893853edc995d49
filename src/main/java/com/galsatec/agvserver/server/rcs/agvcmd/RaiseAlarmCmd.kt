/*
 * Defines the raise-alarm command, which carries an error code and an optional message. Its cmdno
 * defaults to the current time in milliseconds and is passed with PREFIX to RcsCmdBase.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

data class RaiseAlarmCmd(
    val ErrCode:Int,
    val ErrMsg:String? = null,
    // 可选字段
    @Transient
    var cmdno:Long = System.currentTimeMillis(),
    ) : RcsCmdBase( cmdno, PREFIX) {
    companion object{
        val PREFIX = "raise-alarm"
    }

    override fun toString(): String {
        return "RaiseAlarmCmd(TaskNo=$taskNo, ErrCode=$ErrCode, ErrMsg=$ErrMsg)"
    }
}
