/*
 * Carries a scene id and a stopped flag, which default to 0 and false, plus a time string.
 */
package com.galsatec.agvserver.server.pubsub.model.safedoor

import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase
import com.galsatec.common.time.DateExtention

import java.time.LocalDateTime

class SafedoorSceneStoppedNotify : TOJsonBase() {
  var sceneid = 0L
  var stoppedflag = false
  /**
   * Set once at construction from the local clock and formatted with DateExtention.gFormat2Millis,
   * unless reassigned later.
   */
  var time: String? = LocalDateTime.now().format(DateExtention.gFormat2Millis)

  override fun toString(): String {
    return "SafedoorSceneStoppedNotify(sceneid=$sceneid, stoppedflag=$stoppedflag, time=$time)"
  }
}
