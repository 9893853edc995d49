/*
 * Stages of an internal box move, each stored as an integer code.
 */
package com.galsatec.agvserver.server.ioswap

/**
 * @desc    内部操作状态机
 */
enum class IOSwapOPFlag(val code:Int) {
    unknown(0),
    takinginside(1),
    ioswaptaking(2),
    ioswapputting(3),
    puttinginside(4)
}
