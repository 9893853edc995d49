package com.galsatec.common.net

import java.net.InetAddress

object NetHelper {
    /**
     * Whether [host] (name or IP) answers within 1 s; an unknown host throws. A `host:port` answers
     * when a TCP connection to it opens.
     */
    fun reachable(host: String): Boolean = host.split(':').takeIf { it.size == 2 }
        ?.let { (h, port) -> TCPHelper.connectable(h, port.toInt()) }
        ?: InetAddress.getByName(host).isReachable(1000)
}
