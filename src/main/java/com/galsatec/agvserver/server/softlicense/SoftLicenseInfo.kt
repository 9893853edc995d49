/*
 * Holds decoded license fields. expired() treats an expiry equal to Helpers.timestamp() as already
 * expired.
 */
package com.galsatec.agvserver.server.softlicense

import com.galsatec.common.Helpers

public data class SoftLicenseInfo(
    public var projectCode: String,
    public var expireTimeUnix: Long,
    public var remark: String? = null,
) {

    public fun expired(): Boolean {
        return this.expireTimeUnix <= Helpers.timestamp()
    }

}
