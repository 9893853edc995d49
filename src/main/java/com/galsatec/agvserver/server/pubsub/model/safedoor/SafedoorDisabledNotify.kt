/*
 * Carries a door number and a disabled flag, which default to 0 and false, plus a time string.
 */
package com.galsatec.agvserver.server.pubsub.model.safedoor

import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase
import com.galsatec.common.time.DateExtention

import java.time.LocalDateTime

class SafedoorDisabledNotify : TOJsonBase() {
  var doorno = 0
  var disabledflag = false
  /**
   * Set once at construction from the local clock and formatted with DateExtention.gFormat2Millis,
   * unless reassigned later.
   */
  var time: String? = LocalDateTime.now().format(DateExtention.gFormat2Millis)

  override fun toString(): String {
    return "SafedoorDisabledNotify(doorno=$doorno, disabledflag=$disabledflag, time=$time)"
  }
}
