/*
 * Plain mutable holder for one config row: numeric id, key, value and remark.
 */
package com.galsatec.agvserver.server.sysconfig

class SysConfig {
    var configid: Long = 0
    var key: String? = null
    var value: String? = null
    var remark: String? = null

    override fun toString(): String {
        return "SysConfig(configid=$configid, key=$key, value=$value, remark=$remark)"
    }
}
