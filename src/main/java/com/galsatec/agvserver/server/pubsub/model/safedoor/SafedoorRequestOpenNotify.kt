/*
 * Carries a door number and a scene id, which default to 0, plus a time string.
 */
package com.galsatec.agvserver.server.pubsub.model.safedoor

import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase
import com.galsatec.common.time.DateExtention

import java.time.LocalDateTime

class SafedoorRequestOpenNotify : TOJsonBase() {
  var doorno = 0
  var sceneid = 0L
  /**
   * Filled at construction from the local clock using DateExtention.gFormat2Millis, so it records
   * creation time, not send time.
   */
  var time: String? = LocalDateTime.now().format(DateExtention.gFormat2Millis)

  override fun toString(): String {
    return "SafedoorRequestOpenNotify(doorno=$doorno, sceneid=$sceneid, time=$time)"
  }
}
