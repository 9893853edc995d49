/*
 * Holds one box notification record, giving a robot, task, item, box code and an operation flag.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.server.ioswap.IOSwapOPFlag

data class BoxNotifyLog(
    var robotId: Long = 0,
    var taskId: Long = 0,
    var itemId: Long = 0,
    var boxcode: String? = null,
    var opflag: Int = IOSwapOPFlag.unknown.code
) {
    /**
     * For example, box code "B1" with item 5 gives "B1(5)".
     */
    fun boxid() = "$boxcode($itemId)"
}
