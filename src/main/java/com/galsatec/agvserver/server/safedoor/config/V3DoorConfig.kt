/*
 * One door of a version 3 list, with plcaddr held as text.
 */
package com.galsatec.agvserver.server.safedoor.config

class V3DoorConfig {
  var doorno = 0
  var plcaddr = "null"

  override fun toString(): String {
    return "V3DoorConfig(doorno=$doorno, plcaddr=$plcaddr)"
  }
}
