/*
 * Describes one live alert, keyed by robot, scene and code location, which expires after its
 * lifetime in seconds.
 */
package com.galsatec.agvserver.server.livealert

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

/**
 * 实时警告信息，定位到代码就可以
 */
data class LiveAlertMsg(
    var codeFile: String,
    var codeLine: Int,
    var message : String,
    var robotId: Long = 0,
    var sceneId: Long = 0,
    var alertTime : Long = Helpers.now(),
    var expireSeconds: Long = 30,
) {
    /**
     * Computed once at construction, so later changes to the fields do not change the key.
     */
    val key  = "${robotId}:${sceneId}:${codeFile}:${codeLine}"

    /**
     * 判断是否超时
     */
    fun expired()   = alertTime + TimeUnit.SECONDS.toMillis(expireSeconds) < Helpers.now()

}
