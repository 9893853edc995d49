/*
 * Reply parsed from LES; only success decides removal from the queue.
 */
package com.galsatec.agvserver.server.notify.les

class LesResponseMsg {
    var success = false
    var message: String? = null
    var code: String? = null
    var timestamp = 0L
}
