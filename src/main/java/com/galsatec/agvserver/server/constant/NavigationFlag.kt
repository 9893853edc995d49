/*
 * Navigation type by code; any code other than 1 maps to QR.
 */
package com.galsatec.agvserver.server.constant

enum class NavigationFlag(val code: Int) {
    QR(0),
    SLAM(1);

    companion object {
        fun of(code: Int): NavigationFlag = if (code == SLAM.code) SLAM else QR
    }
}
