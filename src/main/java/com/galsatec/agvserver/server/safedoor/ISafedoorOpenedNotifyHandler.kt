/*
 * Callback contract for code that receives a SafedoorOpenedNotify message.
 */
package com.galsatec.agvserver.server.safedoor

import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorOpenedNotify

interface ISafedoorOpenedNotifyHandler {
  fun handleSafedoorOpenedNotify(notify: SafedoorOpenedNotify)
}
