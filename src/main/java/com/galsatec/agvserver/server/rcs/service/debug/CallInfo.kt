/*
 * Tracks one call site's latest message: every msg assignment stamps updateTime, but createTime
 * resets only when the text changes.
 */
package com.galsatec.agvserver.server.rcs.service.debug

import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime

class CallInfo {
    var site = ""

    var createTime = ""

    var updateTime = ""

    var msg: String = ""
        set(value) {
            updateTime = LocalDateTime.now().format(DateExtention.gFormat2Second)
            if (field != value) {
                field = value
                createTime = updateTime
            }
        }
}
