/*
 * Carries a single task id, which defaults to 0, and prints it through toString.
 */
package com.galsatec.agvserver.server.pubsub.model.orders

import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase

class OrderCompleteNotify : TOJsonBase() {
  var taskid = 0L

  override fun toString(): String {
    return "OrderCompleteNotify(taskid=$taskid)"
  }
}
