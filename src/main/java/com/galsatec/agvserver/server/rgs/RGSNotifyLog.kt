/*
 * Holds one logged RGS status callback for a box task: its scene, target cell, status code and
 * outcome, as a mutable bean that the data service writes to and reads from the database.
 */
package com.galsatec.agvserver.server.rgs

class RGSNotifyLog {
    var logid: Long = 0
    var sceneid: Long = 0
    var boxcode: String? = null
    var rgstaskid: Long = 0
    var emptyflag = false

    //料箱下一站目标点，对应源头topic
    //相对料箱任务下发时传的cellcode，相应修改
    var cellcode: String? = null

    //rgs回调该料箱任务的status code
    var statuscode = 0

    var opflag = 0

    var createtime: String? = null
    var succflag = false

    // non-blank messages are cut to MAXMSGLEN characters
    var statusmsg: String? = null
        /**
         * A null or blank message is stored unchanged; any other message is cut to MAXMSGLEN
         * characters, so a 150-character message keeps only its first 100.
         */
        set (value) {
            field = value?.let {
                when (it.isBlank()) {
                    true -> it
                    else -> it.take(MAXMSGLEN)
                }
            }
        }

    companion object {
        /**
         * This is the length limit that the statusmsg setter applies.
         */
        val MAXMSGLEN = 100

        //下位机CALL呼叫
        var OPTAKE = 0
            private set
        //下位机CALL放回
        val OPPUT = 1

        //如下几个值对应rgs statuscode的三个取值
        val OPSTATUSEXECUTING = 2
        val OPSTATUSCOMPLETE = 3
        val OPSTATUSCANCEL = 4
    }

    override fun toString(): String {
        return "RGSNotifyLog(logid=$logid, sceneid=$sceneid, boxcode=$boxcode, rgstaskid=$rgstaskid, emptyflag=$emptyflag, cellcode=$cellcode, statuscode=$statuscode, opflag=$opflag, createtime=$createtime, succflag=$succflag, statusmsg=$statusmsg)"
    }

}
