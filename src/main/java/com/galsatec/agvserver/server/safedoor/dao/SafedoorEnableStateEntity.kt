/*
 * Holds one door's stored enable flag and last update time, with a text form for logging.
 */
package com.galsatec.agvserver.server.safedoor.dao

import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime

class SafedoorEnableStateEntity {
    var doorno: Int = 0
    var enableflag: Boolean = true
    var updatetime: LocalDateTime? = null

    /**
     * Formats updatetime to the second, or prints null when it is unset.
     */
    override fun toString(): String {
        return "SafedoorEnableStateEntity(doorno=$doorno, enableflag=$enableflag, updatetime=${updatetime?.format(
            DateExtention.gFormat2Second)})"
    }
}
