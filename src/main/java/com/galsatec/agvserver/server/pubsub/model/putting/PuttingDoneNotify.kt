/*
 * Carries a robot id and optional cell, box and server info, which stay null until assigned. The
 * class is open so that PuttingDoneNotifyResult can add its result fields.
 */
package com.galsatec.agvserver.server.pubsub.model.putting

import com.galsatec.agvserver.server.pubsub.model.share.BoxInfo
import com.galsatec.agvserver.server.pubsub.model.share.CellInfo
import com.galsatec.agvserver.server.pubsub.model.share.ServerInfo
import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase

open class PuttingDoneNotify : TOJsonBase() {
  var robotid = 0L
  var cell: CellInfo? = null
  var box: BoxInfo? = null
  var server: ServerInfo? = null

  override fun toString(): String {
    return "PuttingDoneNotify(robotid=$robotid, cell=$cell, box=$box, server=$server)"
  }
}
