/*
 * Data holder for one alert raised by a robot; sender defaults to ErrorSender.AGV, and createtime
 * is set once from Helpers.now() at construction.
 */
package com.galsatec.agvserver.server.alertcenter

import com.galsatec.common.Helpers

data class AlertEvent(
    var robotid: Long =0,
    var taskid: Long =0,
    var errcode: Int=0,
    var errmsg: String?=null,
    var closeflag: Boolean =false,
    var chascmdno: Long = 0,
    var liftcmdno: Long = 0,
    var sender:ErrorSender= com.galsatec.agvserver.server.alertcenter.ErrorSender.AGV,
    val createtime: Long= Helpers.now()
)
