/*
 * Reply to area-denial calls; code stays 0 unless an error path sets it, and null fields are left
 * out of the JSON.
 */
package com.galsatec.agvserver.server.areadenial

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * code 语义：
 *  - 500 异常
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class AreaDenialResponse {
    var code: Int = 0
    var message: String? = null

    var zoneid: String? = null
    var lockedUntil: Long? = null
    var renewed: Boolean? = null
    var locks: List<AreaDenialLog>? = null
    var serverTime: Long? = null
    var released: Int? = null
}
