/*
 * Pairs a box with its swap operation; box is volatile and can be replaced.
 */
package com.galsatec.agvserver.server.ioswap

data class IOSwapAction(@Volatile var box: IOSwapBox, val opflag: IOSwapOPFlag)
