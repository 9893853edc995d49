/*
 * Hands out task ids from one shared counter seeded with the startup timestamp; each descending id
 * is MAXTASKID minus a freshly drawn ascending id.
 */
package com.galsatec.agvserver.server.rcs.service.common

import com.galsatec.common.Helpers
import com.galsatec.common.threading.ConcurrentLongAdder

/** 提供虚拟 taskid，以当前时间戳为递增初始值  */
object VirtualTaskIDService {

    /** 当前时间戳的位数，MAXTASKID 为同样位数的全 9 */
    val MAXTASKIDSIZE: Int = Helpers.timestamp().toString().length
    val MAXTASKID: Long = "9".padEnd(MAXTASKIDSIZE, '9').toLong()
    private val counter: ConcurrentLongAdder = ConcurrentLongAdder(Helpers.timestamp())
    fun newtaskidasc(): Long = counter.inc()
    fun newtaskiddesc(): Long = MAXTASKID - newtaskidasc()

}
