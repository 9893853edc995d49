package com.galsatec.agvserver.server.autoscan

/**
 * newbox就是autoscan完成后的箱号
 */
data class AutoscanLog(
    val robotid: Long,
    val taskid: Long,
    val itemid: Long,
    val cmdno: Long,
    val oldbox: String,
    val newbox: String,
)
