/*
 * Callback contract for code that receives a SafedoorRequestOpenNotify message.
 */
package com.galsatec.agvserver.server.safedoor

import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorRequestOpenNotify

interface ISafedoorRequestOpenNotifyHandler {
  fun handleSafedoorRequestOpenNotify(notify: SafedoorRequestOpenNotify)
}
