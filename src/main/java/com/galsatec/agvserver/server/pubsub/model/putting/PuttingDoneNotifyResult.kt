/*
 * Extends PuttingDoneNotify with a success flag and message, and toString embeds the parent's
 * text.
 */
package com.galsatec.agvserver.server.pubsub.model.putting

class PuttingDoneNotifyResult : PuttingDoneNotify() {
  var success = false
  var message: String? = null

  override fun toString(): String {
    return "PuttingDoneNotifyResult(super=${super.toString()}, success=$success, message=$message)"
  }
}
