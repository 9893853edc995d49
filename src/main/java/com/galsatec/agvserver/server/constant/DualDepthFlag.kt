/*
 * Dual-depth position flag: outer depth is code 1, inner is 2.
 */
package com.galsatec.agvserver.server.constant

/**
 *	双深标志
 */
enum class DualDepthFlag(val code: Int) {
    //外深
    Outer(1),
    Inner(2),
}
