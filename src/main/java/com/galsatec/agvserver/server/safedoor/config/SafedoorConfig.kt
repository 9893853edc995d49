/*
 * Holds one door controller's settings. The version value picks which of v1, v2 or v3 applies, and
 * doorNOList reads door numbers only from that section. An unknown version yields an empty list.
 */
package com.galsatec.agvserver.server.safedoor.config

class SafedoorConfig {
  var version = 0
  var enabled = false
  var name: String? = null
  var host: String? = null
  var port = 0
  var sceneid: Long = 0
  var slaveid = 0
  var v1: V1Config? = null
  var v2: V2Config? = null
  var v3: V3Config? = null

  override fun toString(): String {
    return "SafedoorConfig(version=" + version + ", enabled=" + enabled + ", name=" + name + ", host=" + host + ", port=" + port + ", sceneid=" + sceneid + ", slaveid=" + slaveid + ", v1=" + v1 + ", v2=" + v2 + ", v3=" + v3 + ')'
  }

  /**
   * 获取所有的硬件控制门编号列表
   */
  val doorNOList: List<Int> get() {
    return when (version) {
      1 -> v1?.doors?.map { it.doorno } ?: emptyList()
      // Version 2 describes a single door, so the list has one entry, or none when v2 is null.
      2 -> listOfNotNull(v2?.doorno)
      3 -> v3?.doors?.map { it.doorno } ?: emptyList()
      else -> emptyList()
    }
  }
}
