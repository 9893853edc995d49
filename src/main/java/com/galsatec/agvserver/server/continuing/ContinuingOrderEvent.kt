/*
 * Event carrying a continuation order's boxes; toString lists each box's cellalias, boxcode and
 * rgstaskid.
 */
package com.galsatec.agvserver.server.continuing

class ContinuingOrderEvent() {

    var boxlist: List<ContinuingBoxInfo>? = null

    override fun toString(): String {
        return "ContinuingOrderEvent(boxlist=${boxlist?.joinToString { arrayOf(it.cellalias, it.boxcode, it.rgstaskid).contentToString() }})"
    }

}
