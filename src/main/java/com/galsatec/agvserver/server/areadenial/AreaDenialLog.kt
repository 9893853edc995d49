/*
 * One area lock: scene, zone, holder, rectangles, request and renew times, and a TTL defaulting to
 * 600 seconds.
 */
package com.galsatec.agvserver.server.areadenial

import com.galsatec.agvserver.server.staticrules.rules.Rect2D

class AreaDenialLog {
    var sceneid: Long = 0
    var zoneid: String = ""
    var applicant: String = ""
    var area: List<Rect2D> = emptyList()

    var requestTime: Long = 0
    var renewTime: Long = 0
    var ttlSeconds: Long = 600
}
