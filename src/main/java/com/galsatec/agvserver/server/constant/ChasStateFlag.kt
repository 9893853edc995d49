/*
 * Main states of the AGV state machine, each tied to a two-letter status code string.
 */
package com.galsatec.agvserver.server.constant

/**
 *	agv状态机整体flag（agv总线上的主状态）
 */
enum class ChasStateFlag(val code: String) {
    doing("do"),
    idle("id"),
    charging("ch"),
    error("er"),
    offline("of"),
    /**
     * 脱机+行走异常+故障，总之缺一不可，缺哪个都无效了，该换车了，反馈给需求
     */
    notavaiable("na"),
    batteryreplacing("cb"),
}
