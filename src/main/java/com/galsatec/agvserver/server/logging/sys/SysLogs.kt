/*
 * One audit record of a user action, stamped with the time it was built.
 */
package com.galsatec.agvserver.server.logging.sys

import com.galsatec.common.Helpers

data class SysLogs(
    val createTime: Long = Helpers.now(),
    var userId: Long = 0,
    val userName: String? = null,
    val module: String? = null,
    val action: String? = null,
)
