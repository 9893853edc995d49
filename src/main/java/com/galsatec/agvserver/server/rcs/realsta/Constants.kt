package com.galsatec.agvserver.server.rcs.realsta

object Constants {
    const val VMAX = 1.2 // meters per second
    const val VACC = 0.3 // meters per second square
    const val CHASWIDTH = 1.1
    const val CHASLENGTH = 1.6
    const val CHASRADIUS = 1.1

    /**
     * Unlike the other timing constants this one is an Int.
     */
    const val WAITSECONDS = 2 // 等待消耗时间
    const val TURNINGSECONDS = 5.0 // 转弯消耗时间
    /**
     * Distance equivalent used for the cost of a turn.
     */
    const val TURNING2METERS = 1.875 // 转弯消耗空间
}
