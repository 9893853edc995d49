/*
 * Holds on/off switches for several log categories, each @Volatile so a change made on one thread
 * is visible to others.
 */
package com.galsatec.agvserver.server.rcs.service

data class LoggingFlags(
    //候车IDLE日志
    @Volatile var chas_idle: Boolean = false,
    //等待举升IDLE日志
    @Volatile var lift_idle: Boolean = false,
    @Volatile var lock_around: Boolean = false,
    @Volatile var calc_plus_shape: Boolean = false,
    @Volatile var assign_task: Boolean = false
)
