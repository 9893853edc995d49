/*
 * Version 3 settings: a door list with text plcaddr values, plctype and addrtype given as strings,
 * and refreshmillis defaulting to 1000.
 */
package com.galsatec.agvserver.server.safedoor.config

class V3Config {
  var doors: MutableList<V3DoorConfig> = mutableListOf()
  var openflag = 0
  var plctype = "S200_SMART"
  var addrtype = "BOOL"
  var defaultopend = false
  var refreshmillis = 1000L
  var safeseconds = 3

  override fun toString(): String {
    return "V3Config(doors=$doors, openflag=$openflag, plctype=$plctype, addrtype=$addrtype, defaultopend=$defaultopend, refreshmillis=$refreshmillis, safeseconds=$safeseconds)"
  }
}
