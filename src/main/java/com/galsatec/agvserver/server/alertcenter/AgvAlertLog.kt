/*
 * Mutable row holder for the agv_alert_log table; the DAO insert writes every field except id and
 * closetime.
 */
package com.galsatec.agvserver.server.alertcenter

class AgvAlertLog {
    var id: Long = 0
    var sceneid: Long = 0
    var taskid: Long = 0
    var robotid: Long=0
    var errcode: Int = 0
    var errmsg: String? = null
    var chascmdno: Long = 0
    var liftcmdno: Long = 0
    var createtime: String? = null
    var closetime: String? =null
    var boxcode: String? =null
    var wmstaskid: Long=0
}
