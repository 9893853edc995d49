/*
 * Holds one reachability probe of an ip, stamped with its creation time.
 */
package com.galsatec.agvserver.server.networkalarm

import com.galsatec.common.Helpers

data class NetworkDetectResult(
    val ip: String? = null,
    val reachable: Boolean = false,
    val time: Long = Helpers.now()
)
