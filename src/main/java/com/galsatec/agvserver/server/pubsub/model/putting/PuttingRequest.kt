/*
 * Holds the same four fields as PuttingDoneNotify but does not inherit from it. It is open so that
 * PuttingRequestResult can extend it with reply fields.
 */
package com.galsatec.agvserver.server.pubsub.model.putting

import com.galsatec.agvserver.server.pubsub.model.share.BoxInfo
import com.galsatec.agvserver.server.pubsub.model.share.CellInfo
import com.galsatec.agvserver.server.pubsub.model.share.ServerInfo
import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase

open class PuttingRequest : TOJsonBase() {
  var robotid = 0L
  var cell: CellInfo? = null
  var box: BoxInfo? = null
  var server: ServerInfo? = null

  override fun toString(): String {
    return "PuttingRequest(robotid=$robotid, cell=$cell, box=$box, server=$server)"
  }
}
