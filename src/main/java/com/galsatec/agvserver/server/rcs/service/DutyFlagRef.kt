/*
 * Exposes one SmartAgv2403's dutyflag as a bound mutable property, with get reading and set
 * writing the field directly.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DutyFlagRef(receiver: Any) : MutablePropertyReference0Impl(receiver, SmartAgv2403::class.java,
    "dutyflag", "getDutyflag()Lcom/galsatec/agvserver/server/constant/RobotDutyFlag;", 0) {
    override fun get(): Any? = (receiver as SmartAgv2403).dutyflag

    /**
     * The cast to non-null RobotDutyFlag throws on null or any other type before the agv is
     * touched.
     */
    override fun set(value: Any?) { (receiver as SmartAgv2403).dutyflag = (value as RobotDutyFlag) }
}
