/*
 * Mutable holder for a host, port, token, tenant id and timestamp; numeric fields start at zero.
 */
package com.galsatec.agvserver.server.rgs.shensi

class TokenPersistInfo {

    var host: String? = null
    var port: Int = 0
    var token: String? = null
    var tenantid: Int = 0
    var timestamp: Long = 0
}
