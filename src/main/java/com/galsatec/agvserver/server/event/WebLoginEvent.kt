/*
 * Web login event; every field is mutable, and the three strings may be null.
 */
package com.galsatec.agvserver.server.event

/**
 * web登录事件
 */
class WebLoginEvent {
    var userId: Long = 0L
    var userName: String? = null
    var session: String? = null
    var secret: String? = null
}
