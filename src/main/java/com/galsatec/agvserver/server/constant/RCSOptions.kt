/*
 * Fixed scheduler limits and timeouts, kept in milliseconds or seconds as each name says.
 */
package com.galsatec.agvserver.server.constant

import com.galsatec.agvserver.server.env.RCSEnv
import java.util.concurrent.TimeUnit

object RCSOptions {

    val MAXNEARPOINTS = 600

    /**
     * 30 seconds gives 30000 ms.
     */
    val CONFIG_RELOAD_MILLIS: Long = TimeUnit.SECONDS.toMillis(30)

    /**
     * 5 minutes gives 300 seconds.
     */
    val CHARGING_BINDING_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(5)

    val PARKING_BINDING_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(5)

    /**
     * The getter reads RCSEnv on every access instead of storing the value once.
     */
    val MAX_ASTAR_EXPANDING_NODES get() = RCSEnv.RCS_MAX_ASTAR_NODES
}
