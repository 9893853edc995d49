package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 路径 事件： 路径列表过滤锁定路径之前
 */
data class BeforeFilteringLockedPathsEvent (
    /**
     * 此次的车辆对象
     */
    val robot : SmartAgv2403,
    /**
     * 一组路径的锁（默认为空）
     */
    var lockedpathset:Set<Long> = emptySet()
) {
}
