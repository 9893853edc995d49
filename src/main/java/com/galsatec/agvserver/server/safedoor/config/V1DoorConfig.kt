/*
 * One door of a version 1 list; doorNOList collects its doorno.
 */
package com.galsatec.agvserver.server.safedoor.config

class V1DoorConfig {
  var doorno = 0
  var plcaddr = 0

  override fun toString(): String {
    return "V1DoorConfig(doorno=$doorno, plcaddr=$plcaddr)"
  }
}
