/*
 * Profile number zero selects the default motion parameter profile.
 */
package com.galsatec.agvserver.server.constant

/**
 *	agv的配置文件中配置了多个运动参数profile
 */
object AgvProfileNo {
    const val DEFAULT = 0
}
