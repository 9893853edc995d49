package com.galsatec.agvserver.server.staticrules.rules

/**
 * 四边的扩容数。
 * @property l left
 * @property r right
 * @property t top
 * @property b bottom
 */
data class Padding2D(var l: Double = 0.0, var r: Double = 0.0, var t: Double = 0.0, var b: Double = 0.0)
