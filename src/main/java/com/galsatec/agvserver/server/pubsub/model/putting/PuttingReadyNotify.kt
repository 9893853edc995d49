/*
 * Carries a cell alias and a box code as nullable strings, both null until assigned.
 */
package com.galsatec.agvserver.server.pubsub.model.putting

import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase

class PuttingReadyNotify : TOJsonBase() {
  var cellalias: String? = null
  var boxcode: String? = null

  override fun toString(): String {
    return "PuttingReadyNotify(cellalias=$cellalias, boxcode=$boxcode)"
  }
}
