/*
 * Extends PuttingRequest with success, message, readyflag and bakcell. The flags default to false
 * and the strings to null.
 */
package com.galsatec.agvserver.server.pubsub.model.putting

class PuttingRequestResult : PuttingRequest() {
  var success = false
  var message: String? = null
  var readyflag = false
  var bakcell: String? = null

  override fun toString(): String {
    return "PuttingRequestResult(super=${super.toString()}, success=$success, message=$message, readyflag=$readyflag, bakcell=$bakcell)"
  }
}
