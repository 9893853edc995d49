package com.galsatec.common.net

import java.net.InetSocketAddress
import java.net.Socket

object TCPHelper {
    /** Whether a TCP connection to [host]:[port] opens within 1 s; never throws. */
    fun connectable(host: String, port: Int): Boolean = try {
        // use closes the socket right after a successful connect, so only the connect is tested.
        Socket().use { it.connect(InetSocketAddress(host, port), 1000) }
        true
    } catch (e: Exception) {
        false
    }
}
