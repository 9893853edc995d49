/*
 * Marks whether a pause was triggered automatically or by a user.
 */
package com.galsatec.agvserver.server.dutystate

enum class PauseReason {
    Auto,
    /** 用户点击暂停*/
    User,
}
