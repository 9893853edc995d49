/*
 * Mutable setting that says whether the charging pole at one location id is enabled.
 */
package com.galsatec.agvserver.server.autocharging

class PoleEnablingConfig {
    /**
     * 桩点
     */
    var locid = 0L
    /**
     * 是否启用充电桩
     */
    var enabledflag = false
    override fun toString(): String {
        return "${this.javaClass.simpleName}(locid=$locid, enabledflag=$enabledflag)"
    }

}
