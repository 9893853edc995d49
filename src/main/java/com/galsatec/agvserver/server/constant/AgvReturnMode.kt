/*
 * Return modes with integer codes: 0 is default, 1 requires the marker.
 */
package com.galsatec.agvserver.server.constant

enum class AgvReturnMode(val code: Int) {
    /**
     * 忽略二维码+停顿一秒
     */
    DEFAULT(0),

    /**
     * 必须识别到二维码
     */
    RETURN_TO_MARKER(1),
}
