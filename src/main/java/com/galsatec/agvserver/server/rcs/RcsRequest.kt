/*
 * Request envelope whose Content carries the command sent to a robot.
 */
package com.galsatec.agvserver.server.rcs

import com.galsatec.agvserver.message.common.RequestBase

class RcsRequest : RequestBase() {
  var Content: IRcsCmd? = null
}
