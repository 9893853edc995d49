/*
 * Exposes one SmartAgv2403's info as a bound mutable property, with get reading and set writing
 * the field directly.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.domain.RobotInfo
import kotlin.jvm.internal.MutablePropertyReference0Impl

 internal class InfoRef(receiver: Any) : MutablePropertyReference0Impl(receiver, SmartAgv2403::class.java,
        "info", "getInfo()Lcom/galsatec/agvserver/server/domain/RobotInfo;", 0) {
        override fun get(): Any? = (receiver as SmartAgv2403).info

        /**
         * The cast to non-null RobotInfo throws on null or any other type before the agv is
         * touched.
         */
        override fun set(value: Any?) { (receiver as SmartAgv2403).info = (value as RobotInfo) }
    }
