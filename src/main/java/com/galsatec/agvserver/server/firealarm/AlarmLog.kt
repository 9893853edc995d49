/*
 * Immutable record of a scene id, an optional caller and a nanosecond timestamp.
 */
package com.galsatec.agvserver.server.firealarm

data class AlarmLog(val sceneId: Long, val caller: String?, val timenanos: Long)
