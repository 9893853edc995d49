package com.galsatec.agvserver.server.autoscan

/**
 *  盘点时去货位的log
 */
data class TakingLog(
    val robotid:Long,
    val taskid:Long,
    val itemid:Long,
    val boxcode:String,
    val cmdno:Long,
)
