/*
 * Version 1 settings: a door list plus one shared openflag and safeseconds.
 */
package com.galsatec.agvserver.server.safedoor.config

class V1Config {
  var doors: MutableList<V1DoorConfig> = mutableListOf()
  var openflag = false
  var safeseconds = 3

  override fun toString(): String {
    return "V1Config(doors=" + doors + ", openflag=" + openflag + ", safeseconds=" + safeseconds + ')'
  }
}
