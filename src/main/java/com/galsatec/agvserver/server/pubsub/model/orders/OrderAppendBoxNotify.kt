/*
 * Carries a task id and a mutable list of box strings, which default to 0 and an empty list.
 */
package com.galsatec.agvserver.server.pubsub.model.orders

import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase

class OrderAppendBoxNotify : TOJsonBase() {
  var taskid = 0L
  var newboxlist = arrayListOf<String>()

  override fun toString(): String {
    return "OrderAppendBoxNotify(taskid=$taskid, newboxlist=$newboxlist)"
  }
}
