package com.galsatec.common.net

import java.net.InetAddress

/**
 * isReachable may use ICMP or a TCP echo probe, so a host can be up and still answer false.
 */
object NetHelper {
    /** Whether [host] (name or IP) answers within 1 s; an unknown host throws. */
    fun reachable(host: String): Boolean = InetAddress.getByName(host).isReachable(1000)
}
