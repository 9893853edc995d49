/*
 * Version 2 settings for a single door, with separate request, state and confirm coil numbers and
 * the requestflag and stateflag values. Defaults include requestflag true and safeseconds 10.
 */
package com.galsatec.agvserver.server.safedoor.config

class V2Config {
  var doorno = 0
  var requestcoil = 0
  var requestflag = true
  var statecoil = 0
  var stateflag = false
  var confirmcoil = 0
  var safeseconds = 10

  override fun toString(): String {
    return "V2Config(doorno=" + doorno + ", requestcoil=" + requestcoil + ", requestflag=" + requestflag + ", statecoil=" + statecoil + ", stateflag=" + stateflag + ", confirmcoil=" + confirmcoil + ", safeseconds=" + safeseconds + ')'
  }
}
