/*
 * Holds the box list of a continuing-order notification; it stays null until set.
 */
package com.galsatec.agvserver.server.pubsub.model.continuing

import com.galsatec.agvserver.server.continuing.ContinuingBoxInfo

class ContinuingOrderNotifyResult {
    // "boxlist": [...boxinfo...]
    var boxlist: List<ContinuingBoxInfo>? = null

    override fun toString(): String {
        return "ContinuingOrderNotifyResult(boxlist=$boxlist)"
    }
}
